/*
 * Full-screen VAST video player. The player, ad view, interstitial, VAST controller and asset
 * store all come from AdSessionRegistry, where earlier setup left them. onCreate attaches the
 * player view, wires the progress listener, mute and skip controls, starts playback, and fires
 * render, impression and start. The completed, closeable and closed flags decide what skip, back,
 * pause, resume and close do. trackedEvents is shared with the VAST controller on every tracker
 * call, so each event is reported once per showing.
 */
package com.galsavik.jioads.interstitial

import ad.view.AdSessionRegistry
import ad.view.VastAdController
import ads.player.AdRequest
import ads.player.Logger
import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.adcallback.ProgressListener
import app.video.VideoPlayer
import com.galsavik.jioads.adinterfaces.AdInterfaceHost

/**
 * Shows a VAST video interstitial full screen. InterstitialAdView has already handed the
 * prepared player (VideoPlayerView or NetworkManager) to AdSessionRegistry; this activity puts
 * it on screen, plays it, offers skip once close_delay seconds have passed (never before the end
 * when close_delay is negative), and on close tells the app whether the video was completed and
 * whether a rewarded ad earned its reward. It fires the ad's impression, start, quartile and complete
 * trackers as the video plays; a tap on the video opens its click-through and fires its click trackers.
 */
class JioVastInterstitialActivity : Activity() {
    private var adSpot: AdInterfaceHost? = null
    private var interstitial: InterstitialAdView? = null
    private var player: VideoPlayer? = null
    private var skipView: TextView? = null
    private var muteView: ImageView? = null
    private var progressView: TextView? = null
    private var skipTimer: CountDownTimer? = null
    /**
     * Set only by showSkip; it gates both the skip tap and back press.
     */
    private var closeable = false
    private var completed = false
    private var rewarded = false
    /**
     * Mirrors the icon shown, so the next mute tap knows which volume to set.
     */
    private var muted = false
    private var closed = false
    private var vast: VastAdController? = null
    private var adId: String? = null
    private var ccb: String? = null
    /**
     * Lives for one showing; the controller uses it to skip events already fired.
     */
    private val trackedEvents = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the screen awake while the video plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        active = true
        val extras = intent.extras ?: Bundle()
        val adSpotId = extras.getString("adSpotId")
        Logger.debug("$adSpotId: JioVastInterstitialActivity onCreate")
        requestedOrientation = requestedOrientationOf(extras.get("screen_orientation"))
        // A rewarded ad is one whose intent carries the reward amount.
        rewarded = extras.containsKey("rewardAmount")

        // Any orientation other than landscape, undefined included, selects the portrait layout.
        val portrait = resources.configuration.orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // A missing id gives -1, which isLayout rejects, so the built-in layout is used.
        val publisherLayout = extras.getInt(if (portrait) "vastPortraitLayoutId" else "vastLandscapeLayoutId", -1)
        setContentView(if (isLayout(publisherLayout)) publisherLayout else resourceId("jio_vast_interstitial_layout", "layout"))
        val container = findViewById<ViewGroup>(resourceId("jio_vast_video_container", "id"))
        skipView = findViewById(resourceId("jio_vast_skip", "id"))
        muteView = findViewById(resourceId("jio_vast_mute", "id"))
        progressView = findViewById(resourceId("jio_vast_progress", "id"))

