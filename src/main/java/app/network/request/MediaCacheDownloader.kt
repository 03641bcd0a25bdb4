package app.network.request

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import ads.player.AdUtils
import ads.player.Logger
import ads.player.OfflineCachePrefs
import com.galsavik.jioads.adinterfaces.JioAds
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MediaCacheDownloader(
        private val mContext: Context,
        private val mFileUrls: Map<String, String?>,
        private val mAdId: String,
        private val mDirName: String,
        private val respectCacheHeaders: Boolean,
        private val mMediaType: JioAds.AdMediaType,
        private val callback: DownloadCallback?,
        private val runCallbackInBackground: Boolean,
        private val cacheKey: String?
) {
    /**
     * Set only by start() when it was called on the main looper; download() reads it at the end to
     * decide whether to post the callback to the main looper.
     */
    private var onMainThread = false

    fun start() {
        if (runCallbackInBackground) {
            val executor = createExecutor()
            val task = Runnable { download() }
            executor?.submit(task)
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onMainThread = true
                val executor = createExecutor()
                val task = Runnable { download() }
                executor?.submit(task)
            } else {
                download()
            }
        }
    }

    private fun createExecutor(): ExecutorService? {
        return Executors.newSingleThreadExecutor()
    }


    /**
     * Walks the URL map in its iteration order, adding one FileResult per key, except for keys cut
     * short by the cache-header checks or by an IOException that escapes the loop.
     */
    private fun download() {
        var exception: String? = null
        var destFile: File? = null

        // A HashMap, so the callback gets no guaranteed key order.
        val responseDatas: MutableMap<String, FileResult> = hashMapOf()
        var requestFailed = false

        // Video uses its own preference store; every other media type, audio included, shares the
        // image one.
        var prefs: SharedPreferences? = null
        try {

            if (mMediaType == JioAds.AdMediaType.VIDEO) {
                prefs = OfflineCachePrefs.getPrefs(mContext, "video_cache_pref")
            } else {
                prefs = OfflineCachePrefs.getPrefs(mContext, "image_cache_pref")
            }

            for (key in mFileUrls.keys) {
                val fileUrl: String? = mFileUrls[key]

                var responseData: Any? = null
                // A malformed URL throws MalformedURLException, an IOException, so the outer catch
                // ends the whole loop and the callback receives only the keys handled before it.
                val url = URL(fileUrl)

                var connection: HttpURLConnection? = null

                // A non-null path means this URL, or cacheKey when one is given, was cached
                // earlier.
                val cachedFile = AdUtils.getCachedFilePath(fileUrl, prefs, cacheKey)
                if (cachedFile != null) {
                    Logger.debug("File already fetched during cache")
                    // With respectCacheHeaders set, the cached file is not read and the result for
                    // this key carries null data.
                    if (!respectCacheHeaders) {
                        var fis: FileInputStream? = null
                        try {
                            fis = FileInputStream(File(cachedFile))
                            responseData = AdUtils.readStream(fis)
                        } catch (e: Exception) {
                            AdUtils.logException(e)
                        } finally {
                            fis?.close()
                        }
                        Logger.debug("image picked from local storage")
                    }
                } else {

                    if (fileUrl != null && fileUrl.lowercase(Locale.getDefault()).contains("file:///")) {
                        if (!respectCacheHeaders) {
                            var `is`: InputStream? = null
                            try {
                                `is` = url.openConnection().getInputStream()
                                responseData = AdUtils.readStream(`is`)
                            } catch (e: Exception) {
                                AdUtils.logException(e)
                            } finally {
                                `is`?.close()
                            }
                            Logger.debug("image picked from local storage")
                        }
                    } else {
                        try {

                            // Anything thrown from here on, including the rethrow from the write
                            // block, lands in the catch below and fails the whole request.
                            connection = url.openConnection() as HttpURLConnection
                            connection.setRequestMethod("GET")
                            connection.setReadTimeout(20000)
                            connection.setConnectTimeout(20000)
                            connection.setInstanceFollowRedirects(true)
                            connection.setDoOutput(false)

                            connection.connect()

                            // This branch caches the response; it runs only for HTTP 200 when
                            // cache headers are honoured.
                            if (respectCacheHeaders && connection.responseCode == HttpURLConnection.HTTP_OK) {
                                // With no Cache-Control header the file is kept for one day
                                // (86400000 ms).
                                var maxAge: Long = 86400000L
                                // Header names are matched case-insensitively, as HTTP defines them.
                                val headers = connection.headerFields.filterKeys { it != null }.toSortedMap(String.CASE_INSENSITIVE_ORDER)
                                // When the header is present, maxAge starts at 0 and each header
                                // value is checked in turn, so a later value overrides an earlier
                                // one.
                                if (headers.containsKey("Cache-Control")) {
                                    maxAge = 0
                                    try {
                                        headers["Cache-Control"]?.forEach { value ->

                                            if (value.contains("no-cache") ||
                                                    value.contains("no-store") ||
                                                    value.contains("must-revalidate") ||
                                                    value.contains("proxy-revalidate")
                                            ) {
                                                maxAge = 0
                                            } else if (value.contains("max-age")) {
                                                // This takes the number after "max-age=" up to the
                                                // next directive, so "max-age=600" and
                                                // "max-age=600, public" give a maxAge of 600000 ms.
                                                val maxAgeValue: String = value.substringAfter("max-age=").substringBefore(",").trim()
                                                // Seconds become milliseconds; a non-numeric value
                                                // throws NumberFormatException, which stops the scan
                                                // and leaves maxAge at its last value.
                                                maxAge = 1000 * maxAgeValue.toLong()
                                                Logger.debug("Media Max Age value = $maxAge")
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // a value that cannot be read ends the scan
                                    }
                                } else {
                                    Logger.debug("cache-control header absent")
                                }

                                // A zero age means the response may not be cached, so the key gets
                                // a result with null data and is not stored.
                                if (maxAge == 0L) {
                                    connection.disconnect()
                                    responseDatas.put(key, FileResult(key, null, exception))
                                    continue
                                }
                                // The age is capped at one day: "max-age=172800" gives 172800000
                                // ms, which drops to 86400000.
                                if (maxAge > 86400000L) {
                                    maxAge = 86400000L
                                }

                                // Without a non-empty cacheKey, the cache entry is keyed by the
                                // URL with everything from the first '?' removed, so query
                                // parameters don't split one file into several entries.
                                var fileCacheKey: String? = cacheKey

                                if (TextUtils.isEmpty(fileCacheKey)) {
                                    fileCacheKey = fileUrl
                                    if (fileCacheKey != null && fileCacheKey.contains("?")) {
                                        fileCacheKey =
                                                fileCacheKey.substring(0, fileCacheKey.indexOf("?"))
                                    }
                                }

                                val cacheDir: File = File(
                                        mContext.getFilesDir()?.absolutePath
                                                + File.separator
                                                + mDirName
                                )
                                // mkdir creates only the last directory level, which sits directly
                                // under the files directory.
                                if (!cacheDir.exists()) {
                                    cacheDir.mkdir()
                                }

                                // The millisecond prefix keeps two downloads of the same file name
                                // from overwriting each other.
                                destFile = File(
                                        cacheDir,
                                        System.currentTimeMillis().toString() + "__" + AdUtils.getFileName(url.getPath())
                                )

                                var out: BufferedOutputStream? = null
                                var inputStream: InputStream? = null
                                try {
                                    // write the inputStream to a FileOutputStream
                                    out = BufferedOutputStream(
                                            FileOutputStream(destFile)
                                    )
                                    inputStream = connection.getInputStream()
                                    // The whole body is read into memory before it is written to
                                    // disk.
                                    val responseBytes = AdUtils.readStream(inputStream)

                                    responseData = responseBytes

                                    out.write(responseBytes)
                                    out.flush()
                                } catch (e: Exception) {
                                    AdUtils.logException(e)
                                    // A body that could not be read or written is not cached.
                                    destFile.delete()
                                    // Rethrowing sends control to the catch below, so
                                    // requestFailed is set.
                                    throw e
                                } finally {
                                    out?.close()
                                    inputStream?.close()
                                }

                                connection.disconnect()

                                Logger.debug("$mMediaType File Cached at : $fileCacheKey")
                                // The expiry is an absolute time: with maxAge 86400000 and a
                                // current time of 1000, the saved expiry is 86401000.
                                val expiryTime: Long = maxAge + System.currentTimeMillis()
                                if (fileCacheKey != null) {
                                    AdUtils.saveCachedFile(
                                            destFile.absolutePath,
                                            expiryTime,
                                            prefs,
                                            fileCacheKey
                                    )
                                }

                                // For video and audio the result is the cached file path followed
                                // by "#" and the ad id, not the bytes; images keep the body bytes.
                                if (mMediaType == JioAds.AdMediaType.VIDEO
                                        || mMediaType == JioAds.AdMediaType.AUDIO
                                ) {
                                    responseData =
                                            destFile.absolutePath + "#" + mAdId
                                }
                            } else if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                                connection.disconnect()

                            } else {
                                var inputStream: InputStream? = null
                                try {
                                    inputStream = connection.getInputStream()
                                    responseData = AdUtils.readStream(inputStream)
                                } catch (e: Exception) {
                                    AdUtils.logException(e)
                                } finally {
                                    inputStream?.close()
                                }

                                connection.disconnect()
                            }
                        } catch (ioException: Exception) {
                            Logger.error(
                                    "Exception while downloading file: " +
                                            AdUtils.logException(ioException)
                            )
                            // The message also becomes the error of every later FileResult, since
                            // the variable is not cleared between keys.
                            exception = ioException.message
                            requestFailed = true

                            // The connection is null when openConnection itself threw, so the
                            // disconnect is guarded.
                            if (connection != null) {
                                connection.disconnect()
                            }
                        }
                    }
                }

                // A failed key still gets a result here, but requestFailed turns the whole map
                // into null at the end.
                responseDatas.put(key, FileResult(key, responseData, exception))
            }
        } catch (ioException: IOException) {
            Logger.debug(
                    "Exception while downloading file: " +
                            AdUtils.logException(ioException)
            )
        }
        // Results go back through the main looper whenever download ran on the executor, so the
        // callback sees the main thread. A request that threw makes it null, delivered once here.
        val results = if (requestFailed) null else responseDatas
        if (runCallbackInBackground || onMainThread) {
            Handler(Looper.getMainLooper()).post { callback?.onComplete(results) }
        } else {
            callback?.onComplete(results)
        }
    }

    /**
     * Receives a map keyed by the keys of the input map, or null when any HTTP request threw.
     */
    interface DownloadCallback {
        fun onComplete(files: Map<String, FileResult>?)
    }

    /**
     * data holds bytes from AdUtils.readStream, a "path#adId" string for cached video or audio, or
     * null; as an inner class each result keeps a reference to its downloader.
     */
    inner class FileResult(val key: String, val data: Any?, private val error: String?)
}
