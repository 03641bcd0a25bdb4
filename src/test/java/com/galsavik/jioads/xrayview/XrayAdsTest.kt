/*
 * Drives JioXrayAdViewController and XrayItemAdapter directly on a portrait Activity, with a
 * LoopbackServer and no ad server. answer and item build the JSON the controller parses: each
 * item's keywords hold its impression URL on the LoopbackServer, and its image sits under the
 * 300x250 key. Tests measure and lay out the spot or its parent by hand and scroll the
 * RecyclerView that the controller adds as the spot's first child. They read impressions through
 * impression, which skips image fetches and returns null once a poll times out. The proxy
 * AdController records logError calls, so the no-fill path can be checked.
 */
package com.galsavik.jioads.xrayview

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adcallback.AdController
import app.network.request.LoopbackServer
import com.galsavik.jioads.adinterfaces.AdError
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import com.galsavik.jioads.xrayview.controller.JioXrayAdViewController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** PRISM (xray) items over the video: impressions of the items shown, no fill on an empty answer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "port")
class XrayAdsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adSpot = AdInterfaceHost(activity, "spot", AdInterfaceHost.AdInterfaceCallback.PRISM)
    /**
     * AdErrors passed to logError, in call order.
     */
    private val reported = ArrayList<AdError>()

    /** The per-ad controller: failures are recorded, other answers are defaults. */
    private val adController = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdController::class.java)) { _, m, args ->
        if (m.name == "logError") reported.add(args[0] as AdError)
        // Primitive return types need non-null answers, or the proxy call would throw
        // NullPointerException.
        when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            else -> null
        }
    } as AdController

    /**
     * ads is the body of the ads object, so an empty string gives an answer with no items; the ads
     * sit under the asi key spot.
     */
    private fun answer(ads: String) =
        """{"success":"true","result":{"asi":{"spot":{"cmps":{"dd":{"d1":{"ads":{$ads}}}}}}}}"""

    /**
     * The keywords entry is the impression URL that impression() counts; the single image key
     * matches the controller's 300x250 size.
     */
    private fun item(id: String, impression: String, image: String) =
        """"$id":{"ad":{"title":"$id","slotIndex":1299,"keywords":["$impression"],"tags":[],"imageUrl":{"300x250":"$image"}}}"""

    @Test
    fun itemsShownMoreThanHalfSendTheirImpressionsOnce() = LoopbackServer().use { server ->
        val controller = JioXrayAdViewController(adSpot, activity, adController, intArrayOf(300, 250))
        controller.loadAds(answer(listOf("a", "b", "c").joinToString(",") {
            item(it, "${server.url}/imp/$it", "${server.url}/img/$it.png")
        }), 0)
        // Lets the controller's posted work run, which puts the list into adSpot.
        shadowOf(Looper.getMainLooper()).idle()

        // Room for two 300-pixel items of the horizontal list: a and b show, c does not.
        adSpot.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY))
        // a and b are each 300 wide on the 600-pixel spot and fully shown; their two hits may come
        // in either order, hence the set.
        adSpot.layout(0, 0, 600, 250)
        assertEquals(setOf("/imp/a", "/imp/b"), setOf(impression(server), impression(server)))
        val list = adSpot.getChildAt(0) as RecyclerView
        list.scrollTo(150, 0)   // a and c half shown: neither counts
        // At 150, a and c each show 150 of their 300 pixels, exactly half, and only more than half
        // counts.
        assertNull(impression(server, 500))
        list.scrollTo(300, 0)   // c shown whole
        // b is also whole at 300, but its impression was sent already, so only c arrives.
        assertEquals("/imp/c", impression(server))
        list.scrollTo(0, 0)     // a and b again: already sent
        // Waits 500 ms for any repeat of a or b.
        assertNull(impression(server, 500))
    }

    /** After a turn to landscape the list is laid out again in its place, a vertical list whose items count by height. */
    @Test
    fun afterATurnTheListStaysInPlaceAndItemsCountByTheirVisibleHeight() = LoopbackServer().use { server ->
        val parent = FrameLayout(activity).apply { addView(adSpot) }
        // Giving adSpot a parent first lets the test check that layoutAds keeps it in that parent.
        val controller = JioXrayAdViewController(adSpot, activity, adController, intArrayOf(300, 250))
        controller.loadAds(answer(item("a", "${server.url}/imp/a", "${server.url}/img/a.png")), 0)
        shadowOf(Looper.getMainLooper()).idle()
        // +land switches the running configuration to landscape, and layoutAds then lays the ads
        // out again for it.
        RuntimeEnvironment.setQualifiers("+land")
        controller.layoutAds()
        assertEquals(parent, adSpot.parent)
        // 10 pixels of the item show: not seen.
        parent.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 600, 10)
        // 10 of the item's 250 pixels in height is 4%, well under half.
        assertNull(impression(server, 500))
    }

    @Test
    fun compactItemWithoutASizeShowsItsDecimalOriginalPrice() {
        // subtitle is the original price and skipOffset the discount percent, which together give
        // the Discount text; no size is set.
        val item = XrayAd().apply { title = "a"; slotIndex = 1299; subtitle = "1999.50"; skipOffset = 35; imageUrl = "http://127.0.0.1:9/a.png" }
        val adapter = XrayItemAdapter(listOf(item), activity, 0, adSpot, adController, object : XrayItemAdapter.OnRecyclerViewItemListener {
            override fun onItemClick(item: XrayAd, pos: Int) {}
        }, null, null, true)
        // The parent only supplies layout params; the view type is 0.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("Rs. 1999.50 (35% Off)", holder.itemView.findViewWithTag<TextView>("Discount").text.toString())
    }

    /** The next impression hit (image fetches aside), or null when none comes in time. */
    private fun impression(server: LoopbackServer, waitMs: Long = 5000): String? =
        generateSequence { server.hits.poll(waitMs, TimeUnit.MILLISECONDS) }.map { it.path }.firstOrNull { it.startsWith("/imp/") }

    @Test
    fun anAnswerWithoutItemsIsANoFill() {
        // An empty ads object, with a null second argument.
        JioXrayAdViewController(adSpot, activity, adController, intArrayOf(300, 250)).loadAds(answer(""), null)
        // Exactly one no-fill report, and no view is added to the spot.
        assertEquals(1, reported.size)
        assertEquals(AdError.AdErrorType.ERROR_NOFILL, reported[0].errorType)
        assertEquals(0, adSpot.childCount)
    }
}
