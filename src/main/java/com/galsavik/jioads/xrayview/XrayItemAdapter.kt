/*
 * Binds a list of XrayAd items into RecyclerView rows that show a title, a price with an optional
 * struck-through original price and discount, an icon taken from ctaLabel, a button and a main
 * image. onCreateViewHolder inflates one of two built-in layouts (compact or not) or a
 * caller-given layout. XrayViewHolder finds each child by tag, so a layout without a given child
 * makes onBindViewHolder skip that section. Images go through loadIconBytes, which passes URLs to
 * MediaCacheDownloader and, in its callback, either plays GIF bytes through GifLoader or decodes a
 * bitmap into the target ImageView. In normal mode a button click runs an AdRequest and then tells
 * itemListener; in compact mode clicks go straight to AdController and itemListener is not called.
 */
package com.galsavik.jioads.xrayview

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.sdk.core.ColorResourceIds
import ads.sdk.core.LayoutResourceIds
import com.galsavik.jiogameslite.R
import app.adcallback.AdController
import ads.nativead.AdViewWrapper
import ads.nativead.GifLoader
import app.network.request.MediaCacheDownloader
import ads.player.AdRequest
import ads.player.AdUtils
import ads.player.Logger
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import java.math.BigDecimal
import java.net.URL
import java.util.HashMap
import java.util.Locale

