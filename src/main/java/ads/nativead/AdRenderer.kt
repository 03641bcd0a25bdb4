/*
 * Declares the calls a native ad renderer receives: impressions, parsed data, and whether its
 * call-to-action is visible.
 */
package ads.nativead

import ads.nativead.events.NativeAdData

/**
 * What the ad view controller drives on the part that renders or tracks a native ad.
 */
interface AdRenderer {
    /** Fires the ad's impression trackers. */
    fun fireImpressions()

    /** Hands over the parsed ad data once its images are cached. */
    fun onAdDataReady(adData: NativeAdData?)

    fun setCtaVisibility(isVisible: Boolean)
}
