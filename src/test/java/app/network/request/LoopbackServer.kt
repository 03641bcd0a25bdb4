/*
 * Runs a local HTTP server for tests that records every request and answers each one from tables
 * keyed by path. A request's method, path, raw query and headers are queued as a Hit, and next()
 * waits for the oldest unread Hit. A path with no entry gets a 200 status with the body "ok" and
 * no extra headers.
 */
package app.network.request

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A test HTTP server on 127.0.0.1 that records each request and answers from `answers` (path → headers, body). */
class LoopbackServer : AutoCloseable {
    class Hit(val method: String, val path: String, val rawQuery: String?, val headers: Headers)

    val hits = LinkedBlockingQueue<Hit>()
    /**
     * Keyed by path only, so the query string plays no part in choosing the answer.
     */
    val answers = HashMap<String, Pair<Map<String, String>, String>>()
    val status = HashMap<String, Int>()
    /**
     * Port 0 makes the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            hits.add(Hit(exchange.requestMethod, exchange.requestURI.path, exchange.requestURI.rawQuery, exchange.requestHeaders))
            val (headers, body) = answers[exchange.requestURI.path] ?: (emptyMap<String, String>() to "ok")
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            // The content length is the exact byte count of the body; a path missing from status
            // gets 200.
            exchange.sendResponseHeaders(status[exchange.requestURI.path] ?: 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Throws once 10 seconds pass with no request, so a missing call fails the test instead of
     * hanging it.
     */
    fun next(): Hit = hits.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no request reached the server")

    /**
     * Stops at once, without waiting for open exchanges to finish.
     */
    override fun close() = server.stop(0)
}
