package ads.nativead

import ads.nativead.events.AdEventListener
import ads.player.AdUtils
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.adcallback.AdController
import app.network.request.LoopbackServer
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback
import com.galsavik.jioads.adinterfaces.NativeAdTracker
import com.galsavik.jioads.adinterfaces.NativeAdTracker.NativeAdLayoutIds
import com.galsavik.jioads.adinterfaces.e_2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** Native ads: the native-video predicate, tracker URLs sent once, mandatory elements, the display layout by parent size. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeAdsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val errors = ArrayList<AdError>()

    private fun spot(type: AdInterfaceCallback) = AdInterfaceHost(app, "spot", type).apply {
        setAdListener(object : e_2() {
            override fun e(adHost: AdInterfaceHost, error: AdError) {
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

    private fun ad(json: String) = AdEventListener().apply { parseNativeJson(JSONObject(json)) }

    private fun tracker(adData: AdEventListener, adSpot: AdInterfaceHost) =
        NativeAdTracker(app, adData, "spot", "ccb", null, null, null, null).apply { setNativeAd(adSpot) }

    @Test
    fun onlyAVideoAdShownAsANativeTypeIsANativeVideo() {
        val video = ad("""{"video":{"url":"http://v/vast.xml"}}""")
        for (type in listOf(AdInterfaceCallback.INFEED, AdInterfaceCallback.CONTENT_STREAM, AdInterfaceCallback.CUSTOM_NATIVE,
            AdInterfaceCallback.INTERSTITIAL, AdInterfaceCallback.DYNAMIC_DISPLAY)) {
            assertTrue(type.name, video.isAdTypeSupported(type))
        }
        assertFalse(video.isAdTypeSupported(AdInterfaceCallback.INSTREAM_VIDEO))
        assertFalse(video.isAdTypeSupported(null))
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

        val paths = (1..3).map { server.next().path }.sorted()
        assertEquals(listOf("/clk", "/imp1", "/imp2"), paths)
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
        NativeAdController(app, tracker(ad("""{"title":"t"}"""), noImage), noImage, adController, listener)
            .renderNativeAd(customLayout())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, errors.size)
        assertEquals(AdError.AdErrorType.ERROR_MANDATORY_PARAM_MISSING, errors[0].errorType)
        assertEquals(View.GONE, noImage.visibility)
        assertEquals(1, failures.size)
    }

    @Test
    fun displayLayoutIsTheLargestSizeTheParentHolds() {
        fun layoutFor(widthDp: Int, heightDp: Int): String {
            val adSpot = spot(AdInterfaceCallback.DYNAMIC_DISPLAY)
            val parent = FrameLayout(app)
            parent.addView(adSpot)
            parent.layout(0, 0, AdUtils.dpToPx(widthDp), AdUtils.dpToPx(heightDp))
            val controller = NativeAdController(app, tracker(ad("{}"), adSpot), adSpot, adController, null)
            return controller.resolveLayoutName("970x250")
        }
        assertEquals("jio_dynamic_ad_layout_970_250", layoutFor(1000, 300))
        assertEquals("jio_dynamic_ad_layout_320_100", layoutFor(400, 120))
        assertEquals("jio_content_stream", layoutFor(300, 250))
        assertEquals("jio_dynamic_ad_layout_160_600", layoutFor(200, 600))
        assertEquals("", layoutFor(100, 40))

        val detached = spot(AdInterfaceCallback.DYNAMIC_DISPLAY)
        assertEquals("", NativeAdController(app, tracker(ad("{}"), detached), detached, adController, null).resolveLayoutName("970x250"))
    }
}
