package ad.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.xrayview.model.XrayContent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ads.targeting.web.AdCacheStore
import app.adcallback.AdController
import app.adcallback.ResultListener
import sdk.ads.core.nativead.listener.AdEventListener
import app.network.request.AdAnalytics
import app.network.request.AdRequestModel
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig.AdRequestParam
import app.video.InstreamAdHandler
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutorService

class AdViewController() {
    private var adContainer: ViewGroup? = null
    private var adParams: Map<String, String>? = null
    private var adData: String? = null
    private var adCallback: AdAnalytics? = null
    private var instreamAd: InstreamAdHandler? = null
    private var adSpot: AdInterfaceHost? = null
    private var latencyPerAd = 0
    private var adType: AdInterfaceCallback? = null
    private var isAttached: Boolean = false
    private var isPaused: Boolean = false
    private var imageDelayExpired: Boolean = false
    private var executor: ExecutorService? = null
    private var adFormat: String? = null
    private var cooldownActive: Boolean = false
    private var adIdentifier: String? = null
    private var context: Context? = null
    private var adCallback2: ResultListener? = null
    private var interstitialAd: InterstitialAdView? = null
    private var adTypeChecker: AdEventListener? = null
    private var xrayView: XrayContent? = null
    private var vastModel: Any? = null
    private var adListener2: NativeAdTracker? = null
    private var adController: AdController? = null
    private var adCount = 0
    private var mainImageDelay = 0
    private var adReady: Boolean = false


    /**
     * The identifier and ad data are stored before branching, so every path below sees them.
     */
    private fun loadAd(useLocal: Boolean, adRequest: AdRequestModel, adData: String?) {
        this.adIdentifier = AdUtils.buildAdIdentifier(context, adSpot?.adSpotId)
        this.adData = adData
        // Under cooldown a local request is throttled outright. Otherwise the cached ad for this
        // type is used if present, and the request is throttled only when the cache has none.
        if (cooldownActive && useLocal) {
            applyThrottleLogic(adRequest, adData)
        } else if (cooldownActive) {
            var isAdAvailableInSp = AdCacheStore.instance.isAdPresent(adRequest.adType)
            Logger.debug("${adRequest.adType} :check if ad Present In Sp = $isAdAvailableInSp")
            if (isAdAvailableInSp) {
                retrieveAndProcessLocalAd(true)
            } else {
                applyThrottleLogic(adRequest, adData)
            }

        } else {
            // cooldownActive is always false on this path.
            makeAdRequest(cooldownActive, adRequest, adData, null)
        }
    }

