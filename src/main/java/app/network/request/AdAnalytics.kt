/*
 * Builds the ad request URL from the request model and sends every request through one entry
 * point, sendEvent, which drops null header values and picks Volley or NetworkRequest. The only
 * state is loaderHeaders: setAdsLoader stores headers that each later requestAd merges over the
 * default headers, until refresh clears them.
 */
package app.network.request

import android.content.Context
import android.net.Uri
import ads.player.AdUtils
import ads.player.PlayerConfig

/**
 * Sends the SDK's requests: ad requests to the ad server (PlayerConfig.adServerUrl) and trackers,
 * beacons and error reports, through Volley when asked and available, else through NetworkRequest.
 */
class AdAnalytics(private val context: Context) {
    /**
     * Null until setAdsLoader is called; every requestAd on this instance sends these headers
     * until refresh clears them.
     */
    private var loaderHeaders: Map<String, String>? = null

    /**
     * useVolley picks Volley (when on the class path); async runs the plain request on its own
     * thread and posts the result to the main looper. A timeout of null or 0 means 20 s.
     */
    fun sendEvent(
        method: Int, url: String?, body: String?, headers: Map<String, String?>?, timeout: Int?,
        callback: AdLoadCallback?, useVolley: Boolean?, async: Boolean?
    ) {
        // Null header values are dropped and the rest are copied into a HashMap with non-null
        // values, so {a=1, b=null} becomes {a=1}; null headers stay null.
        val requestHeaders = headers?.filterValues { it != null }?.mapValuesTo(HashMap()) { it.value!! }
        // A null useVolley counts as false, so Volley is used only when it is asked for and
        // present.
        if (useVolley == true && VolleyAdRequester.factory.isVolleyAvailable()) {
            VolleyAdRequester.factory.getOrCreate(context).sendRequest(method, url, body, requestHeaders, timeout, callback)
        } else {
            NetworkRequest(method, body, requestHeaders, timeout, callback, async).execute(url)
        }
    }

    /** Headers of the previous answer (block, sequencing…) that the next ad request sends back. */
    fun setAdsLoader(adParams: Map<String, String>?) {
        loaderHeaders = adParams
    }

    /** The answer arrived: the next request starts without the previous answer's headers. */
    fun refresh() {
        loaderHeaders = null
    }

    /** Asks the ad server for the spot's ad (several ads when isMultiAd). */
    fun requestAd(isMultiAd: Boolean, model: AdRequestModel, callback: AdLoadCallback?) =
        requestAd(isMultiAd, model, null, null, callback)

    /**
     * As above; te (the master config's te value for the spot) goes with the request, and a domain
     * picked by the spot's throttle rotation takes the ad server's place.
     */
    fun requestAd(isMultiAd: Boolean, model: AdRequestModel, te: String?, domain: String?, callback: AdLoadCallback?) {
        val server = Uri.parse(PlayerConfig.adServerUrl)
        val base = when {
            // A domain that already holds a scheme is used whole, and a bare host borrows the ad
            // server URL's scheme; either way /ad is then appended as the path.
            domain.isNullOrEmpty() -> PlayerConfig.adServerUrl
            domain.contains("://") -> domain
            else -> server.scheme + "://" + domain
        }
        val builder = Uri.parse(base + "/ad").buildUpon()
            .appendQueryParameter("adspot", model.adspotId)
            .appendQueryParameter("pkg", model.packageName ?: context.packageName)
        val params = linkedMapOf(
            PlayerConfig.AdRequestParam.Jio_AD_TYPE.label to model.adType?.name,
            "ac" to (if (isMultiAd) model.adCount.toString() else null),
            "ifa" to model.advId, "uid" to model.subscriberId,
            PlayerConfig.AdRequestParam.Jio_LOCAL_STORE.label to model.localStore,
            PlayerConfig.AdRequestParam.Jio_DYNAMIC_WH.label to model.customAdSize,
            "te" to te,
            // A PRISM request: the slot for the paused time, that time (ms) and the slot file's content ids.
            "slotId" to model.deviceId, "pausedTime" to model.deviceId?.let { model.startTime.toString() },
            "primaryContentId" to model.locale, "contentId" to model.pageUrl
        )
        // Metadata entries overwrite model values under the same key and add new keys after them;
        // the linked map keeps this insertion order in the query string.
        model.predefinedMetadata?.let { params.putAll(it) }
        for ((key, value) in params) {
            // Null and empty values are skipped, so ac appears only for multi-ad requests and
            // pausedTime only when deviceId is set.
            if (!value.isNullOrEmpty()) builder.appendQueryParameter(key, value)
        }
        val headers = AdUtils.getDefaultHeaders(context)
        // Stored loader headers replace default headers of the same name.
        loaderHeaders?.let { headers.putAll(it) }
        sendEvent(0, builder.build().toString(), null, headers, model.requestTimeOut, callback, model.shouldUseVolley, true)
    }
}
