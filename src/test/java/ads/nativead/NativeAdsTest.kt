/*
 * Tests native ad rendering both end to end and piece by piece. The end-to-end helpers load
 * fixture ads from AdServerStandIn, either through the React view manager or by caching and
 * showing an AdInterfaceHost directly, and poll the server's hit log with until. The
 * piece-by-piece tests parse JSON into NativeAdData, wrap it in a NativeAdTracker bound to a host,
 * and drive NativeAdController with a proxy AdController. Results arrive on two channels:
 * AdStateListener messages and AdError values from the host's AdListener. JUnit builds a new
 * instance for each test, so errors and outcomes start empty every time.
 */
package ads.nativead

import ads.nativead.events.NativeAdData
import ads.player.AdUtils
import ads.player.PlayerConfig
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.adcallback.AdController
import app.network.request.LoopbackServer
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.adinterfaces.NativeAdTracker.NativeAdLayoutIds
import com.galsavik.jioads.adinterfaces.AdListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.galsavik.jiogamestore.ads.JioAdView
import com.galsavik.jiogamestore.ads.VmaxAdViewManager
import com.galsavik.jiogameslite.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import server.AdServerStandIn
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Native ads against the ad server stand-in (custom native through RCTNativeView; in-feed, content stream and
 * dynamic display through the SDK ad view), then the native-video predicate, tracker URLs sent once, mandatory
 * elements, the display layout by parent size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeAdsTest {
    /**
     * Views built without an activity use this context, and shadowOf(app) collects the activities
     * the SDK starts.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Filled only through the listener that spot attaches.
     */
    private val errors = ArrayList<AdError>()
    private val server = AdServerStandIn()

    @After
    fun stopServer() = server.stop()

    /** The ad server stand-in with its fixtures (native01: a native image ad), and a browser on the device. */
    private fun startServer(): Activity {
        server.start(0, File("stubs/server/ads"))
        PlayerConfig.setServerUrl(server.baseUrl())
        // Registers an activity for ACTION_VIEW with the http scheme, so a landing-page intent
        // resolves to something on the device.
        val browser = ComponentName("com.android.browser", "com.android.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Counts matches rather than locating them, so tests can require an exact number, such as one
     * impression.
     */
    private fun hits(path: String) = server.hits().count { it.startsWith("GET $path") }

    /** Turns the main looper until done holds (at most about 10 s). */
    private fun until(done: () -> Boolean) {
        // At most 1000 rounds of a 10 ms sleep plus 10 ms of looper time; if done never holds, it
        // returns quietly and the caller's assertions fail.
        for (i in 0 until 1000) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Taps a view twice: the landing page opens; the click trackers go once. */
    private fun tapTwiceOpensTheLandingPageAndSendsTheClickTrackersOnce(view: View) {
        view.performClick()
        until { hits("/clk?spot=native01") > 0 }
        view.performClick()
        // The sleep and idle give a second click tracker time to arrive if it was sent, so the
        // count of 1 proves it was not.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, hits("/clk?spot=native01"))
        // nextStartedActivity takes one activity off the started queue per call, so these two
        // identical lines check that each tap opened the landing page.
        assertEquals("${server.baseUrl()}/landing?spot=native01", shadowOf(app).nextStartedActivity.dataString)
        assertEquals("${server.baseUrl()}/landing?spot=native01", shadowOf(app).nextStartedActivity.dataString)
    }

    /** RCTNativeView as the bundle creates it (adType first: adspotKey creates the ad); returns the ad's media layout once shown. */
    private fun customNativeAd(spot: String): ViewGroup {
        val activity = startServer()
        val reactContext = ReactApplicationContext(app).apply { setCurrentActivity(activity) }
        val manager = VmaxAdViewManager()
        val view = manager.createView(ThemedReactContext(reactContext, activity)) as JioAdView
        activity.setContentView(view)
        manager.setAdspotKey(view, 3)
        manager.setAdspotKey(view, spot)
        // Width and height are in dp; the layout params checked below are pixels from
        // AdUtils.dpToPx.
        manager.setWidth(view, 320)
        manager.setHeight(view, 250)
        // The first impression hit is the sign that the ad was shown.
        until { hits("/imp?spot=$spot") > 0 }

        val adSpot = view.getChildAt(0) as AdInterfaceHost
        assertEquals(AdUtils.dpToPx(320), adSpot.layoutParams.width)
        assertEquals(AdUtils.dpToPx(250), adSpot.layoutParams.height)
        assertEquals(1, hits("/imp?spot=$spot"))
        return adSpot.findViewWithTag(NativeAdLayoutIds.holder.mediaLayoutTag())
    }

    /** RCTNativeView with adType 3 fills the app's custom native layout, sized in dp, shows it once. */
    @Test
    fun customNativeViewShowsTheAdInTheAppsLayout() {
        val media = customNativeAd("native01")
        // A BitmapDrawable in the media layout's first child shows that the main image was
        // downloaded and decoded.
        assertTrue((media.getChildAt(0) as ImageView).drawable is BitmapDrawable)
        tapTwiceOpensTheLandingPageAndSendsTheClickTrackersOnce(media)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gifMainImagePlaysThroughTheGifLoader() {
        // The fixture spot nativgf1 carries an animated main image, rendered here with
        // Robolectric's native graphics so the drawable really plays.
        val gif = customNativeAd("nativgf1").getChildAt(0) as GifLoader
        assertTrue((gif.drawable as Animatable).isRunning)
    }

    /**
     * The host is built on the application context with key "spot", and any failure it reports
     * lands in errors.
     */
    private fun spot(type: AdInterfaceCallback) = AdInterfaceHost(app, "spot", type).apply {
        setAdListener(object : AdListener() {
            override fun onAdFailed(adHost: AdInterfaceHost, error: AdError) {
                errors.add(error)
            }
        })
    }

    /** The per-ad controller the ad view hands over: answers are defaults. */
    private val adController = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdController::class.java)) { _, m, _ ->
        when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    } as AdController

    /**
     * Only the keys present in the JSON are parsed, so each test names just the fields it needs.
     */
    private fun ad(json: String) = NativeAdData().apply { parseNativeJson(JSONObject(json)) }

    private fun tracker(adData: NativeAdData, adSpot: AdInterfaceHost) =
        NativeAdTracker(app, adData, "spot", "ccb", null, null, null, null).apply { setNativeAd(adSpot) }

    /**
     * The app has no path to these types (its embedded ad is always CUSTOM_NATIVE): the SDK's ad view is
     * cached and shown directly, in a parent of the given dp size; the listener hears it rendered once;
     * returns the view the ad was rendered in.
     */
    private fun shownInBuiltInLayout(type: AdInterfaceCallback, widthDp: Int, heightDp: Int, vararg sizes: PlayerConfig.BannerSize): ViewGroup {
        val activity = startServer()
        val adSpot = AdInterfaceHost(activity, "native01", type)
        // Only the dynamic display test passes sizes; the other types leave the host's defaults.
        if (sizes.isNotEmpty()) adSpot.setDynamicSizes(sizes.toList())
        val parent = FrameLayout(activity)
        // The parent's size is dp converted to pixels, so the SDK sees the dp size the test names.
        activity.setContentView(parent, ViewGroup.LayoutParams(AdUtils.dpToPx(widthDp), AdUtils.dpToPx(heightDp)))
        parent.addView(adSpot)
        var rendered = 0
        adSpot.setAdListener(object : AdListener() {
            // Showing the ad as soon as it is prepared is what triggers the render and the
            // impression.
            override fun onAdPrepared(adHost: AdInterfaceHost) = adSpot.showAd()
            override fun onAdRendered(adHost: AdInterfaceHost) {
                rendered++
            }
        })
        adSpot.cacheAd()
        until { hits("/imp?spot=native01") > 0 && rendered > 0 }
        // Two more seconds of looper time let any repeated impression or render callback fire
        // before the counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, hits("/imp?spot=native01"))
        assertEquals(1, rendered)
        val title = adSpot.findViewWithTag<TextView>(NativeAdLayoutIds.holder.titleTag())
        assertEquals("Stand-in native ad", title.text.toString())
        // The host's first child is the layout the ad was inflated into.
        return adSpot.getChildAt(0) as ViewGroup
    }

    /** In-feed: the ad fills jio_in_feed (icon, title, description, CTA); a CTA tap opens the landing page. */
    @Test
    fun inFeedAdRendersIntoTheInFeedLayout() {
        val ad = shownInBuiltInLayout(AdInterfaceCallback.INFEED, 360, 100)
        // The CTA view carries the in-feed layout's own resource id, which shows that layout was
        // inflated; the in-feed layout has no media layout.
        assertEquals(R.id.jio_native_cta, ad.findViewWithTag<View>(NativeAdLayoutIds.holder.ctaTag()).id)
        assertNull(ad.findViewWithTag<View>(NativeAdLayoutIds.holder.mediaLayoutTag()))
        tapTwiceOpensTheLandingPageAndSendsTheClickTrackersOnce(ad.findViewWithTag(NativeAdLayoutIds.holder.ctaTag()))
    }

    @Test
    fun contentStreamAdRendersIntoTheContentStreamLayoutWithItsMainImage() {
        val ad = shownInBuiltInLayout(AdInterfaceCallback.CONTENT_STREAM, 360, 300)
        val media = ad.findViewWithTag<ViewGroup>(NativeAdLayoutIds.holder.mediaLayoutTag())
        assertTrue((media.getChildAt(0) as ImageView).drawable is BitmapDrawable)
    }

    /** Dynamic display: the layout is chosen by the parent's size (320x100 dp here: jio_dynamic_ad_layout_320_100). */
    @Test
    fun dynamicDisplayAdRendersIntoTheLayoutOfTheParentsSize() {
        // A 340x110 dp parent holds the 320x100 banner, and the rendered view is sized to 320x100
        // dp rather than to the parent.
        val ad = shownInBuiltInLayout(AdInterfaceCallback.DYNAMIC_DISPLAY, 340, 110, PlayerConfig.BannerSize.SIZE_320x100)
        assertEquals(AdUtils.dpToPx(320), ad.layoutParams.width)
        assertEquals(AdUtils.dpToPx(100), ad.layoutParams.height)
    }

    @Test
    fun onlyAVideoAdShownAsANativeTypeIsANativeVideo() {
        // A video URL alone makes the ad a native video for every type listed, but not for
        // INSTREAM_VIDEO or a null type.
        val video = ad("""{"video":{"url":"http://v/vast.xml"}}""")
        for (type in listOf(AdInterfaceCallback.INFEED, AdInterfaceCallback.CONTENT_STREAM, AdInterfaceCallback.CUSTOM_NATIVE,
            AdInterfaceCallback.INTERSTITIAL, AdInterfaceCallback.DYNAMIC_DISPLAY)) {
            assertTrue(type.name, video.isAdTypeSupported(type))
        }
        assertFalse(video.isAdTypeSupported(AdInterfaceCallback.INSTREAM_VIDEO))
        assertFalse(video.isAdTypeSupported(null))
        // An empty video URL leaves only the main image, so the predicate is false even for
        // INFEED.
        assertFalse(ad("""{"video":{"url":""},"mainImageUrl":"http://m/a.png"}""").isAdTypeSupported(AdInterfaceCallback.INFEED))
    }

    @Test
    fun impressionAndClickTrackersAreSentOnceEach() = LoopbackServer().use { server ->
        val tracker = tracker(ad("""{"imptrackers":["${server.url}/imp1","${server.url}/imp2","${server.url}/imp1"],
            "clktrackers":["${server.url}/clk"]}"""), spot(AdInterfaceCallback.INFEED))

        tracker.fireImpressionTrackers()
        tracker.fireImpressionTrackers()
        tracker.fireClickTrackers()
        tracker.fireClickTrackers()

        // The ad lists three impression URLs, one repeated, plus one click URL, and each fire
        // method is called twice. Of eight possible requests only /imp1, /imp2 and /clk arrive,
        // compared in sorted order because arrival order is not fixed.
        val paths = (1..3).map { server.next().path }.sorted()
        assertEquals(listOf("/clk", "/imp1", "/imp2"), paths)
        // No fourth request may arrive within 500 ms.
        assertNull(server.hits.poll(500, TimeUnit.MILLISECONDS))
    }

    /** A client layout with a title view and a media layout, as a custom native container. */
    private fun customLayout(): ViewGroup = RelativeLayout(app).apply {
        addView(TextView(app).apply { tag = NativeAdLayoutIds.holder.titleTag() })
        addView(RelativeLayout(app).apply { tag = NativeAdLayoutIds.holder.mediaLayoutTag() })
    }

    @Test
    fun customNativeAdMissingAMandatoryElementFailsToRender() {
        val failures = ArrayList<String?>()
        val listener = object : AdStateListener {
            override fun onRendered(adView: ViewGroup?) {}
            override fun onError(message: String?) {
                failures.add(message)
            }
        }

        // A title view in the layout makes the title mandatory.
        val noTitle = spot(AdInterfaceCallback.CUSTOM_NATIVE)
        NativeAdController(app, tracker(ad("""{"mainImageUrl":"http://m/a.png"}"""), noTitle), noTitle, adController, listener)
            .renderNativeAd(customLayout())
        assertEquals(listOf<String?>("Title Element is Absent in Ad"), failures)

        // A media layout needs the main image of an image ad: a missing-parameter error, the spot hidden.
        val noImage = spot(AdInterfaceCallback.CUSTOM_NATIVE)
        // A missing main image is reported differently from a missing title: through the host's
        // AdListener as ERROR_MANDATORY_PARAM_MISSING, with the host hidden. failures still holds
        // only the title message, so this case adds nothing to the AdStateListener.
        NativeAdController(app, tracker(ad("""{"title":"t"}"""), noImage), noImage, adController, listener)
            .renderNativeAd(customLayout())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, errors.size)
        assertEquals(AdError.AdErrorType.ERROR_MANDATORY_PARAM_MISSING, errors[0].errorType)
        assertEquals(View.GONE, noImage.visibility)
        assertEquals(1, failures.size)
    }

    /**
     * Shared by every test that uses render and outcomeListener.
     */
    private val outcomes = ArrayList<String?>()
    private val outcomeListener = object : AdStateListener {
        override fun onRendered(adView: ViewGroup?) {
            outcomes.add("rendered")
        }
        override fun onError(message: String?) {
            outcomes.add(message)
        }
    }

    /**
     * Each call builds a new CUSTOM_NATIVE host, so several renders in one test do not share a
     * host.
     */
    private fun render(json: String, layout: ViewGroup) = spot(AdInterfaceCallback.CUSTOM_NATIVE).let {
        NativeAdController(app, tracker(ad(json), it), it, adController, outcomeListener).renderNativeAd(layout)
    }

    @Test
    fun customNativeAdFillsTheSecondaryElementsOfTheClientLayout() {
        val price = TextView(app).apply { tag = NativeAdLayoutIds.holder.priceTag() }
        // The price view is added next to the title and media layout and receives the ad's price
        // text.
        render("""{"title":"t","mainImageUrl":"http://127.0.0.1:9/a.png","price":"Rs. 10"}""", customLayout().apply { addView(price) })
        assertEquals("Rs. 10", price.text.toString())
    }

    /** An icon or main image URL that does not parse fails the render: the listener hears it. */
    @Test
    fun customNativeAdWithAnImageUrlThatDoesNotParseFailsToRender() {
        val layout = customLayout().apply { addView(FrameLayout(app).apply { tag = NativeAdLayoutIds.holder.iconLayoutTag() }) }
        // Both renders reuse one layout: the first fails on the relative icon URL, the second on
        // the relative main image URL; each adds one error message and no "rendered".
        render("""{"title":"t","mainImageUrl":"http://m/a.png","iconUrl":"icon.png"}""", layout)
        render("""{"title":"t","mainImageUrl":"a.png"}""", layout)
        assertEquals(listOf<String?>("Error while Rendering Ad", "Error while Rendering Ad"), outcomes)
    }

    @Test
    fun unifiedAdOfAnUnsupportedSizeFailsWithoutRendering() {
        val adSpot = spot(AdInterfaceCallback.DYNAMIC_DISPLAY)
        // An ad marked UNIFIED_AD with no size is rejected; the looper runs 2 s so a delayed
        // report can arrive.
        NativeAdController(app, tracker(ad("""{"adSource":"UNIFIED_AD"}"""), adSpot), adSpot, adController, outcomeListener).setupDisplayAd()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf<String?>("Wrong Ad size received"), outcomes)
    }

    @Test
    fun displayLayoutIsTheLargestSizeTheParentHolds() {
        fun layoutFor(widthDp: Int, heightDp: Int): String {
            val adSpot = spot(AdInterfaceCallback.DYNAMIC_DISPLAY)
            val parent = FrameLayout(app)
            parent.addView(adSpot)
            // layout gives the parent its size directly, with no measure pass, which
            // resolveLayoutName then reads.
            parent.layout(0, 0, AdUtils.dpToPx(widthDp), AdUtils.dpToPx(heightDp))
            val controller = NativeAdController(app, tracker(ad("{}"), adSpot), adSpot, adController, null)
            return controller.resolveLayoutName("970x250")
        }
        // Worked sizes: 1000x300 dp holds 970x250; 400x120 holds only 320x100; 300x250 falls to
        // the content stream layout; 200x600 gets 160x600; 100x40 holds nothing and yields an
        // empty name.
        assertEquals("jio_dynamic_ad_layout_970_250", layoutFor(1000, 300))
        assertEquals("jio_dynamic_ad_layout_320_100", layoutFor(400, 120))
        assertEquals("jio_content_stream", layoutFor(300, 250))
        assertEquals("jio_dynamic_ad_layout_160_600", layoutFor(200, 600))
        assertEquals("", layoutFor(100, 40))

        val detached = spot(AdInterfaceCallback.DYNAMIC_DISPLAY)
        // A host with no parent also yields an empty name.
        assertEquals("", NativeAdController(app, tracker(ad("{}"), detached), detached, adController, null).resolveLayoutName("970x250"))
    }
}
