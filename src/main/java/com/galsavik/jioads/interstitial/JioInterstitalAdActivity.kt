/*
 * Full-screen host for HTML and native interstitials. It takes the ad view and the
 * InterstitialAdView from AdSessionRegistry and puts the ad into the layout's container. The HTML
 * and native paths share one close gate, backPressEnabled, which blocks both back press and the
 * close tap while a countdown runs. Every way out (close tap, back, failed HTML, destroy) goes
 * through closeAd. closeAd runs only once: it tells the app, cleans up the interstitial, resets
 * the registry and finishes.
 */
package com.galsavik.jioads.interstitial

import ad.view.AdSessionRegistry
import ads.player.Logger
import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.galsavik.jioads.adinterfaces.AdInterfaceHost

/**
 * Shows an HTML ("html": HtmlInterstitialCard with the ad's markup in a JioWebViewController) or
 * native ("native": the ad view the controller rendered) interstitial full screen. The HTML card
 * runs its own close countdown and blocks back press meanwhile; the native ad gets a close
 * control after close_delay seconds. Closing tells the app that the ad was closed.
 */
class JioInterstitalAdActivity : Activity() {
    /**
     * The native ad view; it is also the target of onAdRendered and onAdClosed on either path.
     */
    private var adSpot: AdInterfaceHost? = null
    private var interstitial: InterstitialAdView? = null
    private var htmlCard: HtmlInterstitialCard? = null
    private var container: ViewGroup? = null
    private var progressBar: View? = null
    private var closeTimer: CountDownTimer? = null
    /**
     * Starts true, so back closes at once unless a countdown has turned it off.
     */
    private var backPressEnabled = true
    /**
     * Set by the first closeAd so that later calls do nothing.
     */
    private var closed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Static flag read through isActive while the activity is up; cleared on close and
        // destroy.
        active = true
        val extras = intent.extras ?: Bundle()
        requestedOrientation = requestedOrientationOf(extras.get("screen_orientation"))
        // Layouts, ids and strings are looked up by name in the host app's package, so those
        // resources must exist there.
        setContentView(resourceId("jio_interstitial_layout", "layout"))
        container = findViewById(resourceId("jio_interstitial_container", "id"))
        progressBar = findViewById(resourceId("jio_interstitial_progress", "id"))

        val registry = AdSessionRegistry.getInstance()
        // A missing registry leaves adSpot null, and then the native path below closes at once.
        adSpot = registry?.adInterfaceListener
        interstitial = registry?.interstitialListener
        interstitial?.setInterstitialActivityContext(this)
        // Negative delays are clamped, so close_delay -5 behaves as 0 and the close control is
        // ready immediately.
        val closeDelay = extras.getInt("close_delay", 0).coerceAtLeast(0)
        if (extras.getString("adType") == "html") {
            // The card's countdown starts once the page has loaded (the page load reports the
            // render); an end card fires the companion trackers instead of starting the controller.
            htmlCard = HtmlInterstitialCard(this, extras.getString("adData") ?: "", closeDelay,
                extras.getBoolean("isEndCard", false))
            // A card that inflates no view falls back to showDefaultCompanion, which closes the
            // ad.
            htmlCard?.inflateView()?.let { addToContainer(it) } ?: showDefaultCompanion()
        } else {
            // Copied to a local so the null check holds for the calls below.
            val adView = adSpot
            if (adView == null) {
                Logger.warn("${extras.getString("adSpotId")}: no native ad view to show")
                closeAd()
                return
            }
            // The view is attached before the countdown and the render callback, so onAdRendered
            // fires only once the ad is on screen.
            addToContainer(adView)
            removeProgressBar()
            startCloseCountdown(closeDelay)
            adSpot?.onAdRendered()
        }
    }

    private fun resourceId(name: String, type: String) = resources.getIdentifier(name, type, packageName)

    /**
     * A view can have only one parent, so it is detached from any earlier one first; addView would
     * otherwise throw. Index 0 keeps it beneath the close and progress views.
     */
    private fun addToContainer(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        container?.addView(view, 0, params)
    }

    /** The native ad's close control: a "Close in 3s" countdown, then a tap closes the ad. */
    private fun startCloseCountdown(delaySeconds: Int) {
        val closeView = findViewById<TextView>(resourceId("jio_interstitial_close", "id")) ?: return
        closeView.visibility = View.VISIBLE
        closeView.bringToFront()
        // The tap shares the back-press gate, so tapping during the countdown does nothing.
        closeView.setOnClickListener { if (backPressEnabled) closeAd() }
        if (delaySeconds == 0) {
            closeView.text = getString(resourceId("jio_close_ad", "string"))
            return
        }
        disableBackPress()
        // With a delay of 3, the timer runs 3000 ms and ticks each second.
        closeTimer = object : CountDownTimer(delaySeconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up: a first tick at 2999 ms gives (2999+999)/1000 = 3, so the label reads
                // 3, 2, 1 rather than 2, 1, 0.
                closeView.text = getString(resourceId("jio_close_in", "string"), (millisUntilFinished + 999) / 1000)
            }

            override fun onFinish() {
                closeView.text = getString(resourceId("jio_close_ad", "string"))
                enableBackPress()
            }
        }.start()
    }

    /**
     * Gates both back press and the native close tap.
     */
    fun disableBackPress() {
        backPressEnabled = false
    }

    fun enableBackPress() {
        backPressEnabled = true
    }

    fun removeProgressBar() {
        progressBar?.visibility = View.GONE
    }

    /** The HTML could not be shown: the ad is closed rather than leaving an empty screen. */
    fun showDefaultCompanion() {
        Logger.warn("HTML interstitial failed to load, closing it")
        removeProgressBar()
        enableBackPress()
        closeAd()
    }

    fun closeAd() {
        // closeAd is reachable from the close tap, back, showDefaultCompanion and onDestroy, so
        // the guard keeps the app from being told twice.
        if (closed) return
        closed = true
        Logger.debug("JioInterstitalAdActivity closeAd")
        closeTimer?.cancel()
        adSpot?.let {
            // The native ad view goes back out of this activity's window.
            (it.parent as? ViewGroup)?.removeView(it)
            // An HTML or native interstitial has no video completion or reward to report.
            it.onAdClosed(false, false)
        }
        interstitial?.cleanUp()
        // Reset after cleanUp, so the next interstitial does not find this ad's views or
        // listeners.
        AdSessionRegistry.Companion.reset()
        active = false
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (backPressEnabled) closeAd()
    }

    override fun onDestroy() {
        closeTimer?.cancel()
        // When the system destroys the activity without a close, the app is still told the ad
        // closed.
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
