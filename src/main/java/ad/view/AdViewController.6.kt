package ad.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.ViewGroup
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdState
import com.galsavik.jioads.adinterfaces.JioAds.AdMediaType
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.interstitial.InterstitialAdView
import com.galsavik.jioads.interstitial.InterstitialAdView.InterstitialType
import com.galsavik.jioads.webviewhandler.WebViewController
import com.galsavik.jioads.xrayview.model.XrayContent
import app.adcallback.AdController
import app.tornevan.TorneVanInfo.Severity
import app.video.InstreamAdHandler
import video.player.vast.AdRequest
import ads.sdk.core.instream.player.VastAdCallback
import d.e.a.mediation.MediationSelector
import ads.nativead.AdRenderer
import ads.sdk.core.util.AdEvents.EventHolder
import ads.player.AdUtils
import ads.player.Logger
import ads.player.OfflineCachePrefs
import ads.player.PlayerConfig.AdRequestParam
import ads.player.PlayerConfig.BannerSize
import app.ads.core.resources.response.model.VastModel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

class AdViewController {

    private var adController: AdController? = null

    /** Returns true when the ad pod was closed, else false */
    private fun closeAdPod2(): Boolean {
        Logger.debug("called closeAdPod()")
        // Only an instream video with a live handler can be closed. The handler is nulled below,
        // so a second call returns false.
        if (adType === AdInterfaceCallback.INSTREAM_VIDEO && null != instreamAd) {
            val currentRendererUtility = instreamAd?.currentRendererUtility
            Logger.debug("currUtility $currentRendererUtility")
            // The comparison is case-sensitive. The renderer that is not current is cleaned up,
            // and the current one only has its pod timer closed. If neither name matches, the
            // handler is still released.
            if (currentRendererUtility.equals("FIRST", ignoreCase = false)) { // First
                instreamAd?.jioVastAdRendererUtility2?.cleanUp()
                instreamAd?.jioVastAdRendererUtility1?.closePodTimer()
            } else if (currentRendererUtility.equals("SECOND", ignoreCase = false)) { // Second
                instreamAd?.jioVastAdRendererUtility1?.cleanUp()
                instreamAd?.jioVastAdRendererUtility2?.closePodTimer()
            }
            instreamAd?.release()
            instreamAd = null
            return true
        }
        Logger.warn("closeAdPod() API is only available for INSTREAM_VIDEO")
        return false
    }

    private var adCache: MediationSelector? = null

    private fun allowAdRequest() {
        // A non-empty temp UID replaces the controller's ad URL. The request below is sent even
        // when there is no controller.
        if (adController != null) { // Allow adRequest only if controller is instantiated
            val tempUid = AdUtils.getTempUid(context)
            Logger.debug("tempUid is: $tempUid")
            if (!TextUtils.isEmpty(tempUid)) {
                adController?.adUrl = tempUid
            }
        }
        requestAd2(loadAgain = false)
    }

    private var instreamAd: InstreamAdHandler? = null

    private var adDisplayData: AdRenderer? = null

    private var webViewHandler: WebViewController? = null

    private var audioAdRequest: AdRequest? = null
    private var widthString: String? = null
    private var heightString: String? = null
    private var placeholderDrawable: Drawable? = null
    private var adDrawable: Drawable? = null

    private var adUrl: String? = null
    private var adStateListener: EventHolder? = null
    private var isAttached: Boolean = false
    private var isPaused: Boolean = false
    private var downloadIndex = 0;
    private var timer: CountDownTimer? = null
    private var xrayView: XrayContent? = null
    private var dynamicSizes: List<BannerSize>? = null


    private var adListener2: NativeAdTracker? = null

    private var interstitialAd: InterstitialAdView? = null
    private var interstitialType: InterstitialType? = null

    private var vastModel: Any? = null
    private var vastController: VastAdCallback? = null

    private var adSpot: AdInterfaceHost? = null
    private var context: Context? = null
    private var adType: AdInterfaceCallback? = null

    private var adIdentifier: String? = null

    private var adRetryCount = 0

    private var adDurationMs: Long? = null
    private var adParamsMap: HashMap<String, String>? = null
    private var adQueue: JSONArray? = null

    private fun parseAdMedia(headers: Map<String, String>?) {
        if (headers != null && headers.containsKey(AdRequestParam.Jio_ADS_MED.getLabel())) {
            val rnMediation = headers[AdRequestParam.Jio_ADS_MED.getLabel()]
            if (!TextUtils.isEmpty(rnMediation)) {
                try {
                    // Malformed JSON is ignored, and adQueue keeps whatever value it held before.
                    adQueue = JSONArray(rnMediation)
                } catch (ignore: Exception) {
                }
            }
        }
    }


