package ad.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import app.adcallback.AdController
import app.adcallback.ResultListener
import ads.player.Logger
import ads.player.PlayerConfig
import video.player.vast.AdRequest
import com.galsavik.jioads.adinterfaces.AdListener
import com.galsavik.jioads.adinterfaces.AdSpotView
import com.galsavik.jioads.xrayview.model.XrayContent

class AdViewController {

    /** The ad controller. */
    private var adController: AdController? = null

    /** Receives the audio companion container and its size. */
    private var adRequest: AdRequest? = null

    /** The audio companion container. */
    private var adContainer2: ViewGroup? = null

    /** The audio companion width. */
    private var responseHeaders: String? = null

    /** The audio companion height. */
    private var adFormat: String? = null

    /** The Placeholder Drawable for Companion audio Ads. */
    private var placeholderDrawable: Drawable? = null

    /** The Ad Drawable for Companion audio Ads. */
    private var adDrawable: Drawable? = null

    private var companionFired: Boolean = false

    private var adResponse: String? = null

    private var isAttached: Boolean = false

    private var isPaused: Boolean = false

    /** The xray view. */
    private var xrayView: XrayContent? = null

    /** The exit animation. */
    private var exitAnimation: Animation? = null

    private var adCallback2: ResultListener? = null

    private var adListener2: AdListener? = null

    /** The ad spot. */
    private var adSpot: AdSpotView? = null

    private var context: Context? = null

    /**
     * Swaps ad view.
     *
     * @param oldView the old view
     * @param newView the new view
     */
    fun swapAdView(oldView: View, newView: View) {
        // The exit animation is loaded on the first swap and reused after that; a refresh
        // animation set on the controller later is not picked up.
        if (exitAnimation == null) {
            val refreshAnimation = adController?.refreshAnimation
            exitAnimation = if (refreshAnimation == null) {
                Logger.debug("${adSpot!!.adSpotId}: using default refresh fade out animation")
                // If no "fadeout" anim resource exists, getIdentifier returns 0 and loadAnimation
                // throws. A null adSpot or context also throws here.
                AnimationUtils.loadAnimation(
                    context!!,
                    context!!.resources
                        .getIdentifier("fadeout", "anim", context!!.packageName)
                )
            } else {
                AnimationUtils.loadAnimation(
                    context,
                    refreshAnimation
                )
            }
        }
        // This replaces any earlier listener, so only the views from the latest swap are handled
        // when the animation ends.
        exitAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // The old view is removed only after the fade ends, so it stays visible while it
                // animates out.
                if (oldView.parent != null) {
                    (oldView.parent as ViewGroup).removeView(oldView)
                }

                // If the layout supports the spot's ad type, the new view goes straight into the
                // ad spot and the controller is not restarted.
                if (adLayout != null && adSpot != null && adLayout!!.supportsAdType(adSpot!!.adType)) {
                    // A view that already has a parent cannot be added again; addView would throw.
                    if (newView.parent != null) {
                        (newView.parent as ViewGroup).removeView(newView)
                    }
                    adSpot!!.addView(newView)
                    setLoadingState(false)
                    return
                }
                adController?.start()
                showAdView(newView)
            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {}
        })

        oldView.startAnimation(exitAnimation)
    }

    /**
     * Set audio companion container and companion params from the pub
     * @param companionContainer the audio companion container.
     * @param companionSize the size of the audio companion container, written as width x height.
     * @param placeHolder the placeholder drawable.
     * @param adImage the ad drawable.
     */
    fun setAudioCompanionContainer(
        companionContainer: ViewGroup?,
        companionSize: PlayerConfig.DeviceSize,
        placeHolder: Drawable?, adImage: Drawable?
    ) {
        // For example, "320x50" gives a width of "320" and a height of "50". A null label, a label
        // without "x", or non-numeric parts will throw.
        val adDim: Array<String> =
            companionSize.label!!.split("x").toTypedArray()
        val params1 = adDim[0] //adWidth
        val params2 = adDim[1] //adHeight
        // Only the container id and size are compared, so a call that changes just the drawables
        // is ignored.
        if (adContainer2 != null && adContainer2!!.id == companionContainer?.id
            && responseHeaders == params1 && adFormat == params2
        ) {
            Logger.debug("Audio companion Container & size params already set")
        } else {
            Logger.debug(
                adSpot?.adSpotId + ": " +
                        "setInstreamAudioAdContainer is called by pub." + "companionAd Width: " + params1 + " and companionAd Height: " + params2
            )
            adContainer2 = companionContainer
            // responseHeaders holds the width and adFormat holds the height.
            responseHeaders = params1
            adFormat = params2
            this.placeholderDrawable = placeHolder
            adDrawable = adImage
            // Pass the companion views along with companion params if not null
            adRequest?.setCompanionContainer(
                companionContainer,
                params1.toInt(),
                params2.toInt(),
                placeHolder,
                adImage
            )
        }

    }
}