    private fun processAdResponse(
        adJson: JSONObject?,
        isProduction: Boolean,
        mediationJson: JSONObject?,
        fcrCreativeJson: JSONObject?,
        locJson: JSONObject?,
        pgmAdString: String?,
        pgmHeaders: MutableMap<String, String>?
    ) {
        var adString: String? = null
        val cookedHeaders: MutableMap<String, String> = HashMap()
        val jsonObject = JSONObject()

        // A programmatic ad wins whenever both its string and headers are given; the config,
        // mediation, FCR and loc inputs are then ignored.
        if (pgmAdString != null && pgmHeaders != null) {
            cookedHeaders.putAll(pgmHeaders)
            adString = pgmAdString
            Logger.debug("Ad selected is PGM inside JioAdViewController")
            adReady = true
        } else if (adJson == null && (mediationJson == null || !mediationJson.has(AdRequestParam.Jio_ADS_MED.label))) {
            Logger.info("Ad Not Available")
        } else {
            // Sources merge in the order config, mediation, FCR creative, then loc, so a later
            // source overwrites an earlier one that maps to the same header. A JSON error stops
            // the merge where it happened; headers already copied are kept and the response is
            // still processed.
            try {
                adString = if (adJson != null && adJson.has("ad")) {
                    adJson.getString("ad")
                } else {
                    null
                }
                // Outside production the value from an earlier response is kept.
                if (isProduction && adJson?.has("latencyPerAd") == true) {
                    latencyPerAd = adJson.optInt("latencyPerAd")
                    Logger.debug("latencyPerAd found in production ad ${latencyPerAd}")
                }
                if (adJson?.has("config") == true) {
                    val adJSONObject = adJson.getJSONObject("config")
                    val keys = adJSONObject.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (key?.equals("fmt", true) == true) {
                            // Codes 1 and 3 both give application/xml, 0 gives application/json
                            // and 2 gives text/html; any other code sets no content type. The fmt
                            // entry itself is still copied below under its mapped or raw name.
                            if ("1".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("application/xml")
                                jsonObject.put(AdRequestParam.Content_Type.label, "application/xml")
                            }  else if ("0".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("application/json")
                                jsonObject.put(AdRequestParam.Content_Type.label, "application/json")
                            } else if ("2".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("text/html")
                                jsonObject.put(AdRequestParam.Content_Type.label, "text/html")
                            } else if ("3".equals(adJSONObject.getString(key), true)) {
                                cookedHeaders[AdRequestParam.Content_Type.label] = ("application/xml")
                                jsonObject.put(AdRequestParam.Content_Type.label, "application/xml")
                            }
                        }
                       val head = AdUtils.instance.mapKey(key)
                        if (!head.isNullOrEmpty()) {
                            cookedHeaders[head] = (adJSONObject.getString(key))
                            jsonObject.put(head, adJSONObject.getString(key))
                        } else {
                            cookedHeaders[key!!] = (adJSONObject.getString(key))
                            jsonObject.put(key, adJSONObject.getString(key))
                        }
                    }
                }
                // Handling Mediation Ads
                mapAndCopyKeys(mediationJson, cookedHeaders, jsonObject)
                // Handling FCR Creative
                if (fcrCreativeJson != null) {
                    val iterator = fcrCreativeJson.keys()
                    while (iterator.hasNext()) {
                        val p0 = iterator.next()
                        if (p0 != "fcr") {
                            val head = AdUtils.instance.mapKey(p0)
                            if (!head.isNullOrEmpty()) {
                                cookedHeaders[head] = fcrCreativeJson.getString(p0)
                                jsonObject.put(head, fcrCreativeJson.getString(p0))
                            } else {
                                cookedHeaders[p0!!] = fcrCreativeJson.getString(p0)
                                jsonObject.put(p0, fcrCreativeJson.getString(p0))
                            }
                        }
                    }
                }

                if (locJson != null) {
                    val iterator = locJson.keys()
                    while (iterator.hasNext()) {
                        val p0 = iterator.next()
                        val head = AdUtils.instance.mapKey(p0)
                        if (!head.isNullOrEmpty()) {
                            cookedHeaders[head] = locJson.getString(p0)
                            jsonObject.put(head, locJson.getString(p0))
                        } else {
                            cookedHeaders[p0!!] = locJson.getString(p0)
                            jsonObject.put(p0, locJson.getString(p0))
                        }
                    }
                }
                Logger.info("Ad headers for ${adSpot?.adSpotId}: $cookedHeaders")
                Logger.info("Ad response for ${adSpot?.adSpotId}")

                Logger.printLong(adString)
            } catch (e: JSONException) {
                e.printStackTrace()
                AdUtils.logException(e)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //Adding LOC
        val adaCacheResponse =  JSONObject(AdCacheStore.instance.getAdFromStore(context!!, adSpot?.adSpotId, getPackageName2() ?: ""))
        // The cached response for this spot is read on every path, including PGM and no-ad. Its
        // loc and VCE values overwrite any taken from the response above.
        if (adaCacheResponse.has("config")) {
            val config = adaCacheResponse["config"] as JSONObject
            if (config.has("loc")) {
                val value  = config["loc"] as String
                cookedHeaders.put("loc", value)
                jsonObject.put("loc",value)
            } else {
                Logger.debug("LOC is not present in ad config")
            }
            if (config.has(AdRequestParam.JIO_VCE.label)) {
                val value  = config[AdRequestParam.JIO_VCE.label] as String
                cookedHeaders.put(AdRequestParam.JIO_VCE.label, value)
                jsonObject.put(AdRequestParam.JIO_VCE.label,value)
            }
        }

     //Adding Block
        if (adParams?.containsKey(AdRequestParam.Jio_BLOCK.label) == true) {
            // the stored block value may be null and is copied as it is
            (cookedHeaders as MutableMap<String, String?>).put(AdRequestParam.Jio_BLOCK.label,
                adParams?.get(AdRequestParam.Jio_BLOCK.label))
            // JSONObject.put with a null value removes the key, so a null block value reaches the
            // header map but not JIO_DATA.
            jsonObject.put(AdRequestParam.Jio_BLOCK.label, adParams?.get(AdRequestParam.Jio_BLOCK.label))
        }

        // JIO_DATA carries a JSON copy of the headers gathered into jsonObject, so it is set after
        // every other header. In the PGM branch that copy holds only loc, VCE and block, because
        // the PGM headers go straight into cookedHeaders.
        cookedHeaders[AdRequestParam.JIO_DATA.label] = jsonObject.toString()
        // adParams is replaced by this response's headers, so the block value read above comes
        // from the previous response's map or from the caller's params.
        adParams = cookedHeaders

        processResponse(adString, cookedHeaders)
    }


    /**
     * Reads the entry at the current mediation index from the JSON array in result. An index past
     * the end, a null entry, a missing network_name or type, or any parse error all give false. A
     * type containing native in any case gives true.
     */
    private fun isNativeAdType(result: String): Boolean {
        return try {
            val eligibleAdsArray = JSONArray(result)
            if (!eligibleAdsArray.isNull(adSpot?.mediationIndexCounter ?: 0)) {
                val firstObj = eligibleAdsArray.getJSONObject(adSpot?.mediationIndexCounter!!)
                val isNative =
                    if (firstObj != null && (firstObj.has("network_name") && firstObj.has("type"))) {
                        val networkName = firstObj.getString("network_name")
                        val type = firstObj.getString("type")
                        val typeLowerCase = type.lowercase(Locale.getDefault())
                        if (typeLowerCase.contains("native")) {
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                isNative
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }

    }

    /**
     * Makes the spot visible, then renders custom native elements when the listener does not
     * support the ad type, or native video inside the tagged container when it does. Without
     * adTypeChecker nothing happens past the visibility change.
     */
    private fun renderNativeAd(enableSound: Boolean) {
        (adSpot?.parent as ViewGroup).visibility = View.VISIBLE
        adSpot?.visibility = View.VISIBLE

        adTypeChecker?.let { listener ->
            if (!listener.isSupportedAdType(adSpot?.adType)) {
                Logger.info("${adSpot?.adSpotId}: Native Custom elements rendition successful")
                adController?.setMuted(false)
                startRenderTracking()
                // Playback starts here only when sound is enabled.
                if(enableSound){
                    adController?.start()
                }
            } else if (listener.isSupportedAdType(adSpot?.adType)) {
                adSpot?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                // Adding Native Video handling
                adContainer = adSpot?.findViewWithTag(
                    NativeAdTracker.NativeAdLayoutIds.holder.adContainerTag
                )
                instreamAd?.setParentContainer(adContainer)
                adContainer?.let {
                    it.visibility = View.VISIBLE
                    mainImageDelay = getIntHeader(AdRequestParam.Jio_MAIN_IMAGE)
                    Logger.info("${adSpot?.adSpotId}: Native Video Custom ad rendition successful")
                    adController?.start()
                    Logger.debug("adType is Native video and X-Jio-MainImage value= $mainImageDelay")
                    // An empty container means no main image was shown, so there is nothing to
                    // wait for and the video is shown at once.
                    if (it.childCount == 0) {
                        Logger.debug("Image not loaded, changing delay to 0")
                        mainImageDelay = 0
                    }
                    // The header is in seconds: a value of 3 shows the video 3000 ms later on the
                    // main thread. The controller was already started above.
                    if (mainImageDelay > 0) {
                        val image = mainImageDelay
                        Handler(Looper.getMainLooper()).postDelayed(Runnable {
                            Logger.warn("Showing video ads after ${AdViewController.getPodIndex2(this@AdViewController)} seconds")
                            setLoaded(this@AdViewController,true)
                            showNativeVideoAd2()
                        }, (image * 1000).toLong())
                        adController?.setMuted(false)
                        startRenderTracking()
                    } else {
                        adController?.setMuted(false)
                        startRenderTracking()
                        Logger.debug("defaultImageTime is less then or equal to 0")
                        // imageDelayExpired is set only on this immediate path; the delayed path
                        // marks the ad loaded instead.
                        imageDelayExpired = true
                        showNativeVideoAd2()
                    }
                }
            }
        }


    }

    /**
     * Accepts only the listed ad types and a spot id that is non-empty and contains at least one
     * digit and one letter. For example, "ab12" passes while "1234" and "abcd" fail.
     */
    private fun isValidAdSpot(): Boolean {
        if ((adType != AdInterfaceCallback.PRISM) && (adType != AdInterfaceCallback.CUSTOM_NATIVE)
            && (adType != AdInterfaceCallback.INFEED)
            && (adType != AdInterfaceCallback.CONTENT_STREAM) && (adType != AdInterfaceCallback.INSTREAM_VIDEO)
            && (adType != AdInterfaceCallback.INTERSTITIAL)
            && (adType != AdInterfaceCallback.DYNAMIC_DISPLAY) && (adType != AdInterfaceCallback.INSTREAM_AUDIO)
        ) {
            Logger.warn("Invalid UX type")
            return false
        }

        if (adSpot?.let { TextUtils.isEmpty(it.adSpotId) } == true) {
            Logger.warn("Mandatory parameter Adspot Key missing")
            return false
        }

        val adSpotId = adSpot?.adSpotId!!
        if (adSpotId.matches(Regex(".*[0-9].*")) && adSpotId.matches(Regex(".*[a-zA-Z].*"))) {
            // adSpotId passed is valid
        } else {
            Logger.warn("Invalid Adspot Key passed")
            return false
        }

        return true
    }

    companion object {
        fun refreshAd(controller: AdViewController) {
            controller.dispatchAdReceived()
        }

    }


}
