/*
 * Unit tests for JioWebViewController's WebViewClient. Each test builds a controller over an
 * AdInterfaceHost and a dynamic-proxy AdController, loads a one-link page, then calls
 * shouldOverrideUrlLoading or onReceivedError on the shadow's client directly. Outcomes are read
 * from the intents Robolectric records instead of launching. browserOpens registers which view
 * intents resolve to an app, and that decides between a browser, InAppWebView and an intent:
 * link's fallback. Click trackers are checked against a LoopbackServer, whose recorded hits show
 * both that a tracker fired and that a second click did not fire it again.
 */
package com.galsavik.jioads.webviewhandler

import ad.view.AdViewController
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import app.adcallback.AdController
import app.ads.core.resources.response.model.TrackingUrl
import app.network.request.LoopbackServer
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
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

/** Clicks in an HTML ad: where the landing page opens, the fallback of an intent: link, the click trackers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JioWebViewControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adSpot = AdInterfaceHost(app, "spot", AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL)
    /**
     * Names of every AdController method the controller calls, in call order.
     */
    private val calls = ArrayList<String>()

    /** The ad's controller as the ad view hands it over; calls are recorded, answers are defaults. */
    private val adController = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdController::class.java)) { _, m, _ ->
        calls.add(m.name)
        // A proxy that returned null for a primitive return type would throw NullPointerException,
        // so boolean, int and long methods answer false, 0 and 0L, and other object types get
        // null.
        when (m.returnType) {
            // adRequest is declared below, so it is still null while the properties initialize;
            // the proxy reads it only when called, after construction.
            AdViewController::class.java -> adRequest
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    } as AdController
    private val adRequest = AdViewController(adSpot, app, AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL)

    /**
     * Each call builds a new controller bound to adSpot with no load listener; companion true
     * marks it as a companion webview, the case whose click trackers are tested below.
     */
    private fun webView(companion: Boolean = false) = JioWebViewController(app, adController, false).apply {
        setAdView(adSpot)
        setCompanionWebview(companion)
        loadContent("<html><body><a href='x'>ad</a></body></html>", null)
    }

    private fun click(web: JioWebViewController, url: String) {
        // Uses the String overload, which carries no gesture flag; the main looper is then idled
        // so work the click posts runs before the test reads started().
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An app (here a browser) that opens view intents of the given page. */
    private fun browserOpens(url: String) {
        // The ResolveInfo names an activity outside this app, so only a resolve of exactly this
        // ACTION_VIEW intent and URI finds it.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "com.browser.Main" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), info)
    }

    /**
     * Each call removes the intent it returns, and returns null once none are left.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Only the URL, the main-frame flag and the gesture vary; every request is a GET with no
     * redirect and no headers.
     */
    private fun request(url: String, mainFrame: Boolean, gesture: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun clickOpensBrandPagesInTheInAppBrowserAndOtherPagesInABrowser() {
        // The ;S.is_brand_page=1 suffix sends the page to InAppWebView, with the suffix stripped
        // from its url extra.
        click(webView(), "https://brand.example/offer;S.is_brand_page=1")
        val brand = started()!!
        assertEquals(ComponentName(app, InAppWebView::class.java), brand.component)
        assertEquals("https://brand.example/offer", brand.getStringExtra("url"))

        browserOpens("https://shop.example/p")
        // Without the marker, and with a browser registered for the page, an implicit ACTION_VIEW
        // intent leaves the choice of app to the system, so it has no component.
        click(webView(), "https://shop.example/p")
        val page = started()!!
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://shop.example/p", page.dataString)
        assertNull(page.component)
    }

    /** A navigation the page makes by itself (no user gesture) loads in place; a tap on a link is a click. */
    @Test
    fun onlyANavigationWithTheUsersGestureIsAClick() {
        browserOpens("https://shop.example/p")
        val web = webView()
        fun navigate(gesture: Boolean) =
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://shop.example/p", true, gesture))
        // false lets the WebView load the page itself, so no intent is started.
        assertFalse(navigate(false))
        assertNull(started())
        // With a gesture, the same URL is handled as a click and opens in the registered browser.
        assertEquals(true, navigate(true))
        assertEquals("https://shop.example/p", started()!!.dataString)
    }

    @Test
    fun intentLinkOpensItsAppOrElseItsFallback() {
        // Only the fallback page is registered at first, so com.shop is not installed; the
        // fallback URL is percent-encoded in the link and expected back decoded.
        val link = "intent://shop.example/p#Intent;scheme=https;package=com.shop;" +
            "S.browser_fallback_url=https%3A%2F%2Fshop.example%2Ffallback;end"
        browserOpens("https://shop.example/fallback")
        click(webView(), link)
        assertEquals("https://shop.example/fallback", started()!!.dataString)
        // An extra S.ref entry placed before end must leave the fallback unchanged.
        click(webView(), link.replace(";end", ";S.ref=ad;end"))
        assertEquals("https://shop.example/fallback", started()!!.dataString)

        val app2 = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.shop"; name = "com.shop.Main" }
        }
        // Registers the app for the same intent the platform parses from the link, so the resolve
        // now finds com.shop and the deep link opens instead of the fallback.
        val deepLink = Intent.parseUri(link, Intent.URI_INTENT_SCHEME)
        shadowOf(app.packageManager).addResolveInfoForIntent(deepLink, app2)
        click(webView(), link)
        val opened = started()!!
        assertEquals("com.shop", opened.`package`)
        assertEquals("https://shop.example/p", opened.dataString)
    }

    @Test
    fun destroyReleasesAWebViewOutsideALayout() {
        // The controller is never added to a parent view, so destroy has no layout to detach it
        // from.
        val web = webView()
        web.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    /** A failed image in the page leaves the ad; the page itself failing fails it. */
    @Test
    fun onlyTheFailedPageFailsTheAd() {
        val errors = ArrayList<String>()
        val web = JioWebViewController(app, adController, false).apply {
            setAdView(adSpot)
            // The listener collects onAdError messages; onAdLoaded is not checked.
            loadContent("<html><body><img src='x.png'></body></html>", object : JioWebViewController.AdViewListener {
                override fun onAdLoaded() {}
                override fun onAdError(msg: String) { errors.add(msg) }
            })
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // The same host-lookup error is reported first for a subresource, then for the main frame;
        // only the second produces a message.
        for (mainFrame in listOf(false, true)) {
            shadowOf(web).webViewClient.onReceivedError(web, request("https://ad.example/x.png", mainFrame, false), error)
        }
        // The message is a fixed prefix with the error's description appended and no separator.
        assertEquals(listOf("Error in loading Interstitial Ad.net::ERR_NAME_NOT_RESOLVED"), errors)
    }

    @Test
    fun companionClickFiresItsClickTrackersOnce() = LoopbackServer().use { server ->
        browserOpens("https://shop.example/p")
        val web = webView(companion = true)
        // [ADSPOT] is a macro in the tracker URL; only the path is asserted, so its substitution
        // is not checked here.
        web.setCompanionClickList(mutableListOf(TrackingUrl("${server.url}/click?s=[ADSPOT]")))
        click(web, "https://shop.example/p")
        // The second click must open the page again but must not fire the trackers a second time.
        click(web, "https://shop.example/p")

        assertEquals("https://shop.example/p", started()!!.dataString)
        // next() waits for the first hit, the click tracker.
        assertEquals("/click", server.next().path)
        // Any further hit within 500 ms would be a repeated tracker.
        assertNull(server.hits.poll(500, TimeUnit.MILLISECONDS))
    }
}
