/*
 * Builds an HTML interstitial ad view inside the hosting activity and manages its close button. At
 * construction it reads the ad interface and controller from the session registry. inflateView
 * then inflates a layout based on device type and records the close button's icons and label. If
 * the response has an impression header, it reuses the registered web view and runs the header as
 * script; otherwise it creates a web view, loads the ad and waits for onAdLoaded. Both paths end
 * in applyCloseAdLayout, which shows the close button at once or after a countdown, and finishAd
 * tears everything down.
 */
package com.galsavik.jioads.interstitial

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.webviewhandler.JioWebViewController
import com.galsavik.jioads.webviewhandler.WebViewRegistry

import app.adcallback.AdController
import ad.view.AdSessionRegistry
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig

/**
 * A countdownSeconds of zero makes the close button usable at once. cacheEnabled only reaches a
 * newly created JioWebViewController, not a reused one.
 */
class HtmlInterstitialCard(
    private var context: Context?,
    private val adUnitId: String,
    private val countdownSeconds: Int,
    private val cacheEnabled: Boolean
) {
    private var htmlLayoutView: View? = null
    private var htmlWebView: JioWebViewController? = null
    private var closeAdView: TextView? = null
    private var altCloseAdView: TextView? = null
    /**
     * Holds the close button's compound drawables in left, top, right, bottom order. It is set in
     * inflateView and only read when closeAdView exists, so it is always assigned before use.
     */
    private lateinit var skipAdDrawables: Array<Drawable?>
    /**
     * Keeps the inflated label, which may hold a SKIP_COUNTER placeholder, while the view's own
     * text is cleared.
     */
    private var closeAdText: String? = null

    private var adSpot: AdInterfaceHost? = null
    private var adController: AdController? = null
    /**
     * A non-empty value selects the reuse path in inflateView, and the same value is run as script
     * by injectImpressionHeader.
     */
    private var impressionHeader: String? = null

    init {
        initAdReferences()
    }

    /**
     * setCompoundDrawables draws with each drawable's existing bounds, so every icon is forced to
     * a 32dp square first. This changes the drawable in place and passes null through.
     */
    private fun scaleDrawable(drawable: Drawable?): Drawable? {
        return drawable?.apply {
            val sizeInPixels = AdUtils.dpToPx(32f)
            setBounds(0, 0, sizeInPixels, sizeInPixels)
        }
    }

    /**
     * evaluateJavascript is used from KitKat on; older releases get a javascript: URL instead. A
     * null header does nothing.
     */
    private fun injectImpressionHeader() {
        try {
            Logger.debug("impressionHeader: $impressionHeader")
            impressionHeader?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    htmlWebView?.evaluateJavascript(it, null)
                } else {
                    htmlWebView?.loadUrl("javascript: $impressionHeader")
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun initCloseButton() {
        closeAdView?.apply {
            // Clears the countdown text so that only the icons remain once the button becomes a
            // close control.
            text = ""
            setCompoundDrawables(
                scaleDrawable(skipAdDrawables[0]),
                scaleDrawable(skipAdDrawables[1]),
                scaleDrawable(skipAdDrawables[2]),
                scaleDrawable(skipAdDrawables[3])
            )

            visibility = View.VISIBLE
            isFocusable = true

            // When focused, hand focus over to the alternate close button and swap them back on focus loss
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    closeAdView?.visibility = View.GONE
                    altCloseAdView?.apply {
                        visibility = View.VISIBLE
                        // Focus handling for the alternate close view. When the user moves focus
                        // to the close button, the button hides and the alternate view shows and
                        // takes focus. When focus leaves the alternate view, the two swap back.
                        setOnFocusChangeListener { _, hasFocus ->
                            if (!hasFocus) {
                                altCloseAdView?.visibility = View.GONE
                                closeAdView?.visibility = View.VISIBLE
                            }
                        }
                        // Both the close view and the alternate view end the ad through finishAd.
                        setOnClickListener {
                            finishAd()
                        }
                        requestFocus()
                        bringToFront()
                    }
                }
            }
            setOnClickListener {
                finishAd()
            }
            bringToFront()
        }
    }

    /**
     * Lays out the close button once the ad is on screen. On device type 4 the button gets a
     * back-arrow icon and moves to the start edge. The button then either becomes usable at once
     * or counts down first.
     */
    private fun applyCloseAdLayout() {
        context?.let { ctx ->
            ctx.resources?.let { res ->
                closeAdView?.run {
                    if (AdUtils.getDeviceType(ctx)==4) {
                        val drawable = res.let {
                            ResourcesCompat.getDrawable(
                                it,
                                res.getIdentifier(
                                    "jio_back_arrow",
                                    "drawable",
                                    ctx.packageName
                                ), null
                            )
                        }

                        if (drawable != null) {
                            drawable.setBounds(
                                0,
                                0,
                                drawable.intrinsicWidth,
                                drawable.intrinsicHeight
                            )

                            this.setCompoundDrawables(null, null, drawable, null)
                        }
                        // Replaces the saved icons so a later initCloseButton shows the arrow
                        // again. If the arrow resource is missing, the current drawables are kept.
                        skipAdDrawables = compoundDrawables

                        // The alternate close view is looked up only on this device type, so
                        // elsewhere altCloseAdView stays null.
                        altCloseAdView =  htmlLayoutView?.findViewWithTag(NativeAdTracker.NativeAdLayoutIds.skipElementFocusedId)

                        (closeAdView?.layoutParams as RelativeLayout.LayoutParams).run{
                            removeRule(RelativeLayout.ALIGN_PARENT_END)
                            addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                            closeAdView?.layoutParams = this
                        }
                    }
                    if (countdownSeconds == 0) {
                        initCloseButton()
                    } else {
                        // During the countdown the icons are removed so that only the remaining
                        // time shows.
                        setCompoundDrawables(null, null, null, null)

                        // Back press stays blocked until onFinish re-enables it, so the ad cannot
                        // be dismissed early.
                        if ((ctx as? JioInterstitalAdActivity) != null) {
                            (ctx as? JioInterstitalAdActivity)?.disableBackPress()
                        }

                        // Ticks once per second. For example, countdownSeconds of 5 gives a 5000
                        // ms timer.
                        object : CountDownTimer((countdownSeconds * 1000).toLong(), 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // Integer division truncates the remaining time, so 3999 ms left
                                // is shown as 3.
                                val seconds = millisUntilFinished / 1000
                                val text = closeAdText
                                // The close text may carry a SKIP_COUNTER placeholder for the remaining seconds
                                closeAdView!!.text = if (text != null && !TextUtils.isEmpty(text)) {
                                    when {
                                        text.contains("SKIP_COUNTER", false) -> text.replace(
                                            "SKIP_COUNTER",
                                            "${seconds}s",
                                            false
                                        )

                                        else -> "$text ${seconds}s"
                                    }
                                } else {
                                    "${seconds}s"
                                }

                            }

                            /**
                             * This reads the context field, which finishAd sets to null. If the ad
                             * is closed before the timer ends, back press is not re-enabled here
                             * and the controller call is skipped.
                             */
                            override fun onFinish() {
                                if ((context as? JioInterstitalAdActivity) != null) {
                                    (context as? JioInterstitalAdActivity)?.enableBackPress()
                                }
                                // The controller is stopped before the close button is made
                                // usable.
                                adController?.stop()
                                initCloseButton()
                            }
                        }.start()
                    }
                    visibility = View.VISIBLE
                    bringToFront()
                }
            }
        }
    }

    /**
     * Called once from init. If the registry has no instance, both references stay null and every
     * later controller call is skipped.
     */
    private fun initAdReferences() {
        AdSessionRegistry.getInstance()?.let {
            adSpot = it.adInterfaceListener
            adController = it.assetStore
        }
    }

    /**
     * Returns the root view, or null when there is no context or no resources. It must run before
     * any close-button setup, because it fills the views and fields those steps read.
     */
    fun inflateView(): View? {
        context?.let { ctx ->
            ctx.resources?.let { resources ->
                htmlLayoutView = if (AdUtils.getDeviceType(ctx)==4) LayoutInflater.from(ctx).inflate(
                    resources.getIdentifier(
                        "jio_html_interstitial_stb_layout",
                        "layout",
                        ctx.packageName
                    ), null
                ) else LayoutInflater.from(ctx).inflate(
                    resources.getIdentifier(
                        "jio_html_interstitial_layout",
                        "layout",
                        ctx.packageName
                    ), null
                )

                // The root stays invisible until the web view has been attached.
                htmlLayoutView?.visibility = View.INVISIBLE

                val parentLayout =
                    htmlLayoutView?.findViewById<ViewGroup>(
                        resources.getIdentifier(
                            "jio_interstitial_html",
                            "id",
                            ctx.packageName
                        )
                    )

                // The close button is found by tag, not by id. Its icons and text are captured
                // before the text is cleared.
                closeAdView = htmlLayoutView?.findViewWithTag(NativeAdTracker.NativeAdLayoutIds.skipElementId)
                closeAdView?.run {
                    skipAdDrawables = compoundDrawables
                    closeAdText = text.toString()
                    text = ""
                }

                impressionHeader =
                    adController?.adRequest?.getResponseHeader(PlayerConfig.AdRequestParam.Jio_IM)

                // With an impression header the already prepared web view is reused
                htmlWebView = if (!TextUtils.isEmpty(impressionHeader)) {
                    // The reused controller comes from WebViewRegistry, and finishAd clears that
                    // registry.
                    WebViewRegistry.getInstance().getController()
                } else {
                    // This reads the context field again rather than ctx, so a context cleared in
                    // between yields no web view.
                    if (context != null) JioWebViewController(
                        context!!, adController, cacheEnabled
                    ) else null
                }

                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                htmlWebView?.layoutParams = layoutParams
                htmlWebView?.setAdView(adSpot)

                parentLayout?.addView(htmlWebView)
                htmlWebView?.visibility = View.VISIBLE
                htmlLayoutView?.visibility = View.VISIBLE

                // On the reuse path the ad is already loaded, so bookkeeping runs at once. The
                // steps are: close layout, frequency-cap count with "i", controller skip then
                // start, sequence increment, and finally the header script.
                if (!TextUtils.isEmpty(impressionHeader)) {
                    applyCloseAdLayout()
                    (context as? JioInterstitalAdActivity)?.removeProgressBar()
                    adController?.adRequest?.addFcapCount(
                        adController?.adRequest?.campaignId,
                        "i"
                    )
                    adController?.skip()
                    adController?.start()
                    adController?.adRequest?.incrementAdSequence()
                    injectImpressionHeader()
                } else {
                    // On the load path, close layout and counting wait for onAdLoaded, and the
                    // controller is not started here.
                    htmlWebView?.loadContent(
                        adUnitId,
                        object :
                            JioWebViewController.AdViewListener {
                            override fun onAdLoaded() {
                                applyCloseAdLayout()
                                (context as? JioInterstitalAdActivity)?.removeProgressBar()
                                adController?.adRequest?.addFcapCount(
                                    adController?.adRequest?.campaignId,
                                    "i"
                                )
                                adController?.adRequest?.incrementAdSequence()
                            }

                            // The web view reference is dropped and the activity shows its default
                            // companion. The view added to parentLayout is not removed.
                            override fun onAdError(error: String) {
                                Logger.warn("${adSpot?.adSpotId}: Error while showing companion ad so showing default companion.Error: $error")
                                htmlWebView = null
                                (context as? JioInterstitalAdActivity)?.showDefaultCompanion()
                            }
                        }
                    )
                }
                return htmlLayoutView
            }
        }
        return null
    }

    /**
     * Touch events go to the web view, and nothing happens when there is no web view.
     */
    fun dispatchTouch(motionEvent: MotionEvent) {
        htmlWebView?.dispatchTouchEvent(motionEvent)
    }

    /**
     * Closes whichever of the two activity types is the context, then drops every reference. After
     * this, inflateView returns null and a running timer's onFinish skips back-press and
     * controller calls.
     */
    fun finishAd() {
        Logger.debug("Inside finishAd of JioInterstitialHTMLCard")
        (context as? JioVastInterstitialActivity)?.closeAd()
        (context as? JioInterstitalAdActivity)?.closeAd()
        adController = null
        adSpot = null
        htmlWebView = null
        context = null
        WebViewRegistry.getInstance().clear()
    }
}
