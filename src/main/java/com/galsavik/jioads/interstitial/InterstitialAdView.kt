/*
 * Shows one interstitial ad full screen and manages the player, timer and references behind it.
 * The caller builds it with an ad controller and listener, then calls setAdSpot. For VIDEO types,
 * and for NATIVE types whose controller is already ready, setAdSpot builds a player, caches the
 * first video URL and starts a media timeout timer. showAd launches the HTML or native activity,
 * and onVideoPrepared launches the VAST video activity. Each launch first stores the shared
 * objects in the AdSessionRegistry singleton so the activity can pick them up. The activities hand
 * their contexts back through the two setters so forceCloseAd can close them, and cleanUp releases
 * everything.
 */
package com.galsavik.jioads.interstitial

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.os.CountDownTimer
import android.text.TextUtils
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import ad.view.AdSessionRegistry
import ad.view.AdViewController
import ad.view.VastAdController
import ad.view.VastErrorLogger
import ads.player.Logger
import ads.player.PlayerConfig
import app.adcallback.AdController
import app.adcallback.ProgressListener
import app.adcallback.VideoListener
import app.video.NetworkManager
import app.video.VideoPlayer
import app.video.VideoPlayerView
import java.io.Serializable

/**
 * Its players, timer and activity contexts stay alive until cleanUp, cancelVideoPreparing or a
 * non-closeable pause clears them.
 */
class InterstitialAdView {

    fun setInterstitialActivityContext(interstitialActivityContext: Context) {
        // This context is kept only so forceCloseAd can cast it back to JioInterstitalAdActivity
        // and close it.
        Logger.debug("$adSpotId: setting aliveInterstitialActivityContext")
        this.interstitialActivityContext = interstitialActivityContext
    }

    fun setAdSpot(adSpot: AdInterfaceHost?) {
        // The host must be set before the player is built, because startTimeoutTimer reads its
        // media timeout and setPlaying compares against it.
        this.adSpot = adSpot
        when (interstitialType) {
            InterstitialType.VIDEO -> {
                setUpVideoPlayer()
            }

            InterstitialType.NATIVE -> {
                // A native ad gets a player only when its controller already reports ready, and
                // showNativeAd later hands that player to the registry on the same condition.
                if (adViewController?.isReadyToShow() == true) {
                    setUpVideoPlayer()
                }
            }

            else -> {

            }
        }
    }

    /** The in-stream play/pause of the host whose video this interstitial plays. */
    fun setPlaying(spot: AdInterfaceHost, play: Boolean) {
        // The check is by identity, so only the exact host given to setAdSpot can drive playback,
        // and after cleanUp clears adSpot every call is ignored.
        if (spot === adSpot) if (play) videoView?.start() else videoView?.pause()
    }

    fun setVideoListener(listener: ProgressListener) {
        this.videoListener = listener
    }

    fun setInterstitialType(interstitialType: InterstitialType) {
        // This must run before setAdSpot, showAd or onVideoPrepared, since all three branch on the
        // type.
        this.interstitialType = interstitialType
    }

    private val context: Context
    private var adSpotId: String? = null
    private var interstitialType: InterstitialType? = null
    private var adViewController: AdViewController? = null
    private var adData: Any? = null
    private var adSpot: AdInterfaceHost? = null
    private var adListener: AdController? = null
    private var videoAd: VastAdController? = null
    /**
     * Each element is an untyped array; the list is passed whole to the video activity as a
     * Serializable extra.
     */
    private var videoUrlList: List<Array<Any>>? = null
    private var videoView : VideoPlayer? = null
    private var exoPlayerView: NetworkManager? = null
    private var mediaPlayerView: VideoPlayerView? = null
    /**
     * This is true when the listener's isCompanion() returned true at setup, and it picks which
     * player object is created and registered.
     */
    private var useExoPlayer: Boolean = false
    private var videoListener: ProgressListener? = null
    /**
     * The onBuffer callback sets this to true, which stops the timeout handler from reporting a
     * timeout.
     */
    private var videoCompleted: Boolean = false
    private var timeoutTimer: CountDownTimer? = null
    /**
     * Both layout ids stay at -1 until onVideoPrepared copies in the values from the caller.
     */
    private var vastPortraitLayoutId = -1
    private var vastLandscapeLayoutId = -1
    private val ccbString: String
    /**
     * This keeps its default of 0 when the shorter constructor is used, but it is sent to the
     * activity only if the controller reports a rewarded value.
     */
    private var rewardAmount : Long? = 0
    private var interstitialActivityContext: Context? = null
    private var vastActivityContext: Context? = null

