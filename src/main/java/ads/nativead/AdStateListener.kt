/*
 * Callback pair reporting how rendering a native ad ended: a view to place, or an error message.
 */
package ads.nativead

import android.view.ViewGroup

/**
 * Told by NativeAdController how rendering a native ad ended.
 */
interface AdStateListener {
    /** The ad is rendered; adView is the view to place, or null when it was drawn in place. */
    fun onRendered(adView: ViewGroup?)

    fun onError(message: String?)
}
