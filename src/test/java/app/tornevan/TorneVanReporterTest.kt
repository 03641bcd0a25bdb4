/*
 * Tests how TorneVanReporter sends an error payload: the URL-encoded JSON from
 * AdUtils.getErrorPayload goes as a data query parameter, either in one request or split into
 * pieces of at most 1536 characters. send calls the private sendInChunks by reflection so that the
 * report goes to LoopbackServer.
 */
package app.tornevan

import ads.player.AdUtils
import android.content.Context
import app.network.request.LoopbackServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorneVanReporterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Sends the report to the test server (the reporter's own address is fixed). */
    private fun send(info: TorneVanInfo, url: String) {
        // The last parameter is the boxed java.lang.Boolean, so the lookup has to name that class
        // to find the method.
        val method = TorneVanReporter::class.java.getDeclaredMethod(
            "sendInChunks", Context::class.java, TorneVanInfo::class.java, String::class.java, java.lang.Boolean::class.java
        )
        method.isAccessible = true
        method.invoke(TorneVanReporter.instance, context, info, url, false)
    }

    @Test
    fun payloadIsSentWholeOrIn1536CharacterPieces() = LoopbackServer().use { server ->
        val info = TorneVanInfo().apply { title = "VAST Error"; timestamp = "1" }
        send(info, "${server.url}/err")
        // The whole encoded payload fits in one request, sent as data=.
        val whole = URLEncoder.encode(AdUtils.getErrorPayload(context, info).toString(), "UTF-8")
        assertEquals("data=$whole", server.next().rawQuery)

        // A 4000-character stack trace pushes the encoded payload past 3072 characters, so it
        // splits into three pieces.
        info.stackTrace = "x".repeat(4000)
        val encoded = URLEncoder.encode(AdUtils.getErrorPayload(context, info).toString(), "UTF-8")
        send(info, "${server.url}/err")

        val expected = encoded.chunked(1536)
        assertEquals(3, expected.size)
        val pieces = expected.map { server.next().rawQuery!!.removePrefix("data=") }
        // The pieces are compared after sorting, because the order in which they arrive is not
        // checked.
        assertEquals(expected.sorted(), pieces.sorted())
    }
}