    enum class InterstitialType {
        NATIVE, STATIC, VIDEO, COMPANION, AUDIO
    }

    /**
     * This constructor is for ads without VAST video, so videoAd stays null and every
     * videoAd?.reportError call in this class does nothing.
     */
    constructor(
        context: Context,
        adSpotId: String?,
        interstitialType: InterstitialType?,
        adViewController: AdViewController,
        adListener: AdController?,
        ccbString: String
    ) {
        this.context = context
        this.adSpotId = adSpotId
        this.interstitialType = interstitialType
        this.adViewController = adViewController
        this.adListener = adListener
        this.ccbString = ccbString
    }

    constructor(
        context: Context,
        adSpotId: String?,
        interstitialType: InterstitialType?,
        adViewController: AdViewController,
        adListener: AdController?,
        videoAd: VastAdController?,
        videoUrlList: List<Array<Any>>?,
        rewardAmount: Long?,
        ccbString: String
    ) {
        this.context = context
        this.adSpotId = adSpotId
        this.interstitialType = interstitialType
        this.adViewController = adViewController
        this.adListener = adListener
        this.videoAd = videoAd
        this.videoUrlList = videoUrlList
        this.rewardAmount = rewardAmount
        this.ccbString = ccbString
    }

    /**
     * The timeout handler calls this: it reports ERROR_TIMEOUT to the VAST controller when there
     * is one and then releases everything. Any exception is swallowed so the timer callback cannot
     * crash.
     */
    private fun cancelVideoPreparing() {
        Logger.debug("$adSpotId: JioInterstitialAdView cancelVideoPreparing")
        try {
            videoAd?.let {
                val error: AdError = AdError.create(AdError.AdErrorType.ERROR_TIMEOUT)
                error.setMessage("Video Ad Timeout Error")
                it.reportError(error)
            }
            cleanUp()
        } catch (e: java.lang.Exception) {

        }
    }

    fun cleanUp() {
        Logger.debug("$adSpotId: JioInterstitialAdView cleanUp")
        try {
            // Both activity contexts are cleared first, so a later forceCloseAd cannot reach a
            // closing activity.
            vastActivityContext = null
            interstitialActivityContext = null
            if(timeoutTimer != null) {
                timeoutTimer?.cancel()
                timeoutTimer = null
            }
            // Each player is prepared and then reset before its reference is dropped. The same
            // steps repeat for videoView and for the concrete player it points to, so the shared
            // instance goes through them twice.
            videoView?.also {
                it.prepare()
                it.reset()
            }
            videoAd = null
            videoView = null
            exoPlayerView?.also {
                it.prepare()
                it.reset()
            }
            exoPlayerView = null
            mediaPlayerView?.also {
                it.prepare()
                it.reset()
            }
            mediaPlayerView = null
            adViewController = null
            // The key listener is removed before the host reference is dropped, so the host no
            // longer routes keys into this ad.
            adSpot?.let {
                it.setOnKeyListener(null)
                adSpot = null
            }
            videoUrlList = null
            adListener = null
            videoListener = null
        } catch (e: Exception) {
            // Any failure part way through is only logged, and the references after the failing
            // step are left set.
            Logger.warn("Exception while doing cleanUp.Error: ${e.stackTrace}")
        }
    }

