/*
 * Tests outgoing tracking and ad requests against local servers. It covers companion impression
 * firing with macro filling and SDK headers, and VAST media error reports that carry code 405 and
 * metadata. It also checks that a truncated chunked answer is reported as an error, and that an ad
 * request's query and data header make the round trip.
 */
package app.network.request

import ad.view.VastErrorLogger
import ads.player.PlayerConfig
import android.content.Context
import android.os.Looper
import app.ads.core.resources.response.model.AdKeyValue
import app.companion.CompanionTracker
import com.galsavik.jioads.adinterfaces.AdInterfaceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrackingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a tracker from an event name and its URL.
     */
    private fun event(name: String, url: String) = AdKeyValue().apply { setName(name); setValue(url) }

    @Test
    fun companionImpressionIsAGetWithMacrosFilledAndTheSdkHeaders() = LoopbackServer().use { server ->
        val host = AdInterfaceHost(context, "spot1", AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY)
        // Supplies the value for [PACKAGE].
        host.setPackageName("com.example.app")
        val tracker = CompanionTracker()
        tracker.setContext(context)
        tracker.setTrackingEvents(listOf(
            event("click", "${server.url}/click"),
            event("impression", "${server.url}/imp?s=[ADSPOT]&a=[CCB]&p=[PACKAGE]&e=[ERRORCODE]")
        ))

        // The spot name contains a space, which checks how macro values are encoded.
        tracker.fireCompanionTrackEvent(host, "spot 1", "ad7")

        val hit = server.next()
        assertEquals("GET", hit.method)
        assertEquals("/imp", hit.path)
        // Trace: "spot 1" becomes spot+1, [CCB] is filled with ad7, [PACKAGE] with the host's
        // package, and [ERRORCODE] is left empty.
        assertEquals("s=spot+1&a=ad7&p=com.example.app&e=", hit.rawQuery)
        // The ai header carries the context's package name, not the one set on the host.
        assertEquals(context.packageName, hit.headers.getFirst("ai"))
        assertNotNull(hit.headers.getFirst("ua"))
        // Waiting 300 ms shows that the click tracker did not fire.
        assertNull("only creativeView/impression fire", server.hits.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun vastMediaErrorFiresItsUrlWithCode405AndMetadata() = LoopbackServer().use { server ->
        val host = AdInterfaceHost(context, "spot1", AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO)
        VastErrorLogger(context, false).fireMediaFileDisplayError(
            "${server.url}/err?c=[ERRORCODE]&s=[ADSPOT]&m=[MD_genre]", "spot1", "adv", "srv",
            mapOf("genre" to "a b"), "h", "c", host
        )

        // [ERRORCODE] becomes 405, and [MD_genre] takes the metadata value for "genre", so "a b"
        // is sent as a+b.
        assertEquals("c=405&s=spot1&m=a+b", server.next().rawQuery)
    }

    @Test
    fun answerCutShortIsAnErrorNotASuccess() {
        val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread {
            socket.accept().use {
                it.getInputStream().read(ByteArray(4096))
                // Announces a 5-byte chunk but never sends the closing zero-length chunk before
                // the socket closes, so the body is cut short.
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n<VAST\r\n".toByteArray())
            }
        }
        val outcome = mutableListOf<String>()
        NetworkRequest(0, null, null, 5, object : AdLoadCallback {
            override fun onSuccess(json: String, responseHeaders: Map<String, String>) { outcome.add("success $json") }
            override fun onError(code: Int, error: Any?) { outcome.add("error $code") }
        }, false).apply { thread { execute("http://127.0.0.1:${socket.localPort}/ad") }.join() }
        socket.close()
        // The truncated body is reported once, as an error carrying the 200 status, and never as a
        // success.
        assertEquals(listOf("error 200"), outcome)
    }

    @Test
    fun adRequestGoesToTheConfiguredServerAndKeepsTheDataHeader() = LoopbackServer().use { server ->
        PlayerConfig.adServerUrl = server.url
        // The answer carries a data header whose value must reach the callback unchanged.
        server.answers["/ad"] = mapOf("X-Jio-Data" to "{\"cid\":\"9\"}") to "<VAST/>"
        val model = AdRequestModel(context, "spot1", hashMapOf("md_k" to "v"), null, null, false, "com.example.app",
            null, "adv1", null, 5, null, false, AdInterfaceHost.AdInterfaceCallback.INTERSTITIAL, null, 1, false, null)
        var body: String? = null
        var headers: Map<String, String>? = null

        AdAnalytics(context).requestAd(false, model, object : AdLoadCallback {
            override fun onSuccess(json: String, responseHeaders: Map<String, String>) {
                body = json
                headers = responseHeaders
            }

            override fun onError(code: Int, error: Any?) = throw AssertionError("$code $error")
        })

        val hit = server.next()
        assertEquals("/ad", hit.path)
        // The query carries adspot, pkg, at (the callback type's name) and ifa, followed by each
        // metadata entry as given.
        assertEquals("adspot=spot1&pkg=com.example.app&at=INTERSTITIAL&ifa=adv1&md_k=v", hit.rawQuery)
        // The body is delivered through the main looper, so the looper is idled for up to 10
        // seconds until it arrives.
        val deadline = System.currentTimeMillis() + 10000
        while (body == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("<VAST/>", body?.trim())
        // The header is exposed under the JIO_DATA label.
        assertEquals("{\"cid\":\"9\"}", headers?.get(PlayerConfig.AdRequestParam.JIO_DATA.label))
    }
}