    private var adContainer2: ViewGroup? = null

    /** Creates the interstitial ad for the received ad type */
    private fun loadInterstitialAd() {
        // Progress 2 gives a static ad, 1 a companion-based audio or video ad, and 0 a native ad.
        // If progress is 1 with no companion URL, interstitialType keeps its earlier value.
        when (adController?.progress) {
            2 -> {
                Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial html ad")
                interstitialType = InterstitialType.STATIC
                showStaticAd()
            }
            1 -> if (!TextUtils.isEmpty(getCompanionUrl())) {
                val mimeType = (vastController as VastAdController?)?.getMimeType(getCompanionUrl()!!)
                if (mimeType != null && mimeType.equals("audio", ignoreCase = true)) {
                    Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial audio ad")
                    interstitialType = InterstitialType.AUDIO
                } else {
                    Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial video ad")
                    interstitialType = InterstitialType.VIDEO
                }
            }
            0 -> {
                Logger.debug(adSpot?.adSpotId.toString() + ": Loading interstitial native ad")
                interstitialType = InterstitialType.NATIVE
            }
            else -> {
            }
        }
        val type = interstitialType
        if (null != context && null != adSpot) {
            // && binds tighter than ||, so VIDEO always takes this branch, while NATIVE takes it
            // only when isReadyToShow() is true. Otherwise NATIVE falls through to the plain
            // constructor below.
            if (type === InterstitialType.VIDEO || type === InterstitialType.NATIVE && isReadyToShow()) {
                adDurationMs = getRewardedAmount()
                interstitialAd = InterstitialAdView(context!!,
                        adSpot?.adSpotId,
                        type,
                        this,
                        adController,
                        vastController as VastAdController?,
                        (vastModel as VastModel).getMediaFiles(context, adSpot, isPriorityStreaming()),
                        adDurationMs, adIdentifier)
                interstitialAd?.setAdSpot(adSpot)
            } else if (type === InterstitialType.AUDIO) { // Audio Interstitial
                Logger.debug("Interstitial audio so preparing audio ad")
                prepareAudioAd(true)
            } else {
                interstitialAd = InterstitialAdView(context!!, adSpot?.adSpotId, type, this, adController, adIdentifier)
                interstitialAd?.setAdSpot(adSpot)
            }
        }
    }


