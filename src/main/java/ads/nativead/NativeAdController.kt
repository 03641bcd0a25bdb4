/*
 * Renders one native ad into Android views and reports the outcome through AdStateListener.
 * setupDisplayAd, setupContentStream and setupInfeedAd each pick a container: a layout inflated by
 * name, or the host's custom container. They then call renderAd, which fills tagged child views
 * from the NativeAdTracker, attaches the container to rootLayout, registers it and queues images
 * in imageMap for MediaCacheDownloader. The download callback decodes or plays each image and then
 * calls onRendered or onError. For UNIFIED_AD sources the setups skip rendering, register
 * rootLayout directly and report it after one second. renderNativeAd is a separate path for a
 * caller-owned container: it downloads images first and fills text afterwards.
 */
package ads.nativead

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import ads.sdk.core.ColorResourceIds
import com.galsavik.jiogameslite.R
import app.adcallback.AdController
import ads.nativead.events.NativeAdData
import app.network.request.MediaCacheDownloader
import app.network.request.MediaCacheDownloader.DownloadCallback
import app.network.request.MediaCacheDownloader.FileResult
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig.AdRequestParam
import ads.player.PlayerConfig.BannerSize
import app.video.InstreamAdHandler
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdError.AdErrorType
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.JioAds
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.adinterfaces.NativeAdTracker.NativeAdLayoutIds
import org.json.JSONObject
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Random

/**
 * context, nativeAd, adSpot and listener are mutable and nullable because destroy sets them to
 * null. Once that has happened, the listener calls made from pending work (delayed runnables,
 * download callbacks) resolve to nothing. adController is only read in init, to fetch the request
 * response header and the video duration and to register this object with the request.
 */