class XrayItemAdapter(
    private val items: List<XrayAd>,
    private val context: Context,
    private val layoutId: Int?,
    private val adCallback: AdInterfaceHost?,
    private val actionHandler: AdController?,
    private val itemListener: OnRecyclerViewItemListener,
    private val itemWidth: Int?,
    private val itemHeight: Int?,
    private val isCompact: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag: String = "XrayItemAdapter"
    /**
     * Start as copies of itemWidth and itemHeight, set in init; the 0 initializers are always
     * overwritten, so these stay null when the constructor sizes are null.
     */
    private var currentWidth: Int? = 0
    private var currentHeight: Int? = 0

    init {
        currentWidth = itemWidth
        currentHeight = itemHeight
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The id is just the position, so it changes whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position; together with the drawable == null check below, this lets a row's main image load
     * once per holder.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Called only in non-compact mode, after the AdRequest for a button click completes, with the
     * bound item and its adapter position.
     */
    interface OnRecyclerViewItemListener {
        fun onItemClick(item: XrayAd, pos: Int)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast assumes every holder came from onCreateViewHolder, which only ever builds
        // XrayViewHolder.
        val item: XrayAd = items[position]
        (holder as XrayViewHolder).run {

            if (titleView != null) {
                titleView?.setMaxLines(2)
                titleView?.visibility = View.VISIBLE
                titleView?.text = item.title
            }

            if (priceView != null) {
                priceView?.visibility = View.VISIBLE
                // The price shown comes from item.slotIndex. A positive value is formatted
                // directly, and the discount line may show the original price; zero or less falls
                // back to showing item.subtitle as the price.
                val producePrice: BigDecimal = BigDecimal.valueOf(item.slotIndex.toLong())
                val producePriceIntValue: Int = producePrice.toInt()
                if (producePriceIntValue > 0) {
                    // Formatting rule used throughout: a scale above 1 prints two decimals,
                    // otherwise the value is truncated to Int and printed with grouping, e.g.
                    // "1299.50" gives "Rs. 1299.50" and "1299" gives "Rs. 1,299" (the separator
                    // follows the default locale).
                    if (producePrice.scale() > 1) {
                        priceView?.text = java.lang.String.format("Rs. %.2f", producePrice)
                    } else {
                        priceView?.text =
                            java.lang.String.format("Rs. %,d", producePrice.toInt())
                    }

                    //discount section
                    if (discountView != null) {
                        if (item.skipOffset > 0) {
                            discountView?.visibility = View.VISIBLE
                            // item.subtitle must hold a plain decimal number here; any other text
                            // makes the BigDecimal constructor throw NumberFormatException during
                            // binding.
                            val responseOriginalPrice = BigDecimal(item.subtitle)
                            val originalPriceString: String
                            if (responseOriginalPrice.scale() > 1) {
                                originalPriceString = java.lang.String.format(
                                    "Rs. %.2f",
                                    responseOriginalPrice
                                )
                            } else {
                                originalPriceString =
                                    java.lang.String.format(
                                        "Rs. %,d",
                                        responseOriginalPrice.toInt()
                                    )
                            }

                            val discountOfferPercentage = item.skipOffset

                            // Example: originalPriceString "Rs. 1,499" with skipOffset 20 gives
                            // "Rs. 1,499 (20% Off)". The strikethrough covers indices 0 to 9 and
                            // the colour span runs from the "(" at index 10 to the end at 19.
                            val originalPriceText = "$originalPriceString ($discountOfferPercentage% Off)"
                            val spannable: Spannable = SpannableString(originalPriceText)
                            spannable.setSpan(
                                StrikethroughSpan(),
                                0,
                                originalPriceString.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            // Resources.getColor(int, Theme) exists only from API 23, so older
                            // devices use the deprecated single-argument form with the same colour
                            // id.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                spannable.setSpan(
                                    ForegroundColorSpan(
                                        context.resources.getColor(
                                            ColorResourceIds.stringId,
                                            null
                                        )
                                    ), spannable.indexOf(
                                        "("
                                    ),
                                    spannable.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                spannable.setSpan(
                                    ForegroundColorSpan(context.resources.getColor(ColorResourceIds.stringId)), spannable.indexOf(
                                        "("
                                    ),
                                    spannable.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                            discountView?.text = spannable

                        } else {
                            discountView?.visibility = View.GONE
                        }
                    }

                } else {
                    // With no positive price, subtitle is shown as the price under the same scale
                    // rule, and the discount text is only emptied, not hidden.
                    val discountOfferPercentage = item.subtitle
                    val productPriceFormatBigDecimal = BigDecimal(discountOfferPercentage)
                    if (productPriceFormatBigDecimal.scale() > 1) {
                        priceView?.text =
                            java.lang.String.format("Rs. %.2f", productPriceFormatBigDecimal)
                    } else {
                        priceView?.text =
                            java.lang.String.format(
                                "Rs. %,d",
                                productPriceFormatBigDecimal.toInt()
                            )
                    }
                    discountView?.text = ""
                }
            }

            // An address ending in .svg is shown in a WebView; anything else is downloaded as
            // bytes into an ImageView.
            if (item.ctaLabel != null && iconLayout != null) {
                iconLayout?.visibility = View.VISIBLE
                val ctaLabel = item.ctaLabel
                if (ctaLabel.endsWith(".svg", ignoreCase = true)) {
                    val webView = WebView(context)
                    // The childCount == 0 check stops a rebind from stacking a second child into
                    // the same iconLayout.
                    if (iconLayout != null && iconLayout?.childCount == 0) {
                        iconLayout?.addView(webView)
                        webView.loadUrl(item.ctaLabel)
                    }
                } else {
                    val imageView = ImageView(context)
                    @Suppress("DEPRECATION")
                    imageView.setBackgroundColor(context.resources.getColor(ColorResourceIds.secondaryStringId))
                    if (iconLayout != null && iconLayout?.childCount == 0) {
                        iconLayout?.addView(imageView)
                        val views = HashMap<String, AdViewWrapper>()
                        if (!TextUtils.isEmpty(item.ctaLabel?.trim())) {
                            var isGif = false
                            // item.ctaLabel must be an absolute URL; otherwise the URL constructor
                            // throws MalformedURLException. getFileName must not return null, or
                            // the !! throws.
                            val filename = AdUtils.getFileName(URL(item.ctaLabel).path)
                            // A ".gif" anywhere in the lower-cased file name marks the wrapper as
                            // a GIF. The two branches differ only in that flag and the size passed
                            // to AdViewWrapper.
                            if (filename!!.lowercase(Locale.getDefault()).contains(".gif")) {
                                isGif = true
                                views["iconByteArray"] =
                                    AdViewWrapper(
                                        item.ctaLabel, imageView,
                                        400, 500, isGifAd = isGif
                                    )
                            } else {
                                isGif = false
                                views["iconByteArray"] =
                                    AdViewWrapper(
                                        item.ctaLabel, imageView,
                                        200, 300, isGifAd = isGif
                                    )
                            }
                            loadIconBytes(views)
                        }
                    }
                }
            } else {
                iconLayout?.visibility = View.GONE
            }

            // A button is shown only when item.category has text; the category is used as its
            // label.
            if (buttonView != null && !TextUtils.isEmpty(item.category)) {
                buttonView?.visibility = View.VISIBLE
                buttonView?.text = item.category

                if (!isCompact) {
                    // adCallback and actionHandler must both be non-null when the button is
                    // clicked, or the !! in the AdRequest arguments throws.
                    buttonView?.setOnClickListener {
                        AdRequest(
                            context,
                            adCallback!!,
                            actionHandler!!,
                            "",
                            item.clickUrl,
                            item.videoUrl,
                            "",
                            "",
                            1,
                            false,
                            object : AdRequest.AdRequestCallback {
                                // The tracking URL is clickUrl unless it is empty, then videoUrl.
                                // Title and mute are set before itemListener is told, so the
                                // listener sees a controller already set up for this item.
                                override fun onRequestComplete() {
                                    actionHandler?.setTrackingUrl(
                                        if (!TextUtils.isEmpty(item.clickUrl)) item.clickUrl
                                        else item.videoUrl
                                    )
                                    actionHandler?.setAdTitle(item.adId)
                                    actionHandler?.mute()

                                    itemListener.onItemClick(item, position)
                                }
                            },
                            item.previewUrl
                        ).execute()
                    }
                } else {
                    // Compact mode handles clicks on the whole row only when getDeviceType returns
                    // 4. Every other device type clears the row's click listener, so a recycled
                    // holder keeps no old handler.
                    if (AdUtils.getDeviceType(context) == 4) {
                        itemView.setOnClickListener {
                            actionHandler?.setTrackingUrl(
                                if (!TextUtils.isEmpty(item.clickUrl)) item.clickUrl
                                else item.videoUrl
                            )
                            actionHandler?.setAdTitle(item.adId)
                            actionHandler?.mute()
                        }
                        // Focus only swaps the button's background between the focused and
                        // unfocused drawables; it does not change the click handling.
                        itemView.setOnFocusChangeListener(object :
                            View.OnFocusChangeListener {
                            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                                if (hasFocus) {
                                    buttonView?.setBackgroundResource(R.drawable.jio_xray_focused_background)
                                } else {
                                    buttonView?.setBackgroundResource(R.drawable.jio_xray_unfocused_background)
                                }
                            }
                        })
                    } else {
                        itemView.setOnClickListener(null)
                    }
                }
            } else {
                buttonView?.visibility = View.GONE
            }

            // The drawable == null check makes the main image load only on the first bind of a
            // holder.
            if (item.imageUrl != null && iconView != null && iconView?.drawable == null) {
                if (!isCompact) {
                    // Non-compact mode needs itemWidth and itemHeight to be non-null for these
                    // params. A null size decodes the image below at its full size.
                    val layoutParams1 =
                        FrameLayout.LayoutParams(currentWidth!!, currentHeight!!)
                    iconView?.layoutParams = layoutParams1
                }
                // The placeholder stays until the download callback sets the real drawable, and it
                // also remains if the download returns no data.
                iconView?.setImageResource(R.drawable.jio_xray_placeholder)
                val views = HashMap<String, AdViewWrapper>()
                if (!TextUtils.isEmpty(item.imageUrl?.trim())) {
                    var isGif = false
                    val filename =
                        AdUtils.getFileName(URL(item.imageUrl).path)

                    if (filename!!.lowercase(Locale.getDefault()).contains(".gif")) {
                        isGif = true
                        views["iconByteArray"] =
                            AdViewWrapper(
                                item.imageUrl, iconView, 400, 500,
                                isGifAd = isGif
                            )
                    } else {
                        isGif = false
                        views["iconByteArray"] =
                            AdViewWrapper(
                                item.imageUrl, iconView, currentWidth ?: 0,
                                currentHeight ?: 0, isGifAd = isGif
                            )
                    }
                    loadIconBytes(views)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        var itemView: View? = null
        return when {
            // A layoutId of 0 selects the built-in layouts. Only the non-compact one gets a fixed
            // width from itemWidth, which must then be non-null, and is centred horizontally.
            layoutId == 0 -> {
                if (isCompact) {
                    itemView = LayoutInflater.from(parent.context).inflate(LayoutResourceIds.styleId, parent, false)
                } else {
                    itemView = LayoutInflater.from(parent.context).inflate(LayoutResourceIds.colorId, parent, false)

                    val layoutParams =
                        FrameLayout.LayoutParams(itemWidth!!, ViewGroup.LayoutParams.WRAP_CONTENT)
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                    itemView?.layoutParams = layoutParams
                }
                XrayViewHolder(itemView!!)
            }

            else -> {
                // A null layoutId leaves itemView null, so the !! on the next line throws.
                if (layoutId != null) {
                    itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                }
                XrayViewHolder(itemView!!)
            }
        }
    }

    /**
     * Every view is looked up by tag rather than id, and each may be null when the inflated layout
     * lacks that tag; onBindViewHolder checks each one before using it.
     */
    class XrayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewWithTag<TextView?>(NativeAdTracker.NativeAdLayoutIds.titleId)
        val priceView: TextView? = itemView.findViewWithTag<TextView?>(NativeAdTracker.NativeAdLayoutIds.priceId)
        val buttonView: TextView? = itemView.findViewWithTag<TextView?>(NativeAdTracker.NativeAdLayoutIds.ctaId)
        val iconView: ImageView? = itemView.findViewWithTag<ImageView?>(NativeAdTracker.NativeAdLayoutIds.iconLayoutId)
        val iconLayout: FrameLayout? = itemView.findViewWithTag<FrameLayout?>(NativeAdTracker.NativeAdLayoutIds.xrayIconLayoutId)
        val discountView: TextView? = itemView.findViewWithTag<TextView?>(NativeAdTracker.NativeAdLayoutIds.discountId)
    }

    /**
     * Takes a map of wrappers keyed by name, sends their URLs under the same keys to
     * MediaCacheDownloader, and matches the downloaded files back to the wrappers by key in
     * onComplete.
     */
    private fun loadIconBytes(b: HashMap<String, AdViewWrapper>) {
        val iconUrlHashMap = HashMap<String, String>()
        for (key in b.keys) {
            val adViewWrapper = b[key]
            if (adViewWrapper != null) {
                iconUrlHashMap[key] = adViewWrapper.url
            }
        }
        MediaCacheDownloader(
            context,
            iconUrlHashMap,
            "",
            "",
            false,
            JioAds.AdMediaType.IMAGE,
            object :
                MediaCacheDownloader.DownloadCallback {
                // A null map does nothing. Keys with no entry or no data are skipped, leaving
                // whatever the target view already shows.
                override fun onComplete(map: Map<String, MediaCacheDownloader.FileResult>?) {
                    map?.let {
                        for (key in b.keys) {
                            val adViewWrapper = b[key]
                            if (adViewWrapper != null) {
                                if (map.containsKey(key)) {
                                    val fileResult = map[key]
                                    if (fileResult?.data != null) {
                                        // The downloaded data is cast to a byte array and stored
                                        // on the wrapper before decoding.
                                        val byteArray = fileResult.data as ByteArray?
                                        adViewWrapper.apply { data = byteArray!! }
                                        val data = adViewWrapper.data!!
                                        var img: Drawable?
                                        if (adViewWrapper.isGif()) {
                                            Logger.log("isGif")
                                            val container = adViewWrapper.container
                                            if (container != null) {
                                                val gifImageView =
                                                    GifLoader(context).load()
                                                val params = ViewGroup.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                                )
                                                container.removeAllViews()
                                                container.addView(
                                                    gifImageView as View?,
                                                    params
                                                )
                                                container.visibility = View.VISIBLE
                                                gifImageView.setGifBytes(data)
                                                gifImageView.play()
                                            }
                                            continue
                                        }
                                        // Non-GIF bytes are decoded with the wrapper's width and
                                        // height as the sample target. FIT_XY then stretches the
                                        // result to the ImageView bounds; imageView must be
                                        // non-null here, or the !! throws.
                                        val bitmap = AdUtils.decodeSampledBitmap(
                                            data, 0, data.size, adViewWrapper.width,
                                            adViewWrapper.height
                                        )
                                        img =
                                            BitmapDrawable(context.resources, bitmap)
                                        val iv = adViewWrapper.imageView!!
                                        iv.adjustViewBounds = true
                                        iv.scaleType = ImageView.ScaleType.FIT_XY
                                        iv.setImageDrawable(img)
                                    }
                                }
                            }
                        }

                    }
                }
            },
            true,
            ""
        ).start()
    }
}
