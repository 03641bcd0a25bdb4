/*
 * Casts the given view both ways, so a ViewGroup sets container, an ImageView sets imageView, and
 * any other view sets neither; a null url becomes an empty string.
 */
package ads.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * One image slot of a native or xray ad: the URL to download, the view it goes in (a container
 * for a GIF, an ImageView for a still image), the size to decode it at, and its bytes once
 * downloaded.
 */
class AdViewWrapper(url: String?, view: View?, val width: Int, val height: Int, private val isGifAd: Boolean) {
    val url: String = url ?: ""
    val container: ViewGroup? = view as? ViewGroup
    val imageView: ImageView? = view as? ImageView
    var data: ByteArray? = null

    fun isGif(): Boolean = isGifAd
}
