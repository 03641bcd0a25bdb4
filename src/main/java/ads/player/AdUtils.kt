/*
 * Gathers static helpers that other classes call with a context that may be null; most of them
 * return null, false or a default when the context or input is missing. buildTrackingUrl fills the
 * macros of every tracker, click and error URL. getCachedFilePath and saveCachedFile share a
 * SharedPreferences index whose entries they read and write as JSON. The identity helpers keep
 * their values in the common preferences file through OfflineCachePrefs, and isSimChanged compares
 * against what saveSubscriberState stored.
 */
package ads.player

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import app.tornevan.ErrorLogFlags
import app.tornevan.TorneVanInfo
import app.tornevan.TorneVanReporter
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.JioAds
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder

/**
 * The SDK's shared helpers: URL macros, headers, error reports, the media cache index, device and
 * network checks.
 */
class AdUtils {

    /** The cache buster sent in the [CCB] macro. */
    object ccbProvider {
        /**
         * In milliseconds, so two calls within the same millisecond give the same value.
         */
        fun getCcb(): String = System.currentTimeMillis().toString()
    }

    companion object {
        /**
         * Preferences file holding the identity and SIM values below.
         */
        private const val COMMON_PREFS = "common_prefs"

        @JvmStatic
        fun getStackTraceString(throwable: Throwable?): String = Log.getStackTraceString(throwable)

        /** Logs the stack trace as a warning and returns it. */
        @JvmStatic
        fun logException(throwable: Throwable?): String = getStackTraceString(throwable).also { Logger.warn(it) }

        /**
         * Fills the URL macros of a tracker, click or error URL. Every value is URL-encoded; a null
         * value empties its macro; metaData entries fill [MD_key]. A null url gives null.
         */
        @JvmStatic
        fun buildTrackingUrl(
            context: Context?, url: String?, adSpotId: String?, ccb: String?, adId: String?, campaignId: String?,
            metaData: Map<String, Any?>?, errorCode: String?, adType: AdInterfaceHost.AdInterfaceCallback?,
            adSize: String?, requestType: Int, isRefresh: Boolean, packageName: String?, clickId: String?,
            adView: AdInterfaceHost?, isClick: Boolean
        ): String? {
            if (url == null) return null
            // linkedMapOf keeps insertion order, so the fixed macros are replaced first and the
            // metaData macros after them.
            val values = linkedMapOf(
                "[ADSPOT]" to adSpotId, "[CCB]" to ccb, "[AD_ID]" to adId, "[CAMPAIGN_ID]" to campaignId,
                "[ERRORCODE]" to errorCode, "[AD_TYPE]" to adType?.name, "[AD_SIZE]" to adSize,
                "[PACKAGE]" to (packageName ?: adView?.packageName ?: context?.packageName), "[CLICK_ID]" to clickId,
                "[TIMESTAMP]" to System.currentTimeMillis().toString(), "[UA]" to getUserAgent(context)
            )
            // metaData {"genre": "news"} fills [MD_genre] with "news"; a null value empties that
            // macro.
            metaData?.forEach { (key, value) -> values["[MD_$key]"] = value?.toString() }
            var result: String = url
            for ((macro, value) in values) {
                // Every occurrence is replaced. URLEncoder uses form encoding, so "a b" becomes
                // "a+b", and "[" in a value becomes "%5B", so a filled value never holds a macro
                // that a later pass would replace. Macros with no entry stay in the URL as
                // written.
                result = result.replace(macro, URLEncoder.encode(value ?: "", "UTF-8"))
            }
            return result
        }

        /** The headers sent with trackers and beacons: user agent and app package. */
        @JvmStatic
        fun getDefaultHeaders(context: Context?): HashMap<String, String?> =
            hashMapOf("ua" to getUserAgent(context), "ai" to context?.packageName)

        @JvmStatic
        fun getUserAgent(context: Context?): String = System.getProperty("http.agent") ?: "Android"

        /**
         * Sends one CDN error report through TorneVanReporter; flags decide which severities go out.
         */
        @JvmStatic
        fun reportError(
            context: Context?, adSpotId: String?, severity: TorneVanInfo.Severity?, title: String?, message: String?,
            flags: ErrorLogFlags?, extra: String?, method: String?, className: String?, isHttps: Boolean?,
            reference: String?
        ) {
            val info = TorneVanInfo()
            info.severity = severity
            info.title = title
            info.stackTrace = message
            info.extra = extra
            // adSpotId "S1", className "Foo" and method "bar" give "S1/Foo.bar"; a null part shows
            // as "null".
            info.source = "$adSpotId/$className.$method"
            info.url = reference
            TorneVanReporter.instance.reportError(context, info, flags, isHttps)
        }

        /** The report as JSON, with the app, OS, device and time filled from here. */
        @JvmStatic
        fun getErrorPayload(context: Context, info: TorneVanInfo): JSONObject {
            // The version is null when the package lookup fails.
            val version = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            // Values already set on info win over the ones filled here. org.json's put with a null
            // value removes the key, so null fields are left out of the payload.
            return JSONObject().put("pkg", info.packageId ?: context.packageName).put("av", info.appVersion ?: version)
                .put("os", info.osVersion ?: Build.VERSION.RELEASE).put("dev", info.deviceId ?: Build.MODEL)
                .put("ts", info.timestamp ?: System.currentTimeMillis().toString()).put("sev", info.severity?.name)
                .put("title", info.title).put("src", info.source).put("code", info.errorCode).put("st", info.stackTrace)
                .put("ext", info.extra).put("url", info.url)
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun isNetworkAvailable(context: Context?): Boolean {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return manager?.activeNetworkInfo?.isConnected == true
        }

        /** Copies X-Jio-Data into the header map under its own label, whatever case the server used. */
        @JvmStatic
        fun handleResponseHeaders(jioData: String?, headers: HashMap<String, String>) {
            // Null or empty data leaves the map as it was; otherwise any value already under the
            // label is overwritten.
            if (!jioData.isNullOrEmpty()) headers[PlayerConfig.AdRequestParam.JIO_DATA.label] = jioData
        }

        /** An identifier of one ad request of a spot, also sent as its cache buster. */
        @JvmStatic
        fun getCcbString(context: Context?, adSpotId: String?): String = (adSpotId ?: "") + "_" + ccbProvider.getCcb()

        @JvmStatic
        fun mapKey(key: String?): String? =
            PlayerConfig.AdRequestParam.values().firstOrNull { it.name.equals(key, true) }?.label

        @JvmStatic
        fun getCommonParams(context: Context?, isRefresh: Boolean): HashMap<String, String> {
            val params = hashMapOf("os" to "android", "vr" to "AN-1.12.12")
            context?.packageName?.let { params["ai"] = it }
            return params
        }

        /**
         * 125000 gives "2 min 5 sec"; the minutes are not capped at an hour.
         */
        @JvmStatic
        fun formatDuration(millis: Long): String = "${millis / 60000} min ${millis % 60000 / 1000} sec"

        // The media cache index: one JSON entry {cachePath, expiryTime} per key in a preferences file.

        /** The cached file of url (keyed by cacheKey, else by the url less its query), or null once expired. */
        @JvmStatic
        fun getCachedFilePath(url: String?, prefs: SharedPreferences?, cacheKey: String?): String? {
            // Without a cacheKey, "a/b.mp4?t=1" is keyed as "a/b.mp4", so URLs differing only in
            // their query share one entry.
            val key = if (TextUtils.isEmpty(cacheKey)) url?.substringBefore("?") else cacheKey
            val entry = prefs?.getString(key, null) ?: return null
            val json = JSONObject(entry)
            val file = java.io.File(json.optString("cachePath"))
            // The entry must both be unexpired and point at an existing file. A missing expiryTime
            // reads as 0 and so counts as expired.
            if (json.optLong("expiryTime") > System.currentTimeMillis() && file.exists()) return file.absolutePath
            // A stale entry loses its file and its index entry, so later calls miss without
            // reading JSON again.
            file.delete()
            prefs.edit().remove(key).apply()
            return null
        }

        @JvmStatic
        fun saveCachedFile(path: String, expiryTime: Long, prefs: SharedPreferences?, cacheKey: String) {
            // Overwrites any earlier entry under the same key. expiryTime must be absolute epoch
            // milliseconds, since it is compared with currentTimeMillis.
            prefs?.edit()?.putString(cacheKey, JSONObject().put("cachePath", path).put("expiryTime", expiryTime).toString())?.apply()
        }

        @JvmStatic
        fun isCacheEnabled(context: Context?, mediaType: JioAds.AdMediaType?): Boolean = hasDiskSpaceAvailable(context, mediaType)

        /** Whether the spot shows video: an in-stream video spot, or one whose media type is set to video. */
        @JvmStatic
        fun isVideoAdSpot(adSpot: AdInterfaceHost?): Boolean =
            adSpot?.adType == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO || adSpot?.mediaType == JioAds.AdMediaType.VIDEO

        /** Video and audio need 50 MB free, images 5 MB. */
        @JvmStatic
        fun hasDiskSpaceAvailable(context: Context?, mediaType: JioAds.AdMediaType?): Boolean {
            // 5 shl 20 is 5,242,880 bytes and 50 shl 20 is 52,428,800 bytes. Any media type other
            // than IMAGE, null included, needs the larger amount, and the free space must be
            // strictly greater.
            val needed = if (mediaType == JioAds.AdMediaType.IMAGE) 5L shl 20 else 50L shl 20
            return (context?.filesDir?.usableSpace ?: 0L) > needed
        }

        @JvmStatic
        fun readStream(inputStream: InputStream?): ByteArray {
            val out = ByteArrayOutputStream()
            // A null stream gives an empty array; the stream is not closed here.
            inputStream?.copyTo(out)
            return out.toByteArray()
        }

        @JvmStatic
        fun getFileName(path: String?): String? = path?.substringAfterLast('/')

        @JvmStatic
        fun decodeSampledBitmap(data: ByteArray, offset: Int, length: Int, reqWidth: Int, reqHeight: Int): Bitmap? {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(data, offset, length, options)
            var sample = 1
            // A 2000×1000 image requested at 500×250 doubles the sample from 1 to 2 to 4; at 4,
            // 2000 / 8 = 250 is below 500, so it stops, and decoding yields 500×250. A
            // non-positive requested size keeps the sample at 1.
            while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) sample *= 2
            options.inSampleSize = sample
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeByteArray(data, offset, length, options)
        }

        @JvmStatic
        fun isValidColor(color: String?): Boolean = try {
            // A null or unparsable color string lands in the catch and gives false.
            Color.parseColor(color); true
        } catch (e: Exception) {
            false
        }

        // Device and screen.

        @JvmStatic
        fun dpToPx(dp: Number): Int = Math.round(dp.toFloat() * Resources.getSystem().displayMetrics.density)

        /** 4 for a TV, 1 otherwise. */
        @JvmStatic
        fun getDeviceType(context: Context?): Int {
            val uiMode = context?.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
            return if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) 4 else 1
        }