        val registry = AdSessionRegistry.getInstance()
        adSpot = registry?.adInterfaceListener
        interstitial = registry?.interstitialListener
        vast = registry?.listener
        // The first ad of the VAST response supplies the id for every tracker and the click URL.
        adId = vast?.getAdId(0)
        ccb = extras.getString("ccbString")
        interstitial?.setVastActivityContext(this)
        val networkManager: VideoPlayer? = registry?.networkManager
        // The network manager is preferred; the event tracker is the fallback player.
        player = networkManager ?: registry?.eventTracker
        // The player must itself be a View to be placed on screen; otherwise the ad closes at
        // once.
        val playerView = player as? View
        if (container == null || playerView == null) {
            Logger.warn("$adSpotId: no prepared player for the video interstitial")
            closeAd()
            return
        }
        (playerView.parent as? ViewGroup)?.removeView(playerView)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        container.addView(playerView, 0, params)
        val adController = registry?.assetStore
        // A tap works only when both the ad view and the asset store are present; otherwise it
        // does nothing.
        container.setOnClickListener { adSpot?.let { spot -> adController?.let { onVideoClick(spot, it) } } }
        player?.setFullScreen(true)
        interstitial?.setVideoListener(object : ProgressListener {
            override fun onStart() = runOnUiThread { onMediaEnd() }
            override fun onEnd() = runOnUiThread { closeAd() }
            // Listener callbacks are posted to the UI thread because they update views.
            override fun onProgress(duration: Long, position: Long) = runOnUiThread {
                // For example, duration 30000 and position 12500 give 17500 ms, shown as "17s";
                // integer division truncates. The clamp keeps a position past the end at "0s".
                if (duration > 0) progressView?.text = "${(duration - position).coerceAtLeast(0) / 1000}s"
                vast?.fireQuartileEvents(adId, duration, position, ccb, trackedEvents)
            }
            override fun onMuteChanged(mute: Boolean) = runOnUiThread { showMute(mute) }
        })
        // Volume 0 mutes and 1 restores; the icon and flag are then flipped through showMute.
        muteView?.setOnClickListener {
            player?.setVolume(if (muted) 1f else 0f)
            showMute(!muted)
        }
        showMute(false)
        skipView?.setOnClickListener { if (closeable) closeAd() }
        // A missing close_delay defaults to 0, so skip is offered at once.
        startSkipCountdown(extras.getInt("close_delay", 0))
        // The listener is set before playback starts, so the first progress callbacks reach it.
        player?.start()
        adSpot?.onAdRendered()
        // Fired at render time; the shared set keeps each from repeating.
        track("impression")
        track("start")
    }

    /** Fires the ad's trackers of a VAST event, once each. */
    private fun track(event: String) {
        vast?.fireTrackingEventOnce(adId, event, ccb, trackedEvents)
    }

    /** A click on the video opens its click-through; once the page is open, the click trackers fire. */
    private fun onVideoClick(spot: AdInterfaceHost, adController: app.adcallback.AdController) {
        // Without an ad id there is no click URL to open, so the tap is ignored.
        val id = adId ?: return
        // Click trackers fire only from the request's completion callback, not when the tap
        // happens.
        AdRequest(this, spot, adController, null, vast?.getVastClickUrl(id), null, ccb, null, 1, false,
            object : AdRequest.AdRequestCallback {
                override fun onRequestComplete() {
                    vast?.fireClickTrackers(id, ccb)
                }
            }, null).execute()
    }

    private fun resourceId(name: String, type: String) = resources.getIdentifier(name, type, packageName)

    /**
     * getResourceTypeName throws for an unknown id, which is treated as "not a layout", so a bad
     * publisher id falls back to the built-in layout.
     */
    private fun isLayout(id: Int) =
        id > 0 && try { resources.getResourceTypeName(id) == "layout" } catch (e: Exception) { false }

    /**
     * 0 offers skip at once, a positive delay counts down first ("Skip in 3s"), and a negative one
     * offers no skip: the close control appears when the media ends.
     */
    private fun startSkipCountdown(delaySeconds: Int) {
        when {
            delaySeconds == 0 -> showSkip(getString(resourceId("jio_skip_ad", "string")))
            delaySeconds > 0 -> {
                skipView?.visibility = View.VISIBLE
                // The control is shown but disabled until the countdown ends; closeable is still
                // false.
                skipView?.isEnabled = false
                skipTimer = object : CountDownTimer(delaySeconds * 1000L, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Rounded up as in the native interstitial: 4999 ms left reads 5.
                        skipView?.text = getString(resourceId("jio_skip_in", "string"), (millisUntilFinished + 999) / 1000)
                    }

                    override fun onFinish() {
                        showSkip(getString(resourceId("jio_skip_ad", "string")))
                    }
                }.start()
            }
            else -> skipView?.visibility = View.GONE
        }
    }

    private fun showSkip(text: String) {
        // Set before the view changes so the skip tap and back both close from now on.
        closeable = true
        skipView?.apply {
            this.text = text
            isEnabled = true
            visibility = View.VISIBLE
            bringToFront()
        }
    }

    private fun showMute(mute: Boolean) {
        muted = mute
        muteView?.setImageResource(resourceId(if (mute) "jio_mute" else "jio_unmute", "drawable"))
    }

    private fun onMediaEnd() {
        // Runs at most once; the timer is cancelled so a pending tick cannot overwrite the close
        // label below.
        if (completed) return
        completed = true
        skipTimer?.cancel()
        adSpot?.onAdMediaEnd()
        track("complete")
        // After the media ends the control reads as close and is enabled, even when close_delay
        // was negative.
        showSkip(getString(resourceId("jio_close_ad", "string")))
    }

    /**
     * Closes once: stops the player, tells the app (completed, rewarded only when completed),
     * releases the interstitial's player and the session, and finishes.
     */
    fun closeAd() {
        if (closed) return
        closed = true
        Logger.debug("JioVastInterstitialActivity closeAd")
        skipTimer?.cancel()
        // A failing pause is only logged, so the app is still told and the activity still
        // finishes.
        try {
            player?.pause()
        } catch (e: Exception) {
            Logger.warn("Error while pausing the interstitial player: $e")
        }
        // A rewarded ad skipped halfway reports (false, false); one watched to the end reports
        // (true, true).
        adSpot?.onAdClosed(completed, rewarded && completed)
        interstitial?.cleanUp()
        AdSessionRegistry.Companion.reset()
        active = false
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (closeable) closeAd()
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume act only while the video is unfinished, so a finished ad's player is
        // left alone.
        if (!closed && !completed) player?.pause()
    }

    override fun onResume() {
        super.onResume()
        if (!closed && !completed) player?.start()
    }

    override fun onDestroy() {
        skipTimer?.cancel()
        // A system destroy without a close still reports the close and releases the session.
        if (!closed) closeAd()
        active = false
        super.onDestroy()
    }

    companion object {
        private var active = false

        @JvmStatic
        fun isActive(): Boolean = active
    }
}