    private fun showNativeAd() {
        try {
            // The registry is filled before the activity starts, so the values are already set
            // when it launches.
            // Each full-screen showing opens the session registry that the activity resets on close.
            AdSessionRegistry.Companion.obtainInstance()
            val registry = AdSessionRegistry.getInstance()
            registry?.apply {
                setConfig(adViewController)
                setAdInterfaceListener(adSpot)
                setAssetStore(adListener)
                setInterstitialListener(this@InterstitialAdView)
            }
            val intent = Intent(context, JioInterstitalAdActivity::class.java)
            intent.putExtra("adType", "native")
            intent.putExtra("adSpotId", adSpotId)
            intent.putExtra("ccbString", ccbString)
            // The native and HTML paths send orientation as the response header value, while
            // showVideoAd sends the int header under the same key.
            intent.putExtra("screen_orientation", adViewController?.getResponseHeader(
                PlayerConfig.AdRequestParam.Jio_AD_ORIENTATION
            ))
            intent.putExtra("close_delay", adViewController?.getIntHeader(
                PlayerConfig.AdRequestParam.Jio_SKIP_DURATION
            ))
            // NEW_TASK is needed because context may not be an Activity, and REORDER_TO_FRONT
            // brings an existing instance forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)

            val controller = adViewController
            // If the controller is not yet ready, the listener is told the ad is prepared; if it
            // is ready, the player built in setAdSpot goes into the registry. With a null
            // controller, neither branch runs.
            if (adListener != null && controller != null && !controller.isReadyToShow()) {
                adListener?.notifyAdPrepared()
            } else if (adViewController?.isReadyToShow() == true) {
                if (useExoPlayer)
                    registry?.setNetworkManager(exoPlayerView)
                else
                    registry?.setEventTracker(mediaPlayerView)
            }
            // Passing 0 for both animations removes the launch transition. A MutableContextWrapper
            // is unwrapped first, because only an Activity can override its transition.
            if (context is MutableContextWrapper) {
                val currentContext = context.baseContext
                if (currentContext is android.app.Activity) {
                    currentContext.overridePendingTransition(0, 0)
                }
            } else if (context is android.app.Activity) {
                context.overridePendingTransition(0, 0)
            }
        } catch (e: java.lang.Exception) {
            // Any exception during launch is reported as a rendition error to the VAST controller;
            // for ads without video the report is a no-op.
            val error: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
            error.setMessage("Interstitial native Ad Error")
            videoAd?.reportError(error)
        }
    }

    private fun showVideoAd() {
        try {
            Logger.debug("Inside initVideoView")
            // A null or empty URL list skips the launch entirely and is reported as a player
            // preparation failure instead.
            if (!videoUrlList.isNullOrEmpty()) {
                AdSessionRegistry.Companion.obtainInstance()
                AdSessionRegistry.getInstance()?.apply {
                    setAssetStore(adListener)
                    setAdInterfaceListener(adSpot)
                    setInterstitialListener(this@InterstitialAdView)
                    // The same condition as in setUpVideoPlayer picks which of the two players the
                    // activity receives; the other field is null.
                    if (useExoPlayer)
                        setNetworkManager(exoPlayerView)
                    else
                        setEventTracker(mediaPlayerView)
                }

                val intent = Intent(context, JioVastInterstitialActivity::class.java)
                // Only the first URL from the VAST controller is sent on its own; the whole list
                // travels separately in videoUrlList.
                intent.putExtra("video_url", videoAd?.getVideoUrl(0))
                intent.putExtra("adSpotId", adSpot?.getAdSpotId())
                intent.putExtra("close_delay", adViewController?.getIntHeader(
                    PlayerConfig.AdRequestParam.Jio_SKIP_DURATION
                ))
                intent.putExtra("videoUrlList", videoUrlList as Serializable?)
                intent.putExtra("vastPortraitLayoutId", vastPortraitLayoutId)
                intent.putExtra("vastLandscapeLayoutId", vastLandscapeLayoutId)
                // The current orientation goes along so the activity can restore it after the ad
                // forces its own.
                intent.putExtra(
                    "prevOrientation",
                    context.resources.configuration.orientation
                )
                intent.putExtra(
                    "screen_orientation",
                    adViewController?.getIntHeader(
                        PlayerConfig.AdRequestParam.Jio_AD_ORIENTATION
                    )
                )
                // The reward amount is added only when the controller reports a rewarded value;
                // otherwise the extra is absent.
                if (adViewController?.getRewardedValue() != null) {
                    intent.putExtra("rewardAmount", rewardAmount)
                }
                intent.putExtra("ccbString", ccbString)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                context.startActivity(intent)
                Logger.debug("$adSpotId startActivity fired")
                if (context is MutableContextWrapper) {
                    val currentContext = (context as MutableContextWrapper).baseContext
                    if (currentContext is android.app.Activity) {
                        (currentContext as android.app.Activity).overridePendingTransition(
                            0,
                            0
                        )
                    }
                } else if (context is android.app.Activity) {
                    (context as android.app.Activity).overridePendingTransition(0, 0)
                }
            }
            else {
                Logger.warn("$adSpotId: Video list empty")
                val error = AdError.create(AdError.AdErrorType.ERROR_PLAYER_PREPARATION_FAILED)
                error.setMessage("Player preparation failed")
                videoAd?.reportError(error)
            }
        } catch (e: java.lang.Exception) {
            val error: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
            error.setMessage("Interstitial Video Ad Error")
            videoAd?.reportError(error)
        }
    }