        @JvmStatic
        fun isSetTopBox(context: Context?): Boolean =
            context != null && !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

        @JvmStatic
        fun isTablet(context: Context?): Boolean = context != null &&
            context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

        @JvmStatic
        fun shouldFitVideo(context: Context?): Boolean = getDeviceType(context) != 4

        @JvmStatic
        fun getScreenDimensions(context: Context?): Array<String?> {
            // A null context falls back to the system resources.
            val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
            return arrayOf(metrics.widthPixels.toString(), metrics.heightPixels.toString())
        }

        @JvmStatic
        fun getColumnCount(activity: Activity, itemWidth: Int, isWebApp: Boolean): Int =
            Math.max(1, activity.resources.displayMetrics.widthPixels / Math.max(1, itemWidth))

        @Suppress("DEPRECATION")
        @JvmStatic
        fun getSerialNumber(): String = Build.SERIAL

        @JvmStatic
        fun getIspName(context: Context?): String? =
            (context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName

        @JvmStatic
        fun getMccMnc(context: Context?): String? =
            (context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperator

        // Apps and intents.

        @JvmStatic
        fun isPackageInstalled(context: Context?, packageName: String, flags: Int?): Boolean = try {
            // Any failure, a null context included, gives false.
            context!!.packageManager.getPackageInfo(packageName, flags ?: 0); true
        } catch (e: Exception) {
            false
        }

        @JvmStatic
        fun canHandleIntent(context: Context?, intent: Intent): Boolean =
            context != null && context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

        @JvmStatic
        fun isAppAvailableForUrl(context: Context?, url: String?): Boolean =
            url != null && canHandleIntent(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

        /** The intent that opens url (custom tabs are not available here, so always a plain view intent). */
        @JvmStatic
        fun getCustomTabOrIntent(context: Context?, url: String?, openInApp: Int?): Any =
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Identity kept in the common preferences.

        @JvmStatic
        fun getStoredSubscriberId(context: Context?): String? =
            context?.let { OfflineCachePrefs.getValue(it, 0, COMMON_PREFS, "subscriberId_key", "") as String? }

        @JvmStatic
        fun getTempUid(context: Context?): String? =
            context?.let { OfflineCachePrefs.getValue(it, 0, COMMON_PREFS, "tempUid", "") as String? }

        @JvmStatic
        fun updateAdvertisingId(context: Context?, advertisingId: String?, limitAdTracking: Boolean) {
            if (context == null) return
            OfflineCachePrefs.setValue(context, 0, COMMON_PREFS, "advid", advertisingId)
            OfflineCachePrefs.setValue(context, 4, COMMON_PREFS, "limitAdTracking", limitAdTracking)
        }

        @JvmStatic
        fun getFallbackAdvertisingId(context: Context?): String? {
            val stored = context?.let { OfflineCachePrefs.getValue(it, 0, COMMON_PREFS, "advid", "") as String? }
            // A stored advertising id wins; otherwise the device's ANDROID_ID is used.
            return if (!stored.isNullOrEmpty()) stored
            else context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
        }

        @JvmStatic
        fun shouldRespectLimitAdTracking(context: Context?): Boolean = true

        /** Records the SIM the subscriber id was fetched with, for isSimChanged. */
        @JvmStatic
        fun saveSubscriberState(context: Context) {
            // Stores the operator's MCC+MNC, or an empty string when none is known.
            OfflineCachePrefs.setValue(context, 0, COMMON_PREFS, "simState", getMccMnc(context) ?: "")
        }

        @JvmStatic
        fun isSimChanged(context: Context): Boolean =
            OfflineCachePrefs.getValue(context, 0, COMMON_PREFS, "simState", "") != (getMccMnc(context) ?: "")
    }
}
