package ad.view

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import app.network.request.AdAnalytics
import app.adcallback.AdController
import app.tornevan.TorneVanInfo
import d.e.a.mediation.MediationSelector
import ads.nativead.AdRenderer
import ads.sdk.core.nativead.listener.AdEventListener
import ads.player.AdUtils
import ads.player.Logger
import ads.player.OfflineCachePrefs
import ads.player.PlayerConfig
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.xrayview.model.XrayContent
import org.json.JSONException
import org.json.JSONObject

class AdViewController {
    private var adTypeChecker: AdEventListener? = null

    private var adData: String? = null
    private var xrayView: XrayContent? = null
    private var adCache: MediationSelector? = null

    private var adRetryCount = 0
    private var adTimer: CountDownTimer? = null
    private var adController: AdController? = null
    private var adSpot: AdInterfaceHost? = null
    private var context: Context? = null
    private var adListener2: NativeAdTracker? = null
    private var adDisplayData: AdRenderer? = null
    private var adDuration = 0
    private var adCallback: AdAnalytics? = null
    private var responseHeaders: String? = null

    private var isDestroyed = false
    private var downloadIndex = 0
    private var isAttached = false
    private var isPaused = false

    private fun startPodTimer() {
        val TAG = "startPodTimer"
        Logger.debug("Inside $TAG")
        try {
            if (adController != null && adController?.retryCount != null) {
                val podTimerTimeOut: Int = adController?.retryCount!!

                Logger.debug("PodTimeout considered: $podTimerTimeOut")
                // The timeout is retryCount read as seconds, with one tick per second. For
                // example, 5 gives 5000 ms. Multiplying by a Long keeps the product out of Int
                // overflow.
                adTimer = object : CountDownTimer(podTimerTimeOut * 1000.toLong(), 1000.toLong()) {

                    /**
                     * Callback fired on regular interval.
                     *
                     * @param millisUntilFinished The amount of time until finished.
                     */
                    override fun onTick(millisUntilFinished: Long) {
                        Logger.debug("onTick of podTimer")
                        // Reaching PREPARED at any tick stops the timer, so onFinish never reports
                        // a timeout for an ad that got ready in time.
                        if (adSpot?.adState === AdInterfaceHost.AdState.PREPARED) {
                            Logger.debug("Cancelling the pod timer")
                            adTimer?.cancel()
                        }
                    }

                    /**
                     * Callback fired when the time is up.
                     */
                    override fun onFinish() {
                        // The timeout counts only when the ad is still REQUESTED or RECEIVED when
                        // the time runs out. Any other state ends silently.
                        if (adSpot?.adState === AdInterfaceHost.AdState.REQUESTED || adSpot?.adState == AdInterfaceHost.AdState.RECEIVED) {
                            if (adSpot?.adState !== AdInterfaceHost.AdState.PREPARED) {
                                /* Do cleanup of all views related to ad */
                                Logger.debug("Calling cleanup from onFinish of pod timer")
                                isEligible()
                                try {
                                    if (adType == AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO && adModel != null) {
                                        adSpot?.removeAllViews()

                                    }

                                } catch (e: Exception) {
                                }
                                // The error goes out after the cleanup, and it goes out even if
                                // removing the views threw.
                                val adError = AdError.create(AdError.AdErrorType.ERROR_ADPOD_TIMEOUT)
                                adError.message = "AdPod Timeout error"
                                adController?.logError(adError, true, TorneVanInfo.Severity.MED, companionUrl, TAG, "JioAdViewController")
                            }
                        }
                    }
                }.start()
            }
        } catch (e: Exception) {
        }
    }

    private fun storeAdSequence(value: String?, isRemote: Boolean) {
        if (this.context == null) return
        val prefs = OfflineCachePrefs.getPrefs(this.context!!, "ad_seq_and_blk_pref")
        Logger.debug(this.adSpot?.adSpotId + ": Ad sequencing value " + value + ", isHeader = " + isRemote)
        try {
            if (isRemote) {
                // A remote value is kept only if it parses as JSON and has "sh". An empty one
                // deletes the stored header for this spot.
                if (!TextUtils.isEmpty(value)) {
                    val rulesObj = JSONObject(value!!)
                    if (rulesObj.has("sh")) {
                        prefs!!.edit().putString("adspotSequenceHeader_" + adSpot?.adSpotId, rulesObj.toString()).apply()
                    }
                } else {
                    prefs!!.edit().remove("adspotSequenceHeader_" + adSpot?.adSpotId).apply()
                }
            } else {
                // The local value is stored as given, with no parsing, and may be null.
                prefs!!.edit().putString("adspotSequenceLocal_" + adSpot?.adSpotId, value).apply()
            }
        } catch (e: Exception) {
            Logger.warn("Exception while storing Ad sequence header value " + AdUtils.formatException(e))
        }
    }