    /**
     * The HTML activity needs no player, only the registry entries and the markup passed as a
     * string extra.
     */
    private fun showHtmlAd() {
        try {
            Logger.debug("Inside initWebview")
            AdSessionRegistry.Companion.obtainInstance()
            AdSessionRegistry.getInstance()?.apply {
                setConfig(adViewController)
                setAdInterfaceListener(adSpot)
                setAssetStore(adListener)
                setInterstitialListener(this@InterstitialAdView)
            }
            val intent = Intent(context, JioInterstitalAdActivity::class.java)
            intent.putExtra("adType", "html")
            // The string template turns a null adData into the text "null" instead of leaving the
            // extra empty.
            intent.putExtra("adData", "$adData")
            // A COMPANION type is shown as an end card, while STATIC gets false.
            intent.putExtra("isEndCard", interstitialType == InterstitialType.COMPANION)
            intent.putExtra("ccbString", ccbString)
            intent.putExtra("close_delay", adViewController?.getIntHeader(
                PlayerConfig.AdRequestParam.Jio_SKIP_DURATION
            ))
            intent.putExtra("screen_orientation", adViewController?.getResponseHeader(
                PlayerConfig.AdRequestParam.Jio_AD_ORIENTATION))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
            Logger.debug("$adSpotId startActivity fired")
            if (context is MutableContextWrapper) {
                val currentContext = context.baseContext
                if (currentContext is android.app.Activity) {
                    currentContext.overridePendingTransition(0, 0)
                }
            } else if (context is android.app.Activity) {
                context.overridePendingTransition(0, 0)
            }
        } catch (e: java.lang.Exception) {
            val error: AdError = AdError.create(AdError.AdErrorType.ERROR_RENDITION_ERROR)
            error.setMessage("Interstitial HTML Ad Error")
            videoAd?.reportError(error)
        }
    }

    private fun setUpVideoPlayer() {
        // The flag is reset each time so a second setup does not keep an earlier choice. With no
        // listener it stays false and the VideoPlayerView player is used.
        useExoPlayer = false
        if (adListener != null) {
            useExoPlayer = adListener?.isCompanion() ?: false
        }

        if (useExoPlayer) {
            exoPlayerView = NetworkManager(context)
            videoView = exoPlayerView
        } else {
            mediaPlayerView = VideoPlayerView(context)
            videoView = mediaPlayerView
        }

        // Only play, pause, buffer, time update and volume callbacks do anything. Complete, error,
        // resume and skip are empty here.
        videoView?.setJioVastViewListener(object : VideoListener {
            override val adState: AdInterfaceHost.AdInterfaceCallback
                get() = AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL

            override fun onComplete() {
            }

            override fun onError(isError: Boolean, videoUrl: String) {
            }

            override fun onPlay() {
                videoListener?.onStart()
            }

            override fun onPause() {
                // A pause first reports end to the progress listener. If the ad listener says the
                // ad is not closeable, the pause is treated as a failure: the timer is stopped, a
                // preparation error is reported and everything is released.
                videoListener?.onEnd()
                adListener?.let {
                    if(!it.isCloseable()) {
                        if (timeoutTimer != null) {
                            timeoutTimer?.cancel()
                            timeoutTimer = null
                        }
                        videoAd?.let {
                            Logger.debug("prepareVideo error")
                            val error: AdError =
                                AdError.create(AdError.AdErrorType.ERROR_PLAYER_PREPARATION_FAILED)
                            error.setMessage("Player preparation failed")
                            videoAd?.reportError(error)
                        }
                        cleanUp()
                    }
                }
            }

            override fun onResume() {
            }

            override fun onTimeUpdate(currentDuration: Long, totalDuration: Long) {
                videoListener?.onProgress(currentDuration,totalDuration)
            }

            override fun onSkip() {

            }

            override fun onBuffer() {
                // The flag must be set before the manual onFinish call below, so that call finds
                // videoCompleted true and skips timeout reporting; cancel then stops the real
                // countdown.
                videoCompleted = true

                if (timeoutTimer != null) {
                    timeoutTimer?.onFinish()
                    timeoutTimer?.cancel()
                    timeoutTimer = null
                }
                // The listener is released once buffering is reported, after the timer is gone.
                adListener?.release()
            }

            override fun onVolumeChanged(mute: Boolean) {
                videoListener?.onMuteChanged(mute)
            }

        })

        val videoUrl = videoAd?.getVideoUrl(0)
        Logger.debug("$adSpotId: JioInterstitialAdView caching with $videoUrl")
        // A null or empty URL skips caching, but the timeout timer below still starts. The trim
        // drops leading and trailing characters at or below space, such as whitespace and control
        // characters.
        if (!TextUtils.isEmpty(videoUrl)) {
            videoView?.setVideoURI(videoUrl!!.trim { it <= ' ' })
        }

        startTimeoutTimer()
    }

