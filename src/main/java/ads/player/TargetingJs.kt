/*
 * Downloads, stores and reads back a targeting JavaScript file kept under the app's files
 * directory. fetchTargetingFile checks the network and a next-fetch time stored in preferences,
 * and when that time has passed it requests the script from the CDN. TargetingCallback writes a
 * non-empty response to disk through saveTargetingFile and moves the next-fetch time 24 hours
 * ahead. readTargetingAsync later reads the same file on a background thread and passes its text
 * to a JsLoadCallback. The save and read methods build the path the same way, so a change to one
 * must be copied to the other.
 */
package ads.player

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import ads.targeting.web.TargetingWebChecker.JsLoadCallback
import app.network.request.AdAnalytics
import app.network.request.AdLoadCallback
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object TargetingJs {
    private var forceFetch: Boolean? = null

    @SuppressLint("DefaultLocale")
    private fun formatDuration(duration: Long): String {
        return String.format(
            "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration), TimeUnit.MILLISECONDS.toMinutes(
                        duration
                    ) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(
                duration
            ) % TimeUnit.MINUTES.toSeconds(1)
        )
    }

    @JvmStatic
    fun readTargetingAsync(context: Context, jsReader: JsLoadCallback) {
        // Each call creates its own single-thread pool, so onScriptLoaded runs on that worker
        // thread and not on the caller's thread.
        Executors.newFixedThreadPool(1).submit {
            val stringBuilder = StringBuilder()
            try {

                val file =
                    File(context.filesDir.absolutePath, "jio_js")
                val pathNew: String =
                    file.absolutePath + File.separator + "TargetingValidator.js"
                val jsFile = File(pathNew)
                // If the file has never been saved, this line throws FileNotFoundException, and
                // control goes to the catch block.
                val fileInputStream = FileInputStream(jsFile)
                Logger.info("Reading targeting from file path=" + file.absolutePath)
                val isr = InputStreamReader(fileInputStream)
                val bufferedReader = BufferedReader(isr)
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    // readLine drops line terminators, so each line gets its newline back.
                    stringBuilder.append(line).append('\n')
                }
                isr.close()
                bufferedReader.close()
                jsReader.onScriptLoaded(stringBuilder.toString())
                // Returning here keeps the fallback call below from sending the script to the
                // callback a second time.
                return@submit
            } catch (ex: Exception) {
                Logger.error("Exception while reading targeting file: " + AdUtils.getStackTraceString(ex))
            }
            // Runs only when reading failed; if the file could not be opened, the callback
            // receives an empty string.
            jsReader.onScriptLoaded(stringBuilder.toString())
        }
    }

    fun saveTargetingFile(context: Context, fileContent: String?) {
        val file = File(context.filesDir.absolutePath, "jio_js")
        if (!file.exists()) {
            file.mkdir()
        }
        val pathNew: String =
            file.absolutePath + File.separator + "TargetingValidator.js"
        val jsFile = File(pathNew)
        // The old file is removed before the new content is written, so the new script fully
        // replaces it.
        if (jsFile.exists()) {
            jsFile.delete()
        }
        try {
            jsFile.createNewFile()
            val fileWriter = FileWriter(jsFile)
            val bufferedWriter = BufferedWriter(fileWriter)
            bufferedWriter.append(fileContent)
            // Because of the trailing newline, the text read back later always ends with a line
            // break.
            bufferedWriter.newLine()
            bufferedWriter.close()
            fileWriter.close()
            Logger.info("Targeting js file is saved properly")
        } catch (ex: IOException) {
            Logger.error("IOException while creating targeting file: " + AdUtils.getStackTraceString(ex))
        } catch (ex: Exception) {
            Logger.error("Exception while creating targeting file: " + AdUtils.getStackTraceString(ex))
        }
    }

    fun fetchTargetingFile(context: Context, force: Boolean) {
        forceFetch = force
        // The default of -1 means no time has been stored yet, so the first call made while online
        // always fetches.
        val nextJsFetchTime: Long = OfflineCachePrefs.getValue(
            context,
            3,
            "master_config_pref",
            "jsStoreTime",
            -1L
        ) as Long
        if (AdUtils.isNetworkAvailable(context)) {
            // The force flag only travels into the request below; it does not bypass this schedule
            // check.
            if (System.currentTimeMillis() >= nextJsFetchTime) {
                AdAnalytics(context).sendEvent(
                    0,
                    PlayerConfig.cdnUrl + "/mdt/TargetingValidator.js",
                    null,
                    null,
                    0,
                    TargetingCallback(context),
                    force,
                    false
                )
            } else {
                Logger.info("Next js will be fetched after: " + formatDuration(nextJsFetchTime - System.currentTimeMillis()))
            }
        } else {
            Logger.error("Internet is not available")
        }
    }

    class TargetingCallback(private val context: Context) : AdLoadCallback {
        override fun onSuccess(response: String, responseHeaders: Map<String, String>?) {
            // An empty response leaves both the old file and the old schedule in place, so the
            // next fetch call tries again.
            if (!TextUtils.isEmpty(response)) {
                saveTargetingFile(context, response)
                val cal = Calendar.getInstance(Locale.ENGLISH)
                // The next fetch is due 86,400,000 ms after the current time.
                var nextJsFetchTime = TimeUnit.HOURS.toMillis(24)
                nextJsFetchTime += cal.timeInMillis
                Logger.info("Targeting js Response received.nextJsFetchTime: $nextJsFetchTime")
                OfflineCachePrefs.setValue(
                    context,
                    3,
                    "master_config_pref",
                    "jsStoreTime",
                    nextJsFetchTime
                )
            }
        }

        /**
         * Nothing is stored on error, so the schedule stays as it was and the next fetch call can
         * retry at once.
         */
        override fun onError(statusCode: Int, exception: Any?) {
            Logger.error("error while downloading targeting js file")
        }
    }
}