    private fun storeGlobalId() {
        val globalIdHeader = getResponseHeader(PlayerConfig.AdRequestParam.Jio_GLOBAL_ID)
        // This throws if context is null, unlike storeAdSequence, which returns early.
        val prefs = OfflineCachePrefs.getPrefs(this.context!!, "common_prefs")
        Logger.debug("globalIdHeader: $globalIdHeader")
        if (!TextUtils.isEmpty(globalIdHeader)) {
            val globalIdHeaderObject = JSONObject(globalIdHeader)
            val type = globalIdHeaderObject.optString("type")
            val id = globalIdHeaderObject.optString("id")
            val expiry = globalIdHeaderObject.optString("expiry")
            val mtype = globalIdHeaderObject.optString("mtype")
            val globalId = prefs!!.getString("GlobalId", "")
            var packageSetObject = JSONObject()
            if (!TextUtils.isEmpty(globalId)) {
                // Stored layout: {package: {id, expiry, type, adspots: {adSpotId: {id, expiry,
                // type}}, mtype: {adSpotId: mtype}}}. A header that is not valid JSON throws out
                // of this method.
                packageSetObject = JSONObject(globalId)
            }
            var packageObject = JSONObject()
            // The entry is keyed by the ad spot's packageName when set, otherwise by the context's
            // package. The same rule picks the key for writing back below.
            if (!TextUtils.isEmpty(adSpot?.packageName)){
                if (packageSetObject.has(adSpot?.packageName)) {
                    packageObject = packageSetObject.optJSONObject(adSpot?.packageName)
                }
            }else {
                if (!TextUtils.isEmpty(context?.packageName)){
                    if (packageSetObject.has(context?.packageName)) {
                        packageObject = packageSetObject.optJSONObject(context?.packageName)
                    }
                }
            }
            // Type "1" sets one id for the whole package and drops all per-spot ids. The mtype map
            // is merged, so other spots keep their values. Any type other than "1" or "2" leaves
            // the prefs untouched.
            if (type == "1") {
                //package level
                packageObject.put("id", id)
                packageObject.put("expiry", expiry)
                packageObject.put("type", type)
                if (packageObject.has("adspots")) {
                    packageObject.remove("adspots")
                }
                // optString returns a nested object as its JSON text, which is parsed back here.
                var mtypeObjectStr = packageObject.optString("mtype", "")
                var mtypeObject =  JSONObject()
                if (!TextUtils.isEmpty(mtypeObjectStr)){
                    mtypeObject = JSONObject(mtypeObjectStr)
                }
                mtypeObject.put(adSpot?.adSpotId, mtype)
                packageObject.put("mtype", mtypeObject)
                if (!TextUtils.isEmpty(adSpot?.packageName)){
                    packageSetObject.put(adSpot?.packageName, packageObject)
                }else {
                    packageSetObject.put(context?.packageName, packageObject)
                }
                Logger.debug("packageSetObject: $packageSetObject")
                prefs.edit()?.putString("GlobalId", packageSetObject.toString())?.apply()
            } else if (type == "2") {
                //adspot level
                var adspotObjectStr = packageObject.optString("adspots", "")
                var adspotObject = JSONObject()
                if (!TextUtils.isEmpty(adspotObjectStr)) {
                    adspotObject = JSONObject(adspotObjectStr)
                }
                var mtypeObjectStr = packageObject.optString("mtype", "")
                var mtypeObject = JSONObject()
                if (!TextUtils.isEmpty(mtypeObjectStr)) {
                    mtypeObject = JSONObject(mtypeObjectStr)
                }
                val adspotLevelObject = JSONObject()
                adspotLevelObject.put("id", id)
                adspotLevelObject.put("expiry", expiry)
                adspotLevelObject.put("type", type)
                adspotObject.put(adSpot?.adSpotId, adspotLevelObject)
                packageObject.put("adspots",adspotObject)
                mtypeObject.put(adSpot?.adSpotId, mtype)
                packageObject.put("mtype",mtypeObject)
                if (!TextUtils.isEmpty(adSpot?.packageName)) {
                    packageSetObject.put(adSpot?.packageName, packageObject)
                }else{
                    packageSetObject.put(context?.packageName, packageObject)
                }
                Logger.debug("packageSetObject: $packageSetObject")
                prefs.edit()?.putString("GlobalId", packageSetObject.toString())?.apply()
            }
        }

    }

    @Throws(JSONException::class)
    private fun mapAndCopyKeys(json: JSONObject?, eMap: MutableMap<String, String>, metaMap: JSONObject) {
        if (json != null) {
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val actualKey = iterator.next()
                // Each key is copied into both maps, under the name mapKey gives or under the
                // original key when that is empty. If two keys map to the same name, the one
                // iterated later wins.
                val mappedKey = AdUtils.mapKey(actualKey)
                if (!TextUtils.isEmpty(mappedKey)) {
                    eMap[mappedKey] = json.getString(actualKey)
                    metaMap.put(mappedKey, json.getString(actualKey))
                } else {
                    eMap[actualKey] = json.getString(actualKey)
                    metaMap.put(actualKey, json.getString(actualKey))
                }
            }
        }
    }

    private fun isSizeAvailable(): Boolean {
        try {
            // The size check runs only for CUSTOM_NATIVE when the listener does not support that
            // type. In every other case the ad counts as available.
            if (adSpot?.adType === AdInterfaceHost.AdInterfaceCallback.CUSTOM_NATIVE) {
                if (adTypeChecker != null && !adTypeChecker!!.supportsAdType(adSpot?.adType)) {
                    val xy = adController?.dimensions
                    if (xy != null) {
                        Logger.debug(adSpot?.adSpotId + ": checking if specified size available")
                        val specifiedAdSpotSizes = adTypeChecker?.getSizeMap()
                        // Dimensions [320, 50] are looked up as "320x50".
                        val sizeTobeChecked = xy[0].toString() + "x" + xy[1]
                        // Having no size map at all counts as not available.
                        if (specifiedAdSpotSizes == null) {
                            return false
                        }
                        if (!specifiedAdSpotSizes.has(sizeTobeChecked)) {
                            Logger.debug(adSpot?.adSpotId + ": size " + sizeTobeChecked + " not available")
                            return false
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
        // Missing dimensions and any exception both fall through to true.
        return true
    }

    /**
     * Saves localStore element to SharePreference
     */
    private fun saveLocalStore() {

        // With no context, nothing is saved.
        context?.let { OfflineCachePrefs.saveValue(it, 0, "common_prefs", "localStore", getLocalStoreValue()) }
    }
}
