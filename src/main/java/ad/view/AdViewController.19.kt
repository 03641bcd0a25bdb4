package ad.view

import android.content.Context
import android.text.TextUtils
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.interstitial.InterstitialAdView.InterstitialType
import app.adcallback.AdController
import d.e.a.base.BaseAdHolder
import app.ads.core.resources.response.model.VastModel
import ads.targeting.web.AdCacheStore
import ads.targeting.web.FcapStore
import ads.player.Logger
import ads.player.PlayerConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// Builds companion ad markup, stores frequency-cap counts, checks mediation headers
// and looks up cached ads for the current ad spot.
class AdViewController {

    private var adController: AdController? = null
    private var adData: String? = null
    private var adStarted: Boolean = false
    private var adParams: Map<String, String>? = null
    private var interstitialAd: InterstitialAdView? = null
    private var vastModel: Any? = null
    private var vastController: BaseAdHolder? = null
    private var adSpot: AdInterfaceHost? = null
    private var context: Context? = null

    fun getCompanionHtml(): String? {
        try {
            // Returns null unless the ad has started and the model is a VastModel.
            if (adStarted) {
                interstitialAd?.setInterstitialType(InterstitialType.COMPANION)
                if (vastModel is VastModel) {
                    val adSessionRegistry =
                        AdSessionRegistry.getInstance()
                    adSessionRegistry?.setAssetStore(adController)
                    adSessionRegistry?.setAdInterfaceListener(adSpot)
                    val assetStore: VastAdController? = adSessionRegistry?.getListener()
                    val isHTMLCompanionVastAd =
                        assetStore?.isVideoCached(getCompanionUrl())
                    val isHTMLCompanionVastAdSize =
                        assetStore?.findFittingAdSize(getCompanionUrl())
                    // An HTML companion wins over a static one. Its markup is returned unchanged.
                    if (!TextUtils.isEmpty(isHTMLCompanionVastAd)) {
                        Logger.debug("${adSpot?.adSpotId}: " + "HTML companion Ad: $isHTMLCompanionVastAd")
                        return isHTMLCompanionVastAd
                    } else if (!TextUtils.isEmpty(isHTMLCompanionVastAdSize)) {
                        Logger.debug("${adSpot?.adSpotId}: " + "static companion Ad: $isHTMLCompanionVastAdSize")
                        // If vastController is not a VastAdController, this cast throws and the
                        // catch below returns null.
                        val skipOffset = (vastController as VastAdController).skipOffset
                        // The click target is the companion resource if non-empty, then the
                        // companion click URL, then "#". The trim also strips control characters
                        // at either end.
                        val clickUrl: String? = if (!TextUtils.isEmpty(
                                assetStore?.getCompanionResource(
                                    getCompanionUrl(), skipOffset
                                )
                            )
                        ) {
                            assetStore?.getCompanionResource(
                                getCompanionUrl(), skipOffset
                            )?.trim { it <= ' ' }
                        } else if (!TextUtils.isEmpty(
                                assetStore?.getCompanionClickUrl(
                                    getCompanionUrl()
                                )
                            )
                        ) {
                            assetStore?.getCompanionClickUrl(getCompanionUrl())
                                ?.trim { it <= ' ' }
                        } else {
                            "#"
                        }
                        return "<!DOCTYPE html>" +
                                "<html>" +
                                "<head>" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                                "<style>" +
                                "img {" +
                                "max-width: 100%; " +
                                "height:auto; " +
                                "position: fixed;" +
                                "top: 50%;" +
                                "left: 50%;" +
                                "transform: translate(-50%, -50%);" +
                                "}" +
                                "</style>" +
                                "</head>" +
                                "<body><center><img onclick=\"window.open(\'" + TextUtils.htmlEncode(escapeJsString(clickUrl.toString())) + "\')\" src=\"" + TextUtils.htmlEncode(isHTMLCompanionVastAdSize.toString()) + "\"></center>" + "</body>" +
                                "</html>"
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return null
    }

    /**
     * Escapes a value for a single-quoted JavaScript string. The caller HTML-encodes the result
     * afterwards, because the attribute is HTML-decoded before the script runs.
     */
    private fun escapeJsString(value: String): String {
        val sb = StringBuilder(value.length)
        for (c in value) {
            when {
                c == '\\' -> sb.append("\\\\")
                c == '\'' -> sb.append("\\'")
                c == '"' -> sb.append("\\\"")
                // Angle brackets are written as unicode escapes, so the script text carries no raw
                // '<' or '>'.
                c == '<' -> sb.append("\\u003C")
                c == '>' -> sb.append("\\u003E")
                c == '\u2028' || c == '\u2029' || c < ' ' ->
                    sb.append(String.format(Locale.ROOT, "\\u%04X", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    fun addFcapCount(identifier: String?, fcapUuid: String?) {
        Logger.debug("Inside addFCAPCount")
        if (adParams != null) {
            // The FCAP map parameter takes precedence over the Jio_FCAP header. A non-empty
            // identifier is required for it.
            if (adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_FCAP_MAP.label) && !TextUtils.isEmpty(
                    identifier
                )
            ) {
                val fcap =
                    adParams!![PlayerConfig.AdRequestParam.Jio_FCAP_MAP.label]
                if (!TextUtils.isEmpty(fcap)) {
                    val fcapStore =
                        FcapStore(context)
                    // adSpot and fcapUuid must be non-null here. This branch has no catch, so a
                    // null throws to the caller.
                    fcapStore.saveFcap(
                        adSpot?.adSpotId!!,
                        identifier!!,
                        fcap!!,
                        fcapUuid!!
                    )
                }
            } else if (adParams!!.containsKey(PlayerConfig.AdRequestParam.Jio_FCAP.label)) {
                // The header is expected to be JSON such as
                // {"campaignid":"c1","mod":{"fcr":{...}}}. Only the fcr object is stored, as a
                // string, and parse errors are only logged.
                val jio_fcap = getResponseHeader(PlayerConfig.AdRequestParam.Jio_FCAP)
                try {
                    val jioFcap = JSONObject(jio_fcap)
                    if (jioFcap.has("campaignid")) {
                        val campaignId = jioFcap.getString("campaignid")
                        if (!TextUtils.isEmpty(campaignId) && jioFcap.has("mod") && jioFcap.getJSONObject(
                                "mod"
                            ).has("fcr")
                        ) {
                            val fcr = jioFcap.getJSONObject("mod").getJSONObject("fcr")
                            val fcapStore =
                                FcapStore(context)
                            fcapStore.saveFcap(
                                adSpot!!.adSpotId,
                                campaignId,
                                fcr.toString(),
                                fcapUuid!!
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun isVideoMediation(mediationHeader: String): Boolean {
        var isVideo = false
        try {
            val jsonArray = JSONArray(mediationHeader)
            // A missing or out-of-range entry counts as null. Invalid JSON, or a null adSpot past
            // this check, ends in the catch and returns false.
            if (!jsonArray.isNull(adSpot?.mediationIndexCounter ?: 0)) {
                val jsonObject = jsonArray.getJSONObject(adSpot?.mediationIndexCounter!!)
                if (jsonObject != null && jsonObject.has("network_name") && jsonObject.has("type")) {
                    jsonObject.getString("network_name")
                    val type = jsonObject.getString("type")
                    // Matches any type containing "video" in any case, e.g. "Video_Interstitial".
                    if (type != null && type.lowercase(Locale.getDefault()).contains("video")) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            return false
        }
        return isVideo
    }


    fun getCompanionUrl(): String? {
        if (vastModel is VastModel && (vastModel as VastModel).getTrackingRows(
                context, adSpot, isPriorityStreaming()
            ) != null
        ) {
            val trackingRows = (vastModel as VastModel).getTrackingRows(
                context, adSpot, isPriorityStreaming()
            )
            if (trackingRows!!.isNotEmpty()) {
                val trackingRows1 = (vastModel as VastModel).getTrackingRows(
                    context, adSpot, isPriorityStreaming()
                )
                // Each tracking row is an array whose third element is taken as the companion URL.
                // Only the first row is used.
                return (trackingRows1!![0] as Array<Any?>)[2].toString()
            }
        }
        return null
    }


    /**
     * context and adSpot must be set. A missing package name is looked up as "".
     */
    fun isCached(): Boolean {
        return AdCacheStore.getCachedAd(
            context!!, adSpot!!.adSpotId, getPackageName2() ?: ""
        ) != null
    }
}