    /** Audio Interstitial */
    private fun prepareAudioAd(isInterstitial: Boolean) {
        val intent = Bundle()
        intent.putString("adSpotId", adSpot?.adSpotId)
        intent.putInt("close_delay", getIntHeader(AdRequestParam.Jio_SKIP_DURATION))
        try {
            context?.let {
                audioAdRequest = AdRequest(it, intent, vastController as VastAdController, adController, isInterstitial, adIdentifier)
                // The container is sized only when both strings are present. A value that is not a
                // number throws and lands in the catch below.
                if (!TextUtils.isEmpty(widthString) && !TextUtils.isEmpty(heightString)) {
                    audioAdRequest?.configure(
                            adContainer2,
                            widthString?.toInt()!!,
                            heightString?.toInt()!!,
                            placeholderDrawable,
                            adDrawable)
                }
                adSpot?.let { spot -> audioAdRequest?.setAdSpot(spot) }
                audioAdRequest?.show()
            }
        } catch (ex: Exception) {
            // Any failure while building or showing the ad drops the request, reports FAILED and
            // logs a high-severity rendition error.
            Logger.warn("Error while showing audio ad.error= " + ex.message)
            audioAdRequest = null
            adController?.setAdEventListener(AdState.FAILED)
            adController?.logError(AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR).apply {
                message = "Instream Audio Ad rendition Error"
            }, false, Severity.HIGH, getCompanionUrl(), "prepareAudioAd", "JioAdViewController")
        }
    }

    private fun downloadNextVideo() {
        // Each call creates its own single-thread executor, so the download runs off the caller's
        // thread.
        val executor = Executors.newSingleThreadExecutor()
        val runnable = Runnable {
            Logger.debug("Inside downloadNextVideo")
            if (vastModel != null) {
                val vastModel2 = vastModel as VastModel?
                val mediaFilesV2 = vastModel2?.getMediaFiles(context, adSpot, isPriorityStreaming())
                // The index is advanced before the row is read. For example, with 3 media files
                // and downloadIndex 0, file 1 is fetched. At index 2 nothing happens.
                if (vastModel2 != null && mediaFilesV2 != null && (downloadIndex + 1) < mediaFilesV2.size) {
                    downloadIndex = downloadIndex + 1
                    // Each media row holds the URL at 0, the MIME type at 1, the ad id at 2, the
                    // default-key suffix at 7 and the explicit cache key at 8.
                    val videoUrl = mediaFilesV2[downloadIndex][0]!!.toString()
                    val mimeType = mediaFilesV2[downloadIndex][1]!!.toString()
                    val adId = mediaFilesV2[downloadIndex][2]!!.toString()
                    val defaultKey = adId + "_" + mediaFilesV2[downloadIndex][7]!!
                    val key = mediaFilesV2[downloadIndex][8]!!.toString()
                    Logger.debug(adSpot?.adSpotId.toString() + ": downloading videoUrl: " + videoUrl)
                    Logger.debug(adSpot?.adSpotId.toString() + ": adId " + adId)

                    val fileName: String
                    // An explicit key wins. Otherwise the name is "<adId>_<column 7>".
                    if (!TextUtils.isEmpty(key)) {
                        fileName = key
                    } else if (TextUtils.isEmpty(defaultKey)) {
                        fileName = ""
                    } else {
                        fileName = defaultKey
                    }

                    var isVideoCached = false
                    // Streaming entries skip the cache lookup and are never cached.
                    if (vastModel2.getMediaTypeAt(downloadIndex) != "streaming") {
                        isVideoCached = isVideoCached(videoUrl, adId, fileName)
                        Logger.debug("isVideoCached already from downloadNextVideo= $isVideoCached")
                    }
                    val hasStorage = AdUtils.hasDiskSpaceAvailable(context, AdMediaType.VIDEO)
                    // The video is cached only for VIDEO or ALL ad types with free disk space and
                    // no valid cached copy. Every other case goes to handleCacheFailure().
                    if (((adController?.adType == AdMediaType.VIDEO) || adController?.adType == AdMediaType.ALL) && hasStorage && !isVideoCached && mimeType != "streaming") {
                        cacheVideo(videoUrl, adId, fileName)
                    } else {
                        handleCacheFailure()
                    }
                }
            }
        }


        executor?.submit(runnable)

    }


    private fun isVideoCached(videoId: String?, adId: String, key: String?): Boolean {
        var keyToBeUsed: String?
        var isVideoCached = false
        try {
            val context = context
            if (videoId != null && !TextUtils.isEmpty(videoId) && context != null) {
                keyToBeUsed = key
                // Without a key, the URL minus its query string is used, so "v.mp4?t=1" becomes
                // "v.mp4". A URL with no "?" yields an empty key.
                if (TextUtils.isEmpty(keyToBeUsed)) {
                    keyToBeUsed = if (videoId.contains("?")) videoId.substring(0, videoId.indexOf("?")) else ""
                }
                Logger.debug("Checking if video is already available in local memory.Key: $keyToBeUsed")
                val value = OfflineCachePrefs[context, Context.MODE_PRIVATE, "video_cache_pref", keyToBeUsed, ""] as String
                if (!TextUtils.isEmpty(value)) {
                    val alreadySavedKey = JSONObject(value)
                    // optLong returns 0 when expiryTime is absent, so such an entry counts as
                    // expired.
                    val expiryTime = alreadySavedKey.optLong("expiryTime")
                    val localFilePath = alreadySavedKey.optString("cachePath")
                    val pubTime = System.currentTimeMillis()
                    val localFile = File(localFilePath)
                    // An expired entry loses both its file and its preference record.
                    if (pubTime >= expiryTime) { // Already expired.. delete this file
                        if (localFile.exists()) {
                            localFile.delete()
                        }
                        OfflineCachePrefs.remove(context, "video_cache_pref", keyToBeUsed)
                        Logger.debug("Local stored video has been expired. Deleting from local directory")
                    } else {
                        // A hit needs both the file on disk and a params map. The ad id is then
                        // mapped to the local path.
                        if (localFile.exists() && adParamsMap != null) {
                            Logger.debug("Video is already cached. It will be shown from local directory")
                            adParamsMap?.put(adId, localFilePath)
                            isVideoCached = true
                        }
                    }
                } else {
                    Logger.debug("Video is not cached")
                }
            }
        } catch (ex: Exception) {
            // Any error, such as unparsable stored JSON, reports the video as not cached.
            Logger.warn("Exception while checking video cached status-->" + AdUtils.getStackTraceString(ex))
        }
        return isVideoCached
    }
}