class NativeAdController(
    private var context: Context?,
    private var nativeAd: NativeAdTracker?,
    private var adSpot: AdInterfaceHost?,
    private val adController: AdController,
    private var listener: AdStateListener?
) : AdRenderer {

    /**
     * The view tree that holds the ad's title, icon, media and CTA. renderAd reads it and then
     * adds it to rootLayout. It is either inflated from a layout resource, taken from
     * adSpot.customNativeContainer, or passed in through bindAndRender.
     */
    private var adContainer: ViewGroup? = null
    /**
     * The parent that receives adContainer and that is handed to onRendered. Each setup method
     * creates a fresh RelativeLayout for it; bindAndRender uses the caller's view instead.
     */
    private var rootLayout: ViewGroup? = null
    /**
     * Set only by renderNativeAd, and only when the media-tagged view is a RelativeLayout. A later
     * call that finds no such view keeps the earlier value. focusOnCta falls back to this view
     * when there is no CTA.
     */
    private var mediaLayout: RelativeLayout? = null
    /**
     * Found by renderAd through the CTA tag. registerWithTracker, setCtaVisibility and focusOnCta
     * read it afterwards, so those calls have effect only after renderAd has run.
     */
    private var ctaView: TextView? = null
    /**
     * When true, renderAd keeps the container's own CTA colours and backgrounds, and prefers
     * nativeAd.customImage over the main image. setCustomLayout sets it, and the setup methods
     * call that before rendering.
     */
    private var useCustomLayout = false
    /**
     * Maps "iconByteArray" or "mainImageByteArray" to the wrapper made by loadImage. A second
     * loadImage with the same key replaces the first, so it holds at most one icon and one main
     * image. It is created lazily and is not cleared between renders.
     */
    private var imageMap: HashMap<String, AdViewWrapper?>? = null
    /**
     * Counts the imageMap keys walked by the download callback. The listener is told the result
     * when this equals the number of URLs sent to the downloader. It is reset to 0 after
     * reporting, or when renderAd fails.
     */
    private var loadedCount = 0
    /**
     * Download callbacks are kept in fields so that destroy can drop them. The imageCallback field
     * belongs to the renderAd path and elementCallback to the renderNativeAd path.
     */
    private var imageCallback: DownloadCallback? = null
    private var elementCallback: DownloadCallback? = null
    /**
     * First child of the media layout, kept only when that child is a ViewGroup and not an
     * InstreamAdHandler; otherwise null. Exposed through getChildContainer.
     */
    private var childContainer: ViewGroup? = null
    /**
     * A "WxH" banner label, split on "x" into width and height. Only resolveLayoutName assigns it,
     * so on the content-stream and in-feed paths it stays null and every size comparison there is
     * false.
     */
    private var displayAdSize: String? = null
    /**
     * True only when clickType is "0" after init. renderAd uses it to decide whether the CTA is
     * visible or GONE.
     */
    private var allowClick = true
    private var clickType = "0"
    /**
     * Makes setCtaVisibility act once: after the first call, later calls are ignored.
     */
    private var ctaVisibilityApplied = false

    /**
     * Chooses the layout width for a GIF view added by the renderAd download callback:
     * MATCH_PARENT when true, WRAP_CONTENT when false. It is cleared when the main image is shown
     * in the icon slot instead of an icon.
     */
    private var fillWidth = true
    /**
     * Default size used for content-stream and interstitial main images and for custom images.
     * init replaces both values with nativeAd.getAdSize() when that is non-null.
     */
    private var adWidth = 320
    private var adHeight = 200
    init {
        allowClick = true
        clickType = "0"
        fillWidth = true
        adWidth = 320
        adHeight = 200

        // Index 0 is taken as the width and index 1 as the height, so a non-null size needs at
        // least two entries.
        val size = nativeAd?.getAdSize()
        if (null != size) {
            adWidth = size[0]
            adHeight = size[1]
        }
        var time = ""
        // The response header holds a JSON object with "type" and "time". When the header is
        // absent or empty, the else branch below keeps clicks allowed with type "0".
        val jioVce = adController.adRequest?.getResponseHeader(AdRequestParam.JIO_VCE)

        if (!TextUtils.isEmpty(jioVce)) {
            // Only the integer parse of "time" is inside the try below. A header that is not valid
            // JSON throws out of the constructor itself.
            val jsonObject = JSONObject(jioVce)
            clickType = jsonObject.optString("type")
            time = jsonObject.optString("time")
            if (clickType == "null") clickType = "0"   // Handle "null" client config response case
            // allowClick is decided here, before any change to "3" below. Any type other than "0"
            // therefore leaves allowClick false, whether or not it is later changed.
            allowClick = clickType == "0"
            val vadDuration =  adController.adRequest?.getVideoAdDuration()
            try {
                if (vadDuration != null) {
                    // Example: type "1", time "15" and a video duration of 30 gives 30 > 15, so
                    // clickType becomes "3". If time is empty or not a number, toInt throws, and
                    // the catch resets clickType to "0" with clicks allowed.
                    if (clickType == "1" && (vadDuration > time.toInt())) {
                        clickType = "3"
                    }
                }
            } catch (e: Exception) {
                clickType = "0"
                allowClick = true
            }
        } else {
            clickType = "0"
            allowClick = true
        }
        Logger.debug("Click type = $clickType, time = $time, allowClick = $allowClick")
        // Hands this controller to the request as its tracker. The overridden AdRenderer methods
        // (fireImpressions, setCtaVisibility, onAdDataReady) are what that holder can reach.
        adController.adRequest?.setAdTracker(this)
    }

    /**
     * Registers adContainer as both registered views. The clickable list contains only ctaView,
     * and only when renderAd has found one. Nothing happens without a context, and any exception
     * is logged rather than reported to the listener.
     */
    private fun registerWithTracker(viewGroup: ViewGroup?) {
        try {
            if (context != null) {
                val clickableViews: ArrayList<View> = arrayListOf()
                if (ctaView != null) clickableViews.add(ctaView!!)
                nativeAd?.registerNativeAd(context!!, adSpot, adContainer, adContainer, clickableViews)
            }
        } catch (er: Exception) {
            Logger.warn(AdUtils.getStackTraceString(er))
        }
    }

    /**
     * Each key is used as the view tag to look up, so the container must tag its views with the
     * literal keys renderNativeAd stores ("NativeTitle", "NativeDescription", "NativeCTA"). A
     * failure on one key is swallowed and the loop moves on. onRendered is then called with null,
     * not with the container; only an exception outside the loop gives onError.
     */
    private fun renderTextElements(viewGroup: ViewGroup?, textElementSet: HashMap<String, String?>) {
        try {
            var element: View?
            for (key in textElementSet.keys.toTypedArray()) {
                try {
                    if (key == "NativeCTA") {
                        element = viewGroup?.findViewWithTag<Button>(key)
                        if (element != null) {
                            element.text = textElementSet[key]
                        }
                    } else if (key == "Rating") {
                        // A rating that does not parse as a float hides the RatingBar instead of
                        // leaving a stale value. Example: "4.5" sets 4.5 stars, while "n/a" makes
                        // the bar GONE.
                        element = viewGroup?.findViewWithTag<RatingBar>(key)
                        try {
                            if (element != null && textElementSet[key] != null)
                                (element as RatingBar).rating = textElementSet[key]!!.toFloat()
                        } catch (e :Exception) {
                            (element as RatingBar).visibility = View.GONE
                        }
                    } else {
                        element = viewGroup?.findViewWithTag(key)
                        if (element != null) (element as TextView).text = textElementSet[key]
                    }
                } catch (ignored: Exception) {
                }
            }
            listener?.onRendered(null)
        } catch (er: Exception) {
            listener?.onError("Unable to render Native Ad")
        }
    }

    /**
     * The file name decides GIF or static. Then, for dynamic display sizes other than 300x250,
     * 160x600, 300x600 and 970x250, a non-empty main image URL takes the icon's place. Non-display
     * ads request a 48x48 icon. URL() throws on a malformed address; that exception reaches
     * renderAd's catch and becomes onError.
     */
    private fun renderIcon(iconLayout: FrameLayout, iconUrl: String) {
        if (adSpot != null && nativeAd != null) {
            val iconUrl1 = URL(iconUrl)
            val fileNameIcon = AdUtils.getFileName(iconUrl1.path)
            Logger.debug(adSpot?.adSpotId + ": File name = " + fileNameIcon)
            if (!TextUtils.isEmpty(fileNameIcon) && fileNameIcon!!.lowercase(Locale.getDefault()).endsWith(".gif")) {
                Logger.debug(adSpot?.adSpotId + ": Icon URL is in GIF Format")
                if (adSpot!!.adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                    var urlToprocess: String? = iconUrl
                    if (displayAdSize != BannerSize.SIZE_300x250.label && displayAdSize != BannerSize.SIZE_160x600.label
                                && displayAdSize != BannerSize.SIZE_300x600.label
                                && displayAdSize != BannerSize.SIZE_970x250.label && !TextUtils.isEmpty(
                            nativeAd!!.imageUrl
                        )
                    ) {
                        urlToprocess = nativeAd!!.imageUrl
                        Logger.debug("Display ad and main image is not null so considering same.Url: $urlToprocess")
                    }
                    // A GIF goes straight into iconLayout, because the download callback replaces
                    // that container's children with the GIF view. fillWidth is left unchanged on
                    // this branch.
                    loadImage(urlToprocess, iconLayout, 0, 0, "iconByteArray", true)
                } else {
                    loadImage(iconUrl, iconLayout, 48, 48, "iconByteArray", true)
                }

            } else {
                // A static icon gets its own ImageView that fills iconLayout. loadImage is given
                // that ImageView, and the download callback later sets the decoded bitmap on it.
                val imgIcon = ImageView(context)

                val layoutparams : ViewGroup.LayoutParams= ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )

                imgIcon.adjustViewBounds = true
                imgIcon.scaleType = ImageView.ScaleType.FIT_XY
                var loadUrl: String? = iconUrl
                if (adSpot!!.adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                    if (displayAdSize != BannerSize.SIZE_300x250.label && displayAdSize != BannerSize.SIZE_160x600.label
                        && displayAdSize != BannerSize.SIZE_300x600.label
                        && displayAdSize != BannerSize.SIZE_970x250.label
                        && !TextUtils.isEmpty(nativeAd!!.imageUrl)
                    ) {
                        loadUrl = nativeAd!!.imageUrl
                        // The main image now fills the icon slot, so a GIF added later by the
                        // download callback uses WRAP_CONTENT instead of full width.
                        fillWidth = false
                        Logger.debug("Display ad and main image is not null so considering same.Url: $loadUrl")
                    } else {
                        imgIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        if (displayAdSize != BannerSize.SIZE_300x250.label) {
                            // setPadding takes pixels, so this inset of 16 does not scale with
                            // screen density. The 300x250 layout is excluded from it.
                            iconLayout.setPadding(16, 16, 16, 16)
                        }
                    }
                    iconLayout.removeAllViews()
                    iconLayout.addView(imgIcon, layoutparams)
                    iconLayout.visibility = View.VISIBLE
                    loadImage(loadUrl, imgIcon, 0, 0, "iconByteArray", false)
                } else {
                    iconLayout.removeAllViews()
                    iconLayout.addView(imgIcon, layoutparams)
                    iconLayout.visibility = View.VISIBLE
                    loadImage(iconUrl, imgIcon, 48, 48, "iconByteArray", false)
                }
            }
        }
    }

    /**
     * Only records a wrapper; nothing is fetched here. renderAd later reads imageMap to build the
     * URL map for MediaCacheDownloader. nativeAd must be non-null, and the key decides which
     * earlier entry is replaced.
     */
    private fun loadImage(url: String?, container: View, iW: Int, iH: Int, imageType: String, isGif: Boolean) {
        if (imageMap == null) {
            imageMap = HashMap()
        }
        imageMap!![imageType] = nativeAd!!.createNativeAdView(url, container, iW, iH, isGif)
        val adViewWrapper = imageMap!![imageType]
        Logger.debug("key: $imageType , image : ${adViewWrapper?.url}")
    }

    /**
     * mainURL only decides between the GIF and static branches. In every branch the URL queued
     * through loadImage is nativeAd.imageUrl. Ad types other than content stream, interstitial and
     * dynamic display queue nothing, and that includes CUSTOM_NATIVE, which renderAd also sends
     * here.
     */
    private fun renderMainImage(mainURL: String?, mediaView: RelativeLayout?) {
        if (mediaView != null && nativeAd != null) {
            try {
                val iconUrl1 = URL(mainURL)
                val fileNameIcon = AdUtils.getFileName(iconUrl1.path)
                Logger.debug(adSpot?.adSpotId + ": File name = " + fileNameIcon)
                // Example: "728x90" becomes ["728", "90"], which is used as width 728 and height
                // 90 in loadImage below. A null displayAdSize gives null, and the dynamic display
                // branches then skip loading.
                val dSize: List<String>? = if (displayAdSize != null) displayAdSize?.split("x") else null //Considered values [w,height]
                if (!TextUtils.isEmpty(fileNameIcon) && fileNameIcon!!.lowercase(Locale.getDefault()).endsWith(".gif")) {
                    Logger.debug(adSpot?.adSpotId + ": Image URL is in GIF Format")
                    when (adSpot?.adType) {
                        AdInterfaceCallback.CONTENT_STREAM, AdInterfaceCallback.INTERSTITIAL -> 
                        {
                           loadImage(nativeAd!!.imageUrl, mediaView, adWidth, adHeight, "mainImageByteArray", true)
                        }
                        AdInterfaceCallback.DYNAMIC_DISPLAY -> {
                            if (dSize != null) {
                                loadImage(nativeAd!!.imageUrl, mediaView, dSize[0].toInt(), dSize[1].toInt(), "mainImageByteArray", true)
                            }
                        }
                        else -> {
                        }
                    }
                } else {
                    // A static image gets a new ImageView that replaces all children of the media
                    // view, so any earlier content in that layout is removed before the download
                    // starts.
                    val imgMain = ImageView(context)

                    var layoutparams : ViewGroup.LayoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    imgMain.adjustViewBounds = true
                    imgMain.scaleType = ImageView.ScaleType.FIT_XY
                    mediaView.removeAllViews()
                    mediaView.addView(imgMain, layoutparams)
                    mediaView.visibility = View.VISIBLE
                    when (adSpot?.adType) {
                        AdInterfaceCallback.CONTENT_STREAM,
                        AdInterfaceCallback.INTERSTITIAL ->
                        {

                            var imageName: String? = null
                            if (nativeAd != null) {
                                imageName = nativeAd?.imageUrl
                            }
                            Logger.debug(" main content stream :$imageName")
                            loadImage(nativeAd!!.imageUrl, imgMain, adWidth, adHeight, "mainImageByteArray", false)
                            Logger.debug("image added")
                        }

                        AdInterfaceCallback.DYNAMIC_DISPLAY ->
                            if(dSize != null) {
                            Logger.debug("dynamic sizes : ${dSize[0].toInt()} x ${dSize[1].toInt()}")
                            loadImage(nativeAd!!.imageUrl, imgMain, dSize[0].toInt(), dSize[1].toInt(), "mainImageByteArray", false)
                        }
                        else -> {
                        }
                    }
                }
            } catch (ex: Exception) {
                // Failures here, such as a malformed URL or a non-numeric size part, are only
                // printed. renderAd carries on, and the image is simply absent from imageMap.
                ex.printStackTrace()
            }

        } else {
            Logger.debug("No mediaLayout available to render image")
        }
    }

    /**
     * Fills adContainer from nativeAd in a fixed order: title, CTA, description, icon, main image,
     * then secondary fields. It then moves the container under rootLayout, registers it and starts
     * the image downloads. The listener hears the result from the download callback. It hears
     * onError directly when no image was queued, or when the main image is missing for a non-video
     * ad.
     */
    private fun renderAd() {

        try {
            adContainer?.visibility = View.VISIBLE
            val titleView = adContainer?.findViewWithTag<TextView>(NativeAdLayoutIds.holder.titleTag())
            val iconLayout = adContainer?.findViewWithTag<FrameLayout>(NativeAdLayoutIds.holder.iconLayoutTag())
            // The CTA is looked up by tag and stored in the field, so the tracker registration,
            // setCtaVisibility and focusOnCta can use it later.
            ctaView = adContainer?.findViewWithTag(NativeAdLayoutIds.holder.ctaTag())
            val mediaLayoutView = adContainer?.findViewWithTag<RelativeLayout>(NativeAdLayoutIds.holder.mediaLayoutTag())
            if (mediaLayoutView != null) {
                // The first child of the media layout is kept only when it is a ViewGroup that is
                // not an InstreamAdHandler; otherwise childContainer is set to null.
                childContainer =
                    if (mediaLayoutView.childCount > 0 && mediaLayoutView.getChildAt(0) is ViewGroup &&
                        mediaLayoutView.getChildAt(0) !is InstreamAdHandler
                    ) mediaLayoutView.getChildAt(0) as ViewGroup? else null
            }
            val descriptionView = adContainer?.findViewWithTag<TextView>(NativeAdLayoutIds.holder.descriptionTag())
            val title = nativeAd?.title
            val ctaText = nativeAd?.ctaText
            val description = nativeAd?.description
            if (titleView != null) {
                if (!TextUtils.isEmpty(title)) {
                    //If ad is Dynamic Display and 728x90 or 970x90 then verify device type i.e STB and set font size to 20 for title
                    if (adSpot?.adType == AdInterfaceCallback.DYNAMIC_DISPLAY && (AdUtils.isSetTopBox(context) || AdUtils.getDeviceType(context) == 4) && (displayAdSize == BannerSize.SIZE_728x90.label || displayAdSize == BannerSize.SIZE_970x90.label)) {
                        Logger.debug("device type is STB so setting font to 20")
                        titleView.textSize = 20.0.toFloat()
                        titleView.maxLines = 2
                    }
                    titleView.text = title

                } else {
                    titleView.visibility = View.INVISIBLE
                }
            }

            // With no click URL at all, the CTA becomes INVISIBLE and keeps its space, and none of
            // the styling below runs.
            if (TextUtils.isEmpty(nativeAd?.getClickUrl())) {
                ctaView?.visibility = View.INVISIBLE
            } else {
                // A click URL can be present while the native click URL is empty. In that case the
                // CTA is GONE, but the colour styling below is still applied to it.
                if (!TextUtils.isEmpty(nativeAd!!.getNativeClickUrl())) {
                    if (!TextUtils.isEmpty(ctaText) && ctaView != null) {
                        ctaView!!.text = ctaText
                    } else{
                        ctaView?.text = "Click"
                    }
                    // When clickType is not "0", the CTA starts GONE; setCtaVisibility(true) can
                    // still show it once later.
                    if (allowClick) {
                        ctaView?.visibility = View.VISIBLE
                    } else {
                        ctaView?.visibility = View.GONE
                    }
                } else {
                    Logger.debug("ctaUrl is empty so hiding CTA button")
                    ctaView?.visibility = View.GONE
                }
                // Custom layouts keep their own CTA look. Built-in layouts get a background, a
                // text colour from nativeAd or from the colour resource, and an optional fill
                // colour.
                if (!useCustomLayout) {
                    if (adSpot!!.adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                        ctaView?.setBackgroundResource(R.drawable.jio_cta_background)
                    }
                    if (AdUtils.isValidColor(nativeAd?.ctaTextColor)) {
                        ctaView?.setTextColor(Color.parseColor(nativeAd?.ctaTextColor))
                    } else {
                        // Without a valid text colour, the colour comes from
                        // ColorResourceIds.drawableId. A null context makes the non-null assertion
                        // throw, which the outer catch turns into onError.
                        ctaView?.setTextColor(context?.resources?.getColor(ColorResourceIds.drawableId)!!)
                    }
                    if (AdUtils.isValidColor(nativeAd?.ctaBackgroundColor)) {
                        // The background is set first and then cast to GradientDrawable, so the
                        // jio_cta_gradient resource must inflate to a GradientDrawable; otherwise
                        // the cast fails into the outer catch.
                        ctaView?.setBackgroundResource(R.drawable.jio_cta_gradient)
                        val drawable = ctaView?.background as GradientDrawable
                        drawable.setColor(Color.parseColor(nativeAd?.ctaBackgroundColor))
                    }
                }
            }


            // Unlike the title, which becomes INVISIBLE, an empty description is GONE and gives
            // its space to the other views.
            if (descriptionView != null) {
                if (!TextUtils.isEmpty(description)) {
                    //If ad is Dynamic Display and 728x90 or 970x90 then verify device type i.e STB and set font size to 14 for description
                    if (adSpot?.adType == AdInterfaceCallback.DYNAMIC_DISPLAY && (AdUtils.isSetTopBox(context) || AdUtils.getDeviceType(context) == 4) && (displayAdSize == BannerSize.SIZE_728x90.label || displayAdSize == BannerSize.SIZE_970x90.label)) {
                        Logger.debug("device type is STB so setting description text font to 14")
                        descriptionView.textSize = 14.0.toFloat()
                    }
                    descriptionView.text = description
                    descriptionView.visibility = View.VISIBLE
                } else {
                    descriptionView.visibility = View.GONE
                }
            }

            // Kotlin binds && tighter than ||, so the ad-type check guards only the 728x90
            // comparison; 320x100 or 970x90 take this branch for any ad type. In that branch, an
            // empty main image URL leaves iconLayout as it was.
            if(iconLayout!=null){
            if (nativeAd != null && !TextUtils.isEmpty(nativeAd!!.iconUrl)) {
                renderIcon(iconLayout, nativeAd!!.iconUrl!!)
            } else if (adSpot?.adType == AdInterfaceCallback.DYNAMIC_DISPLAY && displayAdSize == BannerSize.SIZE_728x90.label
                            || displayAdSize == BannerSize.SIZE_320x100.label || displayAdSize == BannerSize.SIZE_970x90.label
            ) {
                //When we not received logo url then we kept small image for small sizes and we have main image we are considering main image
                if (!TextUtils.isEmpty(nativeAd!!.imageUrl)) {
                    Logger.debug("icon url is null and main image is available so considering main image")
                    renderIcon(iconLayout, nativeAd!!.imageUrl!!)
                    // fillWidth is cleared after renderIcon has already run, but the GIF layout
                    // choice reads it only later, in the download callback, so the new value is
                    // seen there.
                    fillWidth = false
                }
            } else {
                // To hide the Native Icon View if no iconUrl is provided
                Logger.debug("icon layout is null so making it invisible")
                iconLayout.visibility = View.GONE
            }

            }

            // Only these four ad types attach a main image. A custom image is used only for custom
            // layouts. With neither URL present, a non-video ad stops with onError before the
            // container is attached.
            if (mediaLayoutView != null) {
               // check whether MainUrl is to be used to Attach Image (Content Stream, Dynamic Display Layout and Custom Native Layout)
                if (adSpot?.adType == AdInterfaceCallback.CONTENT_STREAM
                    || adSpot?.adType == AdInterfaceCallback.CUSTOM_NATIVE
                    || adSpot?.adType == AdInterfaceCallback.INTERSTITIAL
                    || adSpot?.adType == AdInterfaceCallback.DYNAMIC_DISPLAY
                ) {
                    if (useCustomLayout && !TextUtils.isEmpty(nativeAd!!.customImage)) {
                        val customImageUrl = nativeAd?.customImage
                        Logger.debug("custom image url-->$customImageUrl")
                        renderMainImage(customImageUrl, mediaLayoutView)
                    } else if (!TextUtils.isEmpty(nativeAd!!.imageUrl)) {
                        val imageUrl = nativeAd?.imageUrl
                        Logger.debug("Main image url-->$imageUrl")
                        renderMainImage(imageUrl, mediaLayoutView)
                    } else {
                        Logger.warn("Main Image Url is not present")
                        // The early return needs a listener and a non-video ad. Example: a video
                        // ad with no image URL skips it and goes on to attach and register the
                        // container.
                        if (listener != null && !nativeAd!!.isNativeVideoAd()) {
                            if (listener != null) {
                                listener?.onError("Insufficient elements for Native Ad")
                            }
                            return
                        }
                    }

                }
            }

            // render secondary native elements
            val secondaryTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.secondaryTextTag())
            // The secondary fields are optional. A missing tag is ignored, an empty value hides
            // the view with GONE, and a tag on the wrong view type is only logged.
            val ratingBar = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.ratingBarTag())
            val ratingTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.ratingTextTag())
            val adIdentifierTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.adIdentifierTag())
            val priceTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.priceTag())
            val phoneTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.phoneTag())
            val likesTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.likesTag())
            val displayUrlTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.displayUrlTag())
            val downloadsTextView = adContainer?.findViewWithTag<View>(NativeAdLayoutIds.holder.downloadsTag())
           try {
               if (secondaryTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd!!.secondaryText)) {
                       if (secondaryTextView is TextView) {
                           secondaryTextView.text = nativeAd!!.secondaryText
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.secondaryTextTag() + " must be tagged on a TextView")
                       }
                   } else {
                       secondaryTextView.visibility = View.GONE
                   }
               }
                  if(ratingBar != null){
                        if(!TextUtils.isEmpty(nativeAd!!.starRating)){
                            if(ratingBar is RatingBar){
                                // A starRating that does not parse throws here. The catch below
                                // logs it, and the fields handled after the rating bar (downloads
                                // through rating text) are then left unset.
                                ratingBar.rating = nativeAd?.starRating?.toFloat()!!
                            } else {
                                Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.ratingBarTag() + " must be tagged on a RatingBar")
                            }
                        } else {
                            // we hide the rating bar as we dont have any values
                            ratingBar.visibility = View.GONE
                          }
                  }
               if (downloadsTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd?.downloads)) {
                       if (downloadsTextView is TextView) {
                           downloadsTextView.text = nativeAd?.downloads
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.downloadsTag() + " must be tagged on a TextView")
                       }
                   } else {
                       downloadsTextView.visibility = View.GONE
                   }
               }
               if (displayUrlTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd?.displayUrl)) {
                       if (displayUrlTextView is TextView) {
                           displayUrlTextView.text = nativeAd?.displayUrl
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.displayUrlTag() + " be tagged on a TextView")
                       }
                   } else {
                       displayUrlTextView.visibility = View.GONE
                   }
               }
               if (likesTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd?.likes)) {
                       if (likesTextView is TextView) {
                           likesTextView.text = nativeAd?.likes
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.likesTag() + " must be tagged on a TextView")
                       }
                   } else {
                       likesTextView.visibility = View.GONE
                   }
               }
               if (phoneTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd?.phone)) {
                       if (phoneTextView is TextView) {
                           phoneTextView.text = nativeAd?.phone
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.phoneTag() + " must be tagged on a TextView")
                       }
                   } else {
                       phoneTextView.visibility = View.GONE
                   }
               }
               if (priceTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd?.price)) {
                       if (priceTextView is TextView) {
                           priceTextView.text = nativeAd?.price
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.priceTag() + " must be tagged on a TextView")
                       }
                   } else {
                       priceTextView.visibility = View.GONE
                   }
               }
               if (adIdentifierTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd?.adIdentifier)) {
                       if (adIdentifierTextView is TextView) {
                           adIdentifierTextView.text = nativeAd?.adIdentifier
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.adIdentifierTag() + " must be tagged on a TextView")
                       }
                   } else {
                       adIdentifierTextView.visibility = View.GONE
                   }
               }
               if (ratingTextView != null) {
                   if (!TextUtils.isEmpty(nativeAd?.rating)) {
                       if (ratingTextView is TextView) {
                           ratingTextView.text = nativeAd?.rating
                       } else {
                           Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.ratingTextTag() + " must be tagged on a TextView")
                       }
                   } else {
                       ratingTextView.visibility = View.GONE
                   }
               }
           } catch (ex: Exception) {
               Logger.warn(adSpot?.adSpotId + ": Exception in rendering secondry native elements " + AdUtils.getStackTraceString(ex))
           }

            // A View can have only one parent, and addView throws if it still has one. The
            // container is therefore detached first; this matters when a custom container is
            // reused.
            if (adContainer?.parent != null) {
                (adContainer?.parent as ViewGroup).removeView(adContainer)
            }

            rootLayout?.addView(adContainer)
            // Registration happens before any image has downloaded, so clicks on the CTA are
            // tracked even while images are still loading.
            registerWithTracker(mediaLayoutView)
            // Builds a key-to-URL map for the downloader from the non-null wrappers. The callback
            // reads results back under the same keys, such as "iconByteArray".
            if (imageMap != null && imageMap?.size != 0) {
                val map :  HashMap<String,String?>  = HashMap()
                for (key in imageMap?.keys!!) {
                    val wrapper: AdViewWrapper? = imageMap?.get(key)
                    if (wrapper != null) {
                        map[key] = wrapper.url
                    }
                }

                // Called with the download results. For each queued key it either plays a GIF
                // inside the wrapper's container or decodes a bitmap into its ImageView. A key
                // missing from the response, null data or a null context marks the render as
                // failed, but the remaining keys are still processed.
                imageCallback = object : DownloadCallback {
                    override fun onComplete(response: Map<String, FileResult>?) {
                        if (imageMap != null && response != null) {
                            var allDownloaded = true
                            for (key in imageMap?.keys!!) {
                                val wrapper: AdViewWrapper? = imageMap?.get(key)
                                if (wrapper != null && response.containsKey(key)) {
                                    val fileResult = response[key]
                                    if (fileResult?.data != null) {
                                        wrapper.data = fileResult.data as ByteArray
                                        val bytes = wrapper.data
                                        if (bytes != null && context != null) {
                                            if (wrapper.isGif()) {
                                                Logger.debug("isGif")
                                                val group = wrapper.container
                                                if (group != null) {
                                                    var params: ViewGroup.LayoutParams
                                                    // Each GIF gets a fresh view from
                                                    // GifLoader(...).load(). The view replaces the
                                                    // container's children before the bytes are set and
                                                    // play starts.
                                                    val view = GifLoader(context!!).load()
                                                    if (adSpot?.adType == AdInterfaceCallback.DYNAMIC_DISPLAY) {
                                                        // Display GIFs get a 5-pixel inset on every side.
                                                        // setPadding uses pixels, so this does not scale
                                                        // with density.
                                                        group.setPadding(5, 5, 5, 5)
                                                    }
                                                    if (!fillWidth) {
                                                        params = ViewGroup.LayoutParams(
                                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                                        )
                                                        group.removeAllViews()
                                                        group.addView(view as View, params)
                                                    } else {
                                                        params = ViewGroup.LayoutParams(
                                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                                        )
                                                        group.removeAllViews()
                                                        group.addView(view as View, params)
                                                    }
                                                    group.visibility = View.VISIBLE

                                                    view.setGifBytes(bytes)
                                                    view.play()
                                                }
                                            } else {
                                                Logger.debug("setting bitmap file $key")
                                                // The bytes are decoded with the wrapper's requested
                                                // width and height. Non-GIF entries were built from
                                                // an ImageView, and imageView is asserted non-null
                                                // here.
                                                val bMap: Bitmap? = AdUtils.decodeSampledBitmap(
                                                    bytes, 0, bytes.size, wrapper.width, wrapper.height
                                                )
                                                wrapper.imageView!!.setImageBitmap(bMap)
                                            }
                                        } else {
                                            allDownloaded = false
                                            Logger.warn("Rendition of image for key $key unsuccessful")
                                        }
                                    } else {
                                        allDownloaded = false
                                        Logger.warn("Rendition of image for key $key unsuccessful")
                                    }
                                } else {
                                    allDownloaded = false
                                    Logger.warn("Rendition of image for key $key unsuccessful")
                                }
                                // Counts every imageMap key, including ones whose result failed,
                                // so that the comparison below fires after a single pass over the
                                // map.
                                loadedCount++
                            }

                            // Example: icon and main image give a map of size 2, so loadedCount
                            // reaches 2 and the result is reported. If an imageMap value were
                            // null, the map would be smaller than the key count, and neither
                            // callback would run.
                            if (listener != null && map.size == loadedCount) {
                                if (allDownloaded) {
                                    listener?.onRendered(rootLayout)
                                } else {
                                    listener?.onError("Native ad rendition error")
                                }
                                loadedCount = 0
                            }
                        } else {
                            // A null response, or an imageMap already cleared by destroy, goes
                            // straight to an error. After destroy the listener is null, so nothing
                            // is reported.
                            listener?.onError("Native ad rendition error")
                        }
                    }
                }

                // The downloader is given the URL map and this callback. The results come back in
                // onComplete keyed like the map.
                imageCallback?.let {
                    val downloader = MediaCacheDownloader(context!!, map, "", "",
                        false, JioAds.AdMediaType.IMAGE, it, true, "")
                    downloader.start()
                }
            } else {
                Logger.debug("${adSpot?.adSpotId} :all the ad image urls are null")
                listener?.onError("Insufficient elements for Native Ad")
            }
        } catch (ex: Exception) {
            Logger.warn(AdUtils.getStackTraceString(ex))
            listener?.onError("Error while Rendering Ad")
            loadedCount = 0
        }
    }

    /**
     * For UNIFIED_AD sources only 300x250 (tagged "ContentStream") and 320x50 or 300x50 (tagged
     * "Infeed") are accepted, and rendering is left to registerNativeAd. Otherwise a layout is
     * chosen from the host parent's measured size, or the host's custom container is used, before
     * renderAdSafely.
     */
    fun setupDisplayAd() {
        try {
            rootLayout = RelativeLayout(context)
            if (nativeAd?.adSource != null && nativeAd != null && nativeAd!!.adSource!!.contains("UNIFIED_AD")) {

                if (displayAdSize == BannerSize.SIZE_300x250.label) {
                    rootLayout?.tag = "ContentStream"
                } else if ((displayAdSize == BannerSize.SIZE_320x50.label) || (displayAdSize == BannerSize.SIZE_300x50.label)) {
                    rootLayout?.tag = "Infeed"
                } else {
                    listener?.onError("Wrong Ad size received")
                    return
                }
                nativeAd?.registerNativeAd(context!!, adSpot, rootLayout, rootLayout, null)
                // Handler() binds to the Looper of the calling thread, so this method must run on
                // a thread that has one. onRendered then arrives about 1000 ms later on that
                // thread, and any exception it throws is dropped.
                val handler : Handler = Handler()
                handler.postDelayed(object : Runnable{
                    override fun run() {
                        try {
                            listener?.onRendered(rootLayout)
                        } catch (ex: Exception){

                        }
                    }
                }, 1000)
                return

            } else {
                if (context != null) {
                    if (adSpot?.parent is ViewGroup) {
                        if (adSpot?.customNativeContainer == null) {
                            setCustomLayout(false)
                            // The size search starts from the largest banner, 970x250, and falls
                            // back through smaller sizes. It also stores the chosen size in
                            // displayAdSize, which the code below splits.
                            val layoutName = resolveLayoutName(BannerSize.SIZE_970x250.label)
                            if (layoutName == "") {
                                listener?.onError("Wrong Ad size received")
                                return
                            }

                            // getIdentifier returns 0 for an unknown name. The inflate call then
                            // throws, and the catch reports that exception's message through
                            // onError.
                            adContainer =
                                LayoutInflater.from(context)
                                    .inflate(context!!.resources.getIdentifier(layoutName, "layout", context?.packageName), null) as RelativeLayout

                            Logger.debug("Selected displayAdSize $displayAdSize")

                            // Example: "320x100" gives "320" and "100"; both are converted from dp
                            // to pixels and set as the container's fixed layout size.
                            val dSize = displayAdSize!!.split("x").toTypedArray() //Contains [w,h]

                            val dispWidth = dSize[0]
                            val dispHeight = dSize[1]
                            val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
                                AdUtils.dpToPx(dispWidth.toFloat()),
                                AdUtils.dpToPx(dispHeight.toFloat())
                            )   //Width and Height in dp
                            adContainer!!.layoutParams = params
                            Logger.debug(adSpot?.adSpotId + ":layoutName: " + layoutName + ". Display ad width: " + dispWidth + ",height: " + dispHeight)
                        } else { // the client has already added a custom layout
                            // The host-supplied container is used as it is. It is detached only
                            // when its parent is a RelativeLayout; any other parent is left for
                            // renderAd to remove.
                            setCustomLayout(true)
                            adContainer = adSpot?.customNativeContainer
                            if (adContainer?.parent != null && adContainer?.parent is RelativeLayout) {
                                (adContainer?.parent as RelativeLayout).removeView(adContainer)
                            }
                            if (adContainer == null) {
                                listener?.onError("Passed custom layout is not valid")
                                return
                            }
                        }
                    } else {
                        Logger.warn("Parent of JioAdView is not ViewGroup")
                    }
                } else {
                    Logger.warn("Parent of JioAdView is not ViewGroup")
                }
            }

            renderAdSafely()

        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onError(e.message)
        }
    }

    /**
     * Always uses the content-stream layout with no size search, so displayAdSize stays as it was.
     * With a null context nothing is set up and the listener is not called.
     */
    fun setupContentStream() {
        try {

            if (context != null) {
                rootLayout = RelativeLayout(context)
                Logger.debug(adSpot?.adSpotId + ": Inside setNativeContentStream")

                // Same UNIFIED_AD path as the display setup, but always tagged "ContentStream" and
                // without a size check.
                if (nativeAd?.adSource != null && nativeAd != null && nativeAd!!.adSource!!.contains("UNIFIED_AD")) {
                    rootLayout?.tag = "ContentStream"
                    nativeAd?.registerNativeAd(context!!, adSpot, rootLayout, rootLayout, null)
                    val handler : Handler = Handler()
                    handler.postDelayed(object : Runnable{
                        override fun run() {
                            try {
                                listener?.onRendered(rootLayout)
                            } catch (ex: Exception){

                            }
                        }
                    }, 1000)

                    return
                } else {

                    if (adSpot?.customNativeContainer == null) {
                        setCustomLayout(false)
                        adContainer =
                            LayoutInflater.from(context)
                                .inflate(
                                    context!!.resources.getIdentifier("jio_content_stream", "layout", context?.packageName),
                                    null
                                ) as RelativeLayout
                    } else {
                        setCustomLayout(true)
                        adContainer = adSpot?.customNativeContainer
                        if (adContainer?.parent != null && adContainer?.parent is RelativeLayout) {
                            (adContainer?.parent as RelativeLayout).removeView(adContainer)
                        }
                        if (adContainer == null) {
                            listener?.onError("Passed custom layout is not valid")
                            return
                        }
                    }
                }


                renderAdSafely()

            }
        } catch (ex: Exception) {
            Logger.warn(AdUtils.getStackTraceString(ex))
            listener?.onError(ex.message)
        }
    }

    /**
     * rootLayout is created before the context check. The UNIFIED_AD path is tagged "Infeed".
     * Otherwise the in-feed layout is chosen by device type, or the custom container is used.
     */
    fun setupInfeedAd() {
        try {
            rootLayout = RelativeLayout(context)
            Logger.debug(adSpot?.adSpotId + ": Inside setNativeInfeedAd")
            if (context != null) {
                if (nativeAd?.adSource != null && nativeAd != null && nativeAd!!.adSource!!.contains("UNIFIED_AD")) {
                    rootLayout?.tag = "Infeed"
                    nativeAd?.registerNativeAd(context!!, adSpot, rootLayout, rootLayout, null)
                    val handler : Handler = Handler()
                    handler.postDelayed(object : Runnable{
                        override fun run() {
                            try {
                                listener?.onRendered(rootLayout)
                            } catch (ex: Exception){

                            }
                        }
                    }, 1000)
                    return

                }
            }

            // This condition is false both when a custom container exists and when context is
            // null, so both cases take the custom-container branch below.
            if (context != null && (adSpot?.customNativeContainer == null)) {

                setCustomLayout(false)

                var layoutName = ""
                // device type 4 is handled like a set-top box
                if (!AdUtils.isSetTopBox(context) && AdUtils.getDeviceType(context) != 4) {
                    layoutName = "jio_in_feed"
                } else {
                    layoutName = "jio_in_feed_728x90" //Handling for STB for 728x90
                }

                Logger.info(adSpot?.adSpotId + ": " + layoutName)
                adContainer =
                    LayoutInflater.from(context)
                        .inflate(context!!.resources.getIdentifier(layoutName, "layout", context?.packageName), null) as RelativeLayout

            } else {
                setCustomLayout(true)
                adContainer = adSpot?.customNativeContainer
                if (adContainer?.parent != null && adContainer?.parent is RelativeLayout) {
                    (adContainer?.parent as RelativeLayout).removeView(adContainer)
                }
                if (adContainer == null) {
                    listener?.onError("Passed custom layout is not valid")
                    return
                }
            }
            renderAdSafely()

        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onError(e.message)
        }
    }

    /**
     * Delegates to nativeAd; after destroy this does nothing.
     */
    override fun fireImpressions() {
        nativeAd?.fireImpressionTrackers()
    }

    /**
     * Tries sizes in a fixed chain: 970x250, 970x90, 728x90, 320x100, 320x50, 300x600, 300x250,
     * 300x50, 160x600. Each step needs the parent's pixel width and height to be at least the size
     * converted from dp. Every step overwrites displayAdSize, so when nothing fits it is left at
     * 160x600 and "" is returned.
     */
    fun resolveLayoutName(displayAdSizeR: String): String {


        if (adSpot?.parent != null) {
            displayAdSize = displayAdSizeR
            // The parent's width and height are 0 until layout has run, so a call made before that
            // falls through the whole chain to "". The caller then reports a wrong ad size.
            val adSpotWidth = (adSpot?.parent as ViewGroup).width
            val adSpotHeight = (adSpot?.parent as ViewGroup).height

            var returnLayoutName = ""

            //Convert to px so that we can compare with values in px
            val width970 = AdUtils.dpToPx(970.toFloat())
            val width728 = AdUtils.dpToPx(728.toFloat())
            val width600 = AdUtils.dpToPx(600.toFloat())
            val width320 = AdUtils.dpToPx(320.toFloat())
            val width300 = AdUtils.dpToPx(300.toFloat())
            val width250 = AdUtils.dpToPx(250.toFloat())
            val width160 = AdUtils.dpToPx(160.toFloat())
            val width100 = AdUtils.dpToPx(100.toFloat())

            val height90 = AdUtils.dpToPx(90.toFloat())
            val height50 = AdUtils.dpToPx(50.toFloat())

            // Example: a parent measuring 360x300 dp fails 970 and 728 wide, then fits 320 by 100,
            // so displayAdSize becomes "320x100" and the 320x100 layout name is returned. An
            // unknown label returns "" without recursing.
            if (displayAdSizeR == BannerSize.SIZE_970x250.label) {
                if (width970 <= adSpotWidth && width250 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout_970_250"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_970x90.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_970x90.label) {
                if (width970 <= adSpotWidth && height90 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_728x90.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_728x90.label) {
                if (width728 <= adSpotWidth && height90 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_320x100.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_320x100.label) {
                if (width320 <= adSpotWidth && width100 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout_320_100"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_320x50.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_320x50.label) {
                if (width320 <= adSpotWidth && height50 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_300x600.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_300x600.label) {
                if (width300 <= adSpotWidth && width600 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout_300_600"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_300x250.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_300x250.label) {
                if (width300 <= adSpotWidth && width250 <= adSpotHeight) {
                    returnLayoutName = "jio_content_stream"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_300x50.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_300x50.label) {
                if (width300 <= adSpotWidth && height50 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout"
                } else {
                    returnLayoutName = resolveLayoutName(BannerSize.SIZE_160x600.label)
                }
            } else if (displayAdSizeR == BannerSize.SIZE_160x600.label) {
                if (width160 <= adSpotWidth && width600 <= adSpotHeight) {
                    returnLayoutName = "jio_dynamic_ad_layout_160_600"
                }
            }

            return returnLayoutName
        } else {
            return ""
        }
    }

    /**
     * Acts on the first call only. It can show the CTA when a native click URL exists, but never
     * hides it. ctaView must already have been found by renderAd, or this call has no visible
     * effect.
     */
    override fun setCtaVisibility(isVisible: Boolean) {
        if (!ctaVisibilityApplied && nativeAd != null) {
            if (isVisible && !TextUtils.isEmpty(nativeAd!!.getNativeClickUrl())) {
                ctaView?.visibility = View.VISIBLE
            }
            ctaVisibilityApplied = true
            Logger.debug("setCtaButtonVisibility() called")
        }
    }

    /**
     * Renders into views the caller owns. useCustomLayout is not changed here, so the CTA styling
     * follows whatever the last setCustomLayout call chose (false by default).
     */
    fun bindAndRender(parentView: ViewGroup?, nativeContainer: RelativeLayout?) {
        try {
            adContainer = nativeContainer
            rootLayout = parentView
            renderAd()
        } catch (ex: Exception) {
            Logger.warn(AdUtils.getStackTraceString(ex))
            listener?.onError(ex.message)
        }
    }

    /**
     * Inside this method, listener is the parameter, which shadows the listener field; it is
     * forwarded to nativeAd unchanged.
     */
    override fun onAdDataReady(listener: NativeAdData?) {
        nativeAd?.setAdData(listener)
    }

    /**
     * renderAd catches its own exceptions; this wrapper turns anything that still escapes into
     * onError with the exception message.
     */
    fun renderAdSafely(){
        try {
            renderAd()
        } catch (ex : Exception) {
            Logger.warn(AdUtils.getStackTraceString(ex))
            listener?.onError(ex.message)
        }
    }

    /**
     * Renders into a caller-supplied container c. It validates custom-native requirements, builds
     * a map of text values and a map of image wrappers, and collects clickable views. Only after
     * the downloads finish does it set the text, register c with nativeAd and make adSpot visible.
     * Validation failures call reportError or onError and stop.
     */
    fun renderNativeAd(c: ViewGroup?) {
        try {
            val textElementSet = HashMap<String, String?>()
            c?.visibility = View.VISIBLE

            //Main processing loop (creates a datamodel for view rendering)
            val url = HashMap<String, AdViewWrapper>()
            val clickableViews: ArrayList<View> = arrayListOf()
            // Download results are matched back by these keys ("customImageByteArray",
            // "iconByteArray", "mainImageByteArray"), so each key must stay unique within url.
            val key = "customImageByteArray"
            val customImage = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.customImageLayoutTag())
            val iconLayout = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.iconLayoutTag())
            val mediaViewLayout = c?.findViewWithTag<ViewGroup>(NativeAdLayoutIds.holder.mediaLayoutTag())
            if (mediaViewLayout != null) {
                childContainer =
                    if (mediaViewLayout.childCount > 0 && mediaViewLayout.getChildAt(0) is ViewGroup && mediaViewLayout.getChildAt(0) !is InstreamAdHandler)
                        mediaViewLayout.getChildAt(
                            0
                        ) as ViewGroup else null
            }

            if (adSpot?.adType == AdInterfaceCallback.CUSTOM_NATIVE) {

                // Custom-native checks apply only to non-video ads. Missing media and custom-image
                // views with no main URL is an error. A custom-image view alone needs getAdSize
                // and a custom image URL. When both views exist and the custom URL is null, the
                // custom image is skipped and the main image is used.
                if ((customImage == null) && mediaViewLayout != null && (nativeAd?.imageUrl.isNullOrEmpty())
                    && nativeAd != null && !nativeAd!!.isNativeVideoAd()
                ) {
                    reportError("Main image not available in response")
                    return
                } else if (mediaViewLayout == null && (customImage != null) && nativeAd?.getAdSize() == null
                    && nativeAd != null && !nativeAd!!.isNativeVideoAd()
                ) {
                    reportError("Custom size not set to render custom image")
                    return
                } else if (customImage != null && (nativeAd?.customImage == null) && nativeAd != null && !nativeAd!!.isNativeVideoAd()) {
                    if (mediaViewLayout != null) {
                        Logger.debug("${adSpot?.adSpotId}: Custom size invalid, so ignoring custom image")
                    } else {
                        reportError("Requested size not available in response")
                        return
                    }
                }
            }
            /** Handle non-media media elements
             * Ad Title(TextView)
             * Ad Description(TextView)
             * Ad CTA(Button)
             *
             * Handle media elements
             * Custom Image(optional)
             * Main Image
             * Ad Icon/Logo
             *
             * Handle rest elements
             * secondryTextView
             * ratingTextView
             * ratingBarTag
             * displayUrlTag
             * likesTag
             * downloadsTag
             * phoneTag
             * priceTag
             * adIdentifierTag
             */
            // set when at least one clickable view has been registered
            var hasClickableView = false

//            Custom image
            val customImageView: ViewGroup?
            if (customImage != null) {
                // The custom-image slot must be a ViewGroup, because it hosts either a GIF view or
                // a new ImageView. Any other view type is logged and treated as absent.
                if (customImage is ViewGroup) {
                    customImageView = customImage
                } else {
                    customImageView = null
                    Logger.warn(adSpot?.adSpotId + ": jio_native_custom_image_layout must be tagged on a ViewGroup")
                }
            } else {
                customImageView = null
            }
            //When custom image view is present and custom image not set, hide customImageView
            //If custom image view is present and customImage url exist, render customImage
            if (customImageView != null) {
                if (nativeAd != null && nativeAd!!.customImage != null) {
                    val customImageUrl = nativeAd?.customImage
                    if (customImageUrl != null && !TextUtils.isEmpty(customImageUrl)) {
                        Logger.debug(adSpot?.adSpotId + ": custom Image URL=" + customImageUrl)
                        val customImageUrl1 = URL(customImageUrl)
                        val fileNameCustomImage = AdUtils.getFileName(customImageUrl1.path)
                        Logger.debug(adSpot?.adSpotId + ": Custom image File name = " + fileNameCustomImage)
                        if (!TextUtils.isEmpty(fileNameCustomImage) && fileNameCustomImage!!.lowercase(Locale.getDefault()).endsWith(".gif")) {
                            Logger.debug(adSpot?.adSpotId + ": Custom Image URL is in GIF Format")
                            // GIF custom images are sized from adWidth and adHeight and play
                            // inside customImageView. Static ones get a fresh ImageView that
                            // replaces the slot's children.
                            url[key] = AdViewWrapper(customImageUrl, customImageView, adWidth, adHeight, true)
                        } else {
                            val imgCustomImage = ImageView(context)
                            imgCustomImage.adjustViewBounds = true
                            imgCustomImage.scaleType = ImageView.ScaleType.FIT_XY

                            val layoutparams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            customImageView.removeAllViews()
                            customImageView.addView(imgCustomImage, layoutparams)
                            customImageView.visibility = View.VISIBLE
                            url[key] = AdViewWrapper(customImageUrl, imgCustomImage, adWidth, adHeight, false)
                        }

                        // A view joins the click registration only when its layout made it
                        // clickable. hasClickableView records that, so the title fallback further
                        // on can be skipped.
                        if(customImageView.isClickable) {
                            clickableViews.add(customImageView)
                            hasClickableView = true
                        }
                    } else {
                        customImageView.visibility = View.GONE
                    }
                } else {
                    customImageView.visibility = View.GONE
                }
            }
            val iconImageView: ViewGroup?

//           Ad Icon container
            if (iconLayout != null) {
                if (iconLayout is ViewGroup) {
                    iconImageView = iconLayout
                } else {
                    iconImageView = null
                    Logger.warn(adSpot?.adSpotId + ": jio_native_icon_layout must be tagged on a ViewGroup")
                }
            } else {
                iconImageView = null
            }

            // With no icon URL, a random bundled icon fills the slot instead. That icon is not
            // added to the download map, so it appears immediately.
            if (iconImageView != null && nativeAd != null) {
                var randomIconNeeded = true

//                Ad Icon
                if (!TextUtils.isEmpty(nativeAd?.iconUrl)) {
                    randomIconNeeded = false
                    val iconUrl = nativeAd?.iconUrl
                    Logger.debug("${adSpot?.adSpotId}: icon URL=$iconUrl")
                    val iconUrl1 = URL(iconUrl)
                    val fileNameIcon = AdUtils.getFileName(iconUrl1.path)
                    Logger.debug(adSpot?.adSpotId + ": Icon image file name = " + fileNameIcon)

                    if (!TextUtils.isEmpty(fileNameIcon) && fileNameIcon!!.lowercase(Locale.getDefault()).endsWith(".gif")) {
                        Logger.debug(adSpot?.adSpotId + ": Icon URL is in GIF Format")
                        // Icons are requested at a fixed 80x80, whatever the slot size.
                        url["iconByteArray"] = AdViewWrapper(iconUrl!!, iconImageView, 80, 80, true)

                    } else {

                        val imgIcon = ImageView(context)

                        val layoutparams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        iconImageView.removeAllViews()
                        iconImageView.addView(imgIcon, layoutparams)
                        iconImageView.visibility = View.VISIBLE
                        url["iconByteArray"] = AdViewWrapper(iconUrl!!, imgIcon, 80, 80, false)
                    }
                    if(iconImageView.isClickable) {
                        clickableViews.add(iconImageView)
                        hasClickableView = true
                    }
                }
                if (randomIconNeeded) {
                    try {
                        val iconArr = intArrayOf(
                            R.drawable.jio_random_icon_1,
                            R.drawable.jio_random_icon_2,
                            R.drawable.jio_random_icon_3,
                            R.drawable.jio_random_icon_4,
                            R.drawable.jio_random_icon_5
                        )
                        val randomIcon = ImageView(context)
                        val r = Random()
                        // nextInt(5) returns 0 to 4, which matches the five entries of iconArr.
                        // Any failure here is swallowed, and the slot keeps its previous content.
                        val i1 = r.nextInt(5)
                        randomIcon.setImageResource(iconArr[i1])
                        Logger.debug("${adSpot?.adSpotId}: Showing random icon")
                        randomIcon.scaleType = ImageView.ScaleType.FIT_CENTER
                        randomIcon.visibility = View.VISIBLE

                        val layoutparams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        iconImageView.removeAllViews()
                        iconImageView.addView(randomIcon, layoutparams)
                        iconImageView.visibility = View.VISIBLE

                        if(randomIcon.isClickable) {
                            clickableViews.add(randomIcon)
                            hasClickableView = true
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            // Ad Title
            var titleView: View? = null
            // A title view with a null title stops rendering with onError. This can happen after
            // the icon and custom-image slots have already been changed. An empty, non-null title
            // passes.
            if (c != null) {
                titleView = c.findViewWithTag(NativeAdLayoutIds.holder.titleTag())
            }
            var titleTextView: TextView? = null
            if (titleView != null) {
                if (titleView is TextView) {
                    titleTextView = titleView
                } else {
                    titleTextView = null
                    Logger.warn(adSpot?.adSpotId + ": jio_native_title must be tagged on a TextView")
                }
            } else {
                titleTextView = null
            }
            if (titleTextView != null) {
                if (nativeAd != null && nativeAd!!.title != null) {
                    textElementSet["NativeTitle"] = nativeAd?.title

                    if(titleTextView.isClickable) {
                        clickableViews.add(titleTextView)
                        hasClickableView = true
                    }
                } else {
                    listener?.onError("Title Element is Absent in Ad")
                    return
                }
            }

            // description
            var descriptionTagView : View? = null
            if(c!= null){
                descriptionTagView = c.findViewWithTag(NativeAdLayoutIds.holder.descriptionTag())
            }
            var descriptionView: TextView? = null
            if (descriptionTagView != null) {
                if (descriptionTagView is TextView) {
                    descriptionView = descriptionTagView
                } else {
                    descriptionView = null
                    Logger.warn(adSpot?.adSpotId + ": jio_native_description must be tagged on a TextView")
                }
            } else {
                descriptionView = null
            }

            if (descriptionView != null) {
                // Like the title, a present description view requires a non-null description;
                // otherwise rendering stops with onError.
                if (nativeAd != null && nativeAd!!.description != null) {
                    textElementSet["NativeDescription"] = nativeAd?.description
                    if(descriptionView.isClickable) {
                        clickableViews.add(descriptionView)
                        hasClickableView = true
                    }
                } else {
                    listener?.onError("Ad Description is Absent in Ad")
                    return
                }
            }


            // Ad CTA(optional)
            var ctaTagView: View? = null
            if(c != null){
            ctaTagView = c.findViewWithTag(NativeAdLayoutIds.holder.ctaTag())
            }
            var ctaButton: TextView? = null
            if (ctaTagView != null) {
                // The CTA may be any TextView, including a Button. Any other view type is logged
                // and the CTA is skipped.
                if (ctaTagView is Button || ctaTagView is TextView) {
                    ctaButton = ctaTagView as TextView
                } else {
                    ctaButton = null
                    Logger.warn(adSpot?.adSpotId + ": jio_native_cta must be tagged on a Button")
                }
            } else {
                ctaButton = null
            }
            if (ctaButton != null) {
                val ctaUrl = nativeAd?.getClickUrl()
                // With no click URL the CTA is INVISIBLE and keeps its space; it is not added to
                // the clickable views.
                if (TextUtils.isEmpty(ctaUrl)) {
                    //hide cta button if cta url is not present
                    ctaButton.visibility = View.INVISIBLE
                } else {
                    // Clears any touch listener left on the CTA, so only the click registration
                    // made after the download handles touches.
                    ctaButton.setOnTouchListener(null)
                    if (!TextUtils.isEmpty(nativeAd!!.ctaText)) {
                        ctaButton.visibility = View.VISIBLE
                        textElementSet["NativeCTA"] = nativeAd?.ctaText
                        if (ctaButton.isClickable) {
                            clickableViews.add(ctaButton)
                            hasClickableView = true
                        }
                    } else {

                        // The fallback label is set on the view at once and also stored, so
                        // renderTextElements writes "Click" again after the download.
                        ctaButton.text = "Click"
                        textElementSet["NativeCTA"] = "Click"
                        if (ctaButton.isClickable) {
                            clickableViews.add(ctaButton)
                            hasClickableView = true
                        }

                    }
                }
            }


//          render secondary native elements
            val secondaryTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.secondaryTextTag())
            val ratingBar = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.ratingBarTag())
            val ratingTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.ratingTextTag())
            val adIdentifierTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.adIdentifierTag())
            val priceTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.priceTag())
            val phoneTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.phoneTag())
            val likesTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.likesTag())
            val displayUrlTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.displayUrlTag())
            val downloadsTextView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.downloadsTag())

            // Same fields as in renderAd, but empty values are hidden with INVISIBLE, so the
            // caller's layout keeps its spacing. A failure inside this try stops the remaining
            // fields, but not the render.
            try {
                if (secondaryTextView != null) {
                    if (nativeAd != null) {
                        if (!TextUtils.isEmpty(nativeAd!!.secondaryText)) {
                            if (secondaryTextView is TextView) {
                                secondaryTextView.text = nativeAd!!.secondaryText
                            } else {
                                Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.secondaryTextTag() + " must be tagged on a TextView")
                            }
                        } else {
                            secondaryTextView.visibility = View.INVISIBLE
                        }
                    }
                }

                if (ratingBar != null) {
                    if (nativeAd != null) {
                        if (!TextUtils.isEmpty(nativeAd!!.starRating)) {
                            if (ratingBar is RatingBar) {
                                ratingBar.rating =
                                    if (!TextUtils.isEmpty(nativeAd?.starRating)) nativeAd?.starRating!!.toFloat() else 0.toFloat()
                            } else {
                                Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.ratingBarTag() + " must be tagged on a RatingBar")
                            }
                        } else {
                            ratingBar.visibility = View.INVISIBLE
                        }
                    }
                }
                if (downloadsTextView != null) {
                    if (!TextUtils.isEmpty(nativeAd?.downloads)) {
                        if (downloadsTextView is TextView) {
                            downloadsTextView.text = nativeAd?.downloads
                        } else {
                            Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.downloadsTag() + " must be tagged on a TextView")
                        }
                    } else {
                        downloadsTextView.visibility = View.INVISIBLE
                    }
                }
                if (displayUrlTextView != null) {
                    if (!TextUtils.isEmpty(nativeAd?.displayUrl)) {
                        if (displayUrlTextView is TextView) {
                            displayUrlTextView.text = nativeAd?.displayUrl
                        } else {
                            Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.displayUrlTag() + " be tagged on a TextView")
                        }
                    } else {
                        displayUrlTextView.visibility = View.INVISIBLE
                    }
                }
                if (likesTextView != null) {
                    if (!TextUtils.isEmpty(nativeAd?.likes)) {
                        if (likesTextView is TextView) {
                            likesTextView.text = nativeAd?.likes
                        } else {
                            Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.likesTag() + " must be tagged on a TextView")
                        }
                    } else {
                        likesTextView.visibility = View.INVISIBLE
                    }
                }
                if (phoneTextView != null) {
                    if (!TextUtils.isEmpty(nativeAd?.phone)) {
                        if (phoneTextView is TextView) {
                            phoneTextView.text = nativeAd?.phone
                        } else {
                            Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.phoneTag() + " must be tagged on a TextView")
                        }
                    } else {
                        phoneTextView.visibility = View.INVISIBLE
                    }
                }
                if (priceTextView != null) {
                    if (!TextUtils.isEmpty(nativeAd?.price)) {
                        if (priceTextView is TextView) {
                            priceTextView.text = nativeAd?.price
                        } else {
                            Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.priceTag() + " must be tagged on a TextView")
                        }
                    } else {
                        priceTextView.visibility = View.INVISIBLE
                    }
                }
                if (adIdentifierTextView != null) {
                    if (!TextUtils.isEmpty(nativeAd?.adIdentifier)) {
                        if (adIdentifierTextView is TextView) {
                            adIdentifierTextView.text = nativeAd?.adIdentifier
                        } else {
                            Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.adIdentifierTag() + " must be tagged on a TextView")
                        }
                    } else {
                        adIdentifierTextView.visibility = View.INVISIBLE
                    }
                }
                if (ratingTextView != null) {
                    if (!TextUtils.isEmpty(nativeAd?.rating)) {
                        if (ratingTextView is TextView) {
                            ratingTextView.text = nativeAd?.rating
                        } else {
                            Logger.warn(adSpot?.adSpotId + ": " + NativeAdLayoutIds.holder.ratingTextTag() + " must be tagged on a TextView")
                        }
                    } else {
                        ratingTextView.visibility = View.INVISIBLE
                    }
                }
            } catch (ex: Exception) {
                Logger.warn(adSpot?.adSpotId + ": " + "Exception in rendering secondry native elements " + AdUtils.getStackTraceString(ex))
            }


            val key1 = "mainImageByteArray"
            val mediaView = c?.findViewWithTag<View>(NativeAdLayoutIds.holder.mediaLayoutTag())
            // Only a RelativeLayout is accepted as the media view. Anything else is logged, and
            // the previous mediaLayout value, if any, is used below.
            if (mediaView != null) {
                if (mediaView is RelativeLayout) {
                    mediaLayout = mediaView
                } else {
                    Logger.warn(adSpot?.adSpotId + ": jio_native_media_layout must be tagged on a RelativeLayout")
                }
            }
        try {
                if (mediaLayout != null && nativeAd != null) {
                    Logger.debug(adSpot?.adSpotId + ": Attaching Image to Media layout")
                    val mainUrl = nativeAd!!.imageUrl
                    if (!TextUtils.isEmpty(mainUrl)) {
                        Logger.debug(adSpot?.adSpotId + ": Main URL=" + mainUrl)
                        val url1 = URL(mainUrl)
                        val fileNameIcon = AdUtils.getFileName(url1.path)
                        Logger.debug(adSpot?.adSpotId + ": File name = " + fileNameIcon)
                        if (!TextUtils.isEmpty(fileNameIcon) && fileNameIcon!!.lowercase(Locale.getDefault()).endsWith(".gif")) {
                            Logger.debug(adSpot?.adSpotId + ": Main Image URL is in GIF Format")
                            // measuredWidth and measuredHeight are 0 until c has been measured, so
                            // the requested image size depends on whether layout has already
                            // happened.
                            url[key1] = AdViewWrapper(
                                mainUrl!!, mediaLayout!!, mediaLayout!!.measuredWidth, mediaLayout!!.measuredHeight, true
                            )
                        } else {
                            val imgMain = ImageView(context)

                            val layoutparams = RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                            )

                                mediaLayout!!.removeAllViews()

                            mediaLayout!!.addView(imgMain, layoutparams)
                            mediaLayout!!.visibility = View.VISIBLE
                            url[key1] = AdViewWrapper(
                                mainUrl!!, imgMain, mediaLayout!!.measuredWidth, mediaLayout!!.measuredHeight, false
                            )
                        }

                    } else if (TextUtils.isEmpty(mainUrl) && nativeAd?.customImage == null) {
                        reportError("Main image is not available in the response")
                        return
                    }
                    if (mediaLayout!!.isClickable) {
                        clickableViews.add(mediaLayout!!)
                        hasClickableView = true
                    }
                }
                // With no other clickable view registered, the title is added so that the ad has
                // at least one click target, even if the title itself is not clickable.
                if (!hasClickableView && titleTextView != null) {
                    Logger.debug(adSpot?.adSpotId + ": Making TitleView Clickable")
                    clickableViews.add(titleTextView)
                }
                // hide the view tagged as hidden
                val hideView = c?.findViewWithTag<TextView>(NativeAdLayoutIds.holder.hiddenTag())
                hideView?.visibility = View.GONE
                // The downloader gets plain key-to-URL pairs; the wrappers stay in url so the
                // callback can place each result.
                val map: HashMap<String, String?> = HashMap()
                for (urlKey in url.keys) {
                    val wrapper: AdViewWrapper? = url[urlKey]
                    if (wrapper != null) {
                        map[urlKey] = wrapper.url
                    }
                }
                // callback to pre download loading
                fun preDownLoading(response: Map<String, FileResult>?) {
                    if (response != null) {
                        var allDownloaded = true
                        for (urlKey in url.keys) {
                            val wrapper: AdViewWrapper? = url[urlKey]
                            if (wrapper != null && response.containsKey(urlKey)) {
                                val fileResult = response[urlKey]
                                if (fileResult?.data != null && fileResult.data is ByteArray) {
                                    wrapper.data = fileResult.data as ByteArray?
                                    val bytes = wrapper.data
                                    if (bytes != null && context != null) {
                                        if (wrapper.isGif()) {
                                            Logger.debug("isGif")
                                            val group = wrapper.container
                                            if (group != null) {
                                                // GIFs always get full width here, unlike renderAd,
                                                // which checks fillWidth.
                                                val loader = GifLoader(context!!).load()
                                                if (loader != null) {
                                                    val params: ViewGroup.LayoutParams
                                                    params = ViewGroup.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                                    )
                                                    group.removeAllViews()
                                                    group.addView(loader as View, params)
                                                    group.visibility = View.VISIBLE
                                                    loader.setGifBytes(bytes)
                                                    loader.play()
                                                }
                                            }
                                        } else {
                                            Logger.debug("setting bitmap file: $urlKey")
                                            // The decoded bitmap is asserted non-null before it is
                                            // set on the wrapper's ImageView.
                                            val b: Bitmap =
                                                AdUtils.decodeSampledBitmap(bytes, 0, bytes.size, wrapper.width, wrapper.height)!!
                                            if (wrapper.imageView != null) {
                                                wrapper.imageView?.setImageBitmap(b)
                                            }
                                        }
                                    } else {
                                        allDownloaded = false
                                    }
                                } else {
                                    allDownloaded = false
                                }
                            } else {
                                allDownloaded = false
                            }
                        }
                        // Text filling and click registration run only while a listener is
                        // attached. After destroy, a late download callback does nothing.
                        if (listener != null) {
                            if (allDownloaded) {
                                Logger.debug(adSpot?.adSpotId + ": file downloaded Successfully")
                                // Text is applied only after every image has arrived.
                                // renderTextElements then calls onRendered, and c is registered
                                // with the clickable views collected above.
                                renderTextElements(c, textElementSet)
                                nativeAd?.registerNativeAd(context!!, adSpot, c, c, clickableViews)
                                nativeAd?.registerAdContainer(c)
                                adSpot?.visibility = View.VISIBLE
                            } else {
                                listener?.onError("Native ad rendition error")
                            }
                        }
                    } else {
                        listener?.onError("Native ad rendition error")
                    }

                }

                // The callback is stored in a field; its only job is to forward the results to
                // preDownLoading.
                this.elementCallback = object : DownloadCallback {
                    override fun onComplete(response: Map<String, FileResult>?) {
                        preDownLoading(response)
                    }
                }

                elementCallback?.let {
                    MediaCacheDownloader(context!!, map, "", "", false,
                        JioAds.AdMediaType.IMAGE, it,true, "").start()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                listener?.onError("Error while Rendering Ad")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onError("Error while Rendering Ad")
        }
    }


    /**
     * Reports a mandatory-parameter error through adSpot and hides it. The listener is not called
     * on this path.
     */
    fun reportError(errorMsg : String) {
        val adError = AdError.create(AdErrorType.ERROR_MANDATORY_PARAM_MISSING)
        adError.message = errorMsg
        adSpot?.reportError(adError, false, null, null, null, null)
        adSpot?.visibility = View.GONE
    }

    /**
     * Must be called before renderAd, because renderAd reads useCustomLayout while styling the CTA
     * and choosing the image.
     */
    fun setCustomLayout(isCustom: Boolean) {
        useCustomLayout = isCustom
    }

    /**
     * Null until renderAd or renderNativeAd has found a media layout whose first child qualifies.
     */
    fun getChildContainer(): ViewGroup? {
        return childContainer
    }

    /**
     * Drops the references so that pending delayed runnables and download callbacks find a null
     * listener and report nothing. childContainer, displayAdSize and loadedCount keep their
     * values.
     */
    fun destroy() {
        Logger.debug("Inside onDestroy of JioNativeAdController")
        nativeAd = null
        adSpot = null
        listener = null
        context = null
        imageMap = null
        adContainer = null
        ctaView = null
        rootLayout = null
        mediaLayout = null
        elementCallback = null
        imageCallback = null
    }

    /**
     * The CTA is preferred. The media layout is tried only when renderAd has not found a CTA; it
     * is set only by renderNativeAd.
     */
    fun focusOnCta() {
        if (ctaView != null) {
            ctaView?.requestFocus()
        } else if (mediaLayout != null) {
            mediaLayout?.requestFocus()
        }
    }

}