    private fun startTimeoutTimer() {
        // No timer is created without a host or a media timeout, so a stalled preparation is never
        // timed out in that case.
        if (adSpot != null && adSpot?.getMediaTimeout() != null) {
            Logger.info("Ad timeout in seconds : ${adSpot?.getMediaTimeout()}")
                // The timeout is in seconds: 15 becomes 15 * 1000 = 15000 ms, with onTick firing
                // every 1000 ms, so about fifteen progress logs appear before onFinish.
                adSpot?.getMediaTimeout()?.toInt()?.times(1000)?.toLong()
                    ?.let {
                        timeoutTimer = object :
                            CountDownTimer(it, 1000) {
                            override fun onFinish() {
                                // The handler acts only if onBuffer has not already marked the
                                // video as complete.
                                if (!videoCompleted) {
                                    Logger.debug("$adSpotId: JioInterstitialAdView Video Timed out")
                                    //[Errortracking]
                                    videoAd?.getErrorUrl(0)?.let { url ->
                                        VastErrorLogger(context, adListener?.isLooping())
                                            .fireMediaTimeoutError(
                                                url, adSpotId,
                                                adListener?.getCreativeId(),
                                                adListener?.getVastXml(),
                                                adSpot?.getMetaData(),
                                                adSpot?.getPackageName(),
                                                adListener?.getMacro(null),
                                                adSpot
                                            )
                                    }
                                    // This runs after the error URL is fired, whether or not there
                                    // was an error URL, so the timeout is always reported and
                                    // cleaned up.
                                    cancelVideoPreparing()
                                }
                            }

                            // Ticks only log which player is still preparing; they do not change
                            // any state.
                            override fun onTick(millisUntilFinished: Long) {
                                if (useExoPlayer) {
                                    Logger.debug("$adSpotId: JioInterstitialAdView ExoPlayer is getting prepared...")
                                } else {
                                    Logger.debug("JioInterstitialAdView MediaPlayer is getting prepared...")
                                }
                            }
                        }.start()
                    }
        }
    }


    fun showAd(adData: Any?) {
        this.adData = adData
        // isActive() != false treats both true and null as active, so any open or unknown
        // interstitial activity is closed before a new one opens.
        if (JioInterstitalAdActivity.isActive() != false || JioVastInterstitialActivity.isActive()
            != false
        ) forceCloseAd()

        // VIDEO, AUDIO and a null type do nothing here; video is launched only through
        // onVideoPrepared once its player is ready.
        when (interstitialType) {
            InterstitialType.STATIC, InterstitialType.COMPANION -> {
                showHtmlAd()
            }

            InterstitialType.NATIVE -> {
                showNativeAd()
            }

            else -> {

            }
        }
    }

    /**
     * The player's owner calls this when preparation is done. It closes any open interstitial and,
     * for VIDEO only, stores the layout ids that showVideoAd sends to the activity.
     */
    fun onVideoPrepared(portraitLayoutId: Int, landscapeLayoutId: Int) {
        if (JioInterstitalAdActivity.isActive() != false || JioVastInterstitialActivity.isActive()
            != false
        ) forceCloseAd()

        when (interstitialType) {
            InterstitialType.VIDEO -> {
                vastPortraitLayoutId = portraitLayoutId
                vastLandscapeLayoutId = landscapeLayoutId
                showVideoAd()
            }

            else -> {

            }
        }
    }

    /**
     * The VAST activity registers itself here so forceCloseAd can close it later.
     */
    fun setVastActivityContext(vastActivityContext: Context) {
        Logger.debug("$adSpotId: setting aliveVastActivityContext")
        this.vastActivityContext = vastActivityContext
    }

    /**
     * Each activity is closed only if it reports active (or null) and has registered its context.
     * The stored context is cast to that activity class, and the reference is cleared after
     * closeAd so a repeat call does nothing.
     */
    fun forceCloseAd() {
        Logger.debug("${adSpot?.getAdSpotId().toString()} : inside forceCloseAd()")
        if (JioInterstitalAdActivity.isActive() != false) {
            interstitialActivityContext?.let {
                (it as JioInterstitalAdActivity).closeAd()
                interstitialActivityContext = null
            }
        }

        if (JioVastInterstitialActivity.isActive()
            != false
        ) {
            vastActivityContext?.let {
                (it as JioVastInterstitialActivity).closeAd()
                vastActivityContext = null
            }
        }
    }
}
