/*
 * Tests the media download cache against LoopbackServer. Each download runs MediaCacheDownloader
 * for a single file and collects the one callback result it delivers. Cached entries sit in the
 * "video_cache_pref" preferences as JSON holding expiryTime and cachePath, keyed by the URL
 * without its query. The Cache-Control header of the response decides whether a file is kept and
 * for how long. The tests check these rules along with reuse of fresh copies and refetching of
 * expired ones.
 */
package app.network.request

import android.content.Context
import com.galsavik.jioads.adinterfaces.JioAds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.app.Application
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaCacheTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("video_cache_pref", Context.MODE_PRIVATE)
    private val day = 86400000L

    /** Runs the download off the main thread, so the callback comes back inline, exactly once. */
    private fun download(url: String): Map<String, MediaCacheDownloader.FileResult>? {
        // single() fails the test unless exactly one callback arrived.
        val delivered = mutableListOf<Map<String, MediaCacheDownloader.FileResult>?>()
        val downloader = MediaCacheDownloader(context, mapOf("v" to url), "ad1", "media", true, JioAds.AdMediaType.VIDEO,
            object : MediaCacheDownloader.DownloadCallback {
                override fun onComplete(results: Map<String, MediaCacheDownloader.FileResult>?) {
                    delivered.add(results)
                }
            }, false, null)
        Thread { downloader.start() }.apply { start(); join() }
        return delivered.single()
    }

    /**
     * Time left before the entry for url expires, in ms; it throws if nothing was stored under
     * that url.
     */
    private fun expiryIn(url: String) = JSONObject(prefs.getString(url, null)!!).getLong("expiryTime") - System.currentTimeMillis()

    @Test
    fun cacheControlDecidesWhetherAndHowLongMediaIsKept() = LoopbackServer().use { server ->
        server.answers["/a.mp4"] = mapOf("Cache-Control" to "max-age=600") to "AAAA"
        server.answers["/b.mp4"] = mapOf("Cache-Control" to "no-store") to "BBBB"
        server.answers["/c.mp4"] = mapOf("Cache-Control" to "max-age=999999") to "CCCC"
        server.answers["/d.mp4"] = emptyMap<String, String>() to "DDDD"
        server.answers["/e.mp4"] = mapOf("Cache-Control" to "max-age=600, public") to "EEEE"
        server.answers["/f.mp4"] = mapOf("Cache-Control" to "max-age=600") to "error page"
        server.status["/f.mp4"] = 500

        val a = download("${server.url}/a.mp4")!!["v"]!!
        // The result is the cached file path followed by "#" and the ad id.
        val path = (a.data as String).substringBefore("#")
        assertEquals("$path#ad1", a.data)
        assertEquals("AAAA", File(path).readText())
        // max-age=600 gives 600000 ms; the range leaves 10 s for the time the test takes.
        assertTrue(expiryIn("${server.url}/a.mp4") in 590000L..600000L)

        // no-store yields no cached path and leaves no preference entry.
        assertNull(download("${server.url}/b.mp4")!!["v"]!!.data)
        assertFalse(prefs.contains("${server.url}/b.mp4"))
        assertNull("an error answer is not cached", download("${server.url}/f.mp4")!!["v"]!!.data)
        assertFalse(prefs.contains("${server.url}/f.mp4"))
        // Nothing answers on port 9, so the whole result map is null rather than an entry holding
        // null data.
        assertNull("a failed request is told once, as null", download("http://127.0.0.1:9/g.mp4"))

        download("${server.url}/c.mp4")
        // 999999 seconds is about 11.6 days, so the cap applies.
        assertTrue("max-age is capped at one day", expiryIn("${server.url}/c.mp4") in day - 10000..day)
        download("${server.url}/d.mp4")
        assertTrue("no header keeps it one day", expiryIn("${server.url}/d.mp4") in day - 10000..day)
        download("${server.url}/e.mp4")
        // max-age is still read when other directives follow it after a comma.
        assertTrue("max-age before other directives", expiryIn("${server.url}/e.mp4") in 590000L..600000L)
    }

    @Test
    fun freshEntryIsReusedAndExpiredOneFetchedAgain() = LoopbackServer().use { server ->
        server.answers["/a.mp4"] = mapOf("Cache-Control" to "max-age=600") to "AAAA"
        val url = "${server.url}/a.mp4?t=1"
        // The cache entry is keyed without the "?t=1" query.
        val key = "${server.url}/a.mp4"
        download(url)
        // Consumes the first hit, so later polls see only new requests.
        server.next()
        val firstFile = File(JSONObject(prefs.getString(key, null)!!).getString("cachePath"))

        assertNull("a fresh copy is not fetched again", download(url)!!["v"]!!.data)
        // No request reaches the server within 200 ms.
        assertNull(server.hits.poll(200, TimeUnit.MILLISECONDS))

        // An expiryTime of 1 ms since the epoch forces expiry, and commit writes it before the
        // next download.
        prefs.edit().putString(key, JSONObject(prefs.getString(key, null)!!).put("expiryTime", 1L).toString()).commit()
        download(url)
        server.next()
        assertFalse("the expired copy is deleted", firstFile.exists())
        // The refetch stores a new entry with a future expiry.
        assertTrue(expiryIn(key) > 0)
    }
}
