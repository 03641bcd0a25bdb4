/*
 * Runs one HTTP request through HttpURLConnection and reports the result to an AdLoadCallback,
 * either onSuccess with the body and first-value headers or onError with a status and a message.
 * execute chooses the thread: a new single-thread executor when async is true or when called on
 * the main thread, otherwise the calling thread. request sends the optional body, follows one
 * 301/302/303 answer by hand, unzips gzip, reads the body and passes the response headers to
 * AdUtils before calling back. Status, body and error text sit in fields that the callback
 * runnables read afterwards.
 */
package app.network.request

import android.os.Handler
import android.os.Looper
import ads.player.AdUtils
import ads.player.Logger
import ads.player.PlayerConfig
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * method is an index that methodName turns into a verb, and timeout is in seconds.
 */
class NetworkRequest(
    private val method: Int,
    private val body: String?,
    private val headers: HashMap<String, String>?,
    timeout: Int?,
    private var callback: AdLoadCallback?,
    private val async: Boolean?,
) {
    /**
     * Seconds become milliseconds for both connect and read: a timeout of 5 gives 5000, while null
     * or 0 gives 20000.
     */
    private val timeoutMs: Int = if (timeout != null && timeout != 0) timeout * 1000 else 20 * 1000
    /**
     * Stays 0 when no response code was read, which the callbacks use to tell a failed transport
     * from an HTTP error answer.
     */
    private var statusCode: Int = 0
    private var responseBody: Any? = null
    private var postResult: Boolean = false
    private var errorMessage: String? = null
    private var responseHeaders: Map<String, List<String>>? = HashMap()
    private var pendingTask: Runnable? = null
    private var jioData: String? = ""

    companion object {
        private var emptyString = ""
    }

    private fun readStream(inputStream: InputStream): String {
        val builder = StringBuilder()
        var line: String?
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(InputStreamReader(inputStream))
            while (reader.readLine().also { line = it } != null) {
                // Every line, including the last, ends with "\n". A read error is thrown on, so
                // a body cut short is never taken for the whole answer.
                builder.append(line).append("\n")
            }
        } catch (e: IOException) {
            // The exception is rethrown so that request's IOException catch records the error
            // message.
            e.printStackTrace()
            throw e
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return builder.toString()
    }

    /**
     * Keeps only the first value of each header, and drops keys whose list is null or empty:
     * {"Set-Cookie": ["a=1","b=2"]} becomes {"Set-Cookie": "a=1"}.
     */
    private fun parseHeaders(headers: Map<String, List<String>>?): HashMap<String, String> {
        val headerMap = HashMap<String, String>()
        if (headers != null) {
            for (key in headers.keys) {
                if (headers[key] != null) {
                    if (headers[key]!!.isNotEmpty()) {
                        headerMap[key] = headers[key]!![0]
                    }
                }
            }
        }
        return headerMap
    }

    /**
     * Each call builds a new executor, which is not kept in a field.
     */
    private fun createExecutor(): ExecutorService? = Executors.newSingleThreadExecutor()

    private fun request(url: String?) {

        var inputStream: InputStream? = null
        var responseStream: InputStream? = null
        var connection: HttpURLConnection? = null
        var reqUrl: URL? = null

        try {
            // An empty url returns at once and no callback runs; a null url goes on to URL(url)
            // and is reported through the catches below.
            if (url != null && url.isEmpty()) return
            val startTime = System.currentTimeMillis()

            try {
                reqUrl = URL(url)
                connection = reqUrl.openConnection() as HttpURLConnection
                connection.requestMethod = methodName(method)
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.instanceFollowRedirects = true
                connection.useCaches = false

                // Add any headers to the connection
                if (headers != null) {
                    for ((headerType, headerValue) in headers) {
                        connection.setRequestProperty(headerType, headerValue)
                    }
                }
                connection.doInput = true

                // Writing the body before reading responseCode matters, because reading the code
                // sends the request, and doOutput must be set before outputStream is taken.
                if (body != null) {
                    connection.doOutput = true
                    val out = OutputStreamWriter(connection.outputStream)
                    out.write(body)
                    out.flush()
                    out.close()
                }

                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    ) {
                        // Follow the redirect on a new connection carrying the same headers
                        val location = connection.getHeaderField("Location")
                        connection.inputStream.close()
                        connection.disconnect()
                        connection = URL(location).openConnection() as HttpURLConnection
                        if (headers != null) {
                            for ((headerType, headerValue) in headers) {
                                connection.setRequestProperty(headerType, headerValue)
                            }
                        }
                    }
                }

                // On a connection that is already open, connect has no effect, so it only opens
                // the redirected connection.
                connection.connect()

                // Get the status code from the response
                statusCode = connection.responseCode.also {
                    Logger.debug(
                        "N/w Latency in MS: ${System.currentTimeMillis() - startTime}"
                    )
                    Logger.debug("Requested URL HTTP statusCode = $it")
                }

                // For a status of 400 or more, inputStream throws, so the IOException catch runs
                // with statusCode set and responseBody null, and a 404 ends as onError(404,
                // "IOException while network call. ").
                inputStream = connection.inputStream
                responseHeaders = connection.headerFields
                jioData =
                    connection.getHeaderField(PlayerConfig.AdRequestParam.JIO_DATA.label)
                val parsedHeaders = parseHeaders(responseHeaders)
                // The response headers reach AdUtils before the body is read.
                AdUtils.handleResponseHeaders(jioData, parsedHeaders)

                val encoding = connection.contentEncoding
                // The match ignores case, so "GZIP" is also unzipped.
                responseStream = if (encoding != null && encoding.equals("gzip", ignoreCase = true)) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                if (responseStream != null) {
                    responseBody = readStream(responseStream)
                }

                // A 200 with a body goes to onSuccess, any other non-zero status with a body goes
                // to onError with that body, and the rest go to onError with errorMessage; a 204
                // reads as "", which is not null, so it gives onError(204, "").
                val r = Runnable {
                    if (callback != null) {
                        if (statusCode == HttpURLConnection.HTTP_OK && responseBody != null) {
                            callback?.onSuccess(responseBody.toString(), parsedHeaders)
                        } else if (statusCode != 0 && responseBody != null) {
                            callback?.onError(statusCode, responseBody.toString())
                        } else {
                            callback?.onError(statusCode, errorMessage)
                        }
                    }
                }
                // The callback runs inline only for a call that is not async and was not made on
                // the main thread; otherwise it is posted to the main looper.
                if (async != true && !postResult) {
                    r.run()
                } else {
                    Handler(Looper.getMainLooper()).post { r.run() }
                }
                // Returning here skips the error path below, so a finished request does not also
                // report an error.
                return
            } catch (e: MalformedURLException) {
                // The more specific IOException subclasses are caught before IOException so that
                // each keeps its own message.
                errorMessage = "Malformed URL Observed: " + reqUrl
            } catch (e: SocketTimeoutException) {
                errorMessage = "Socket Timeout while network call ${e.message}"
            } catch (e: ConnectException) {
                errorMessage = "Unable to connect while network call. ${e.message}"
            } catch (e: SSLPeerUnverifiedException) {
                errorMessage = "SSLPeerUnverifiedException while network call. " + e.message
            } catch (e: IOException) {
                errorMessage = "IOException while network call. "
            } catch (e: Exception) {
                errorMessage = "Unknown exception while network call." + AdUtils.getStackTraceString(e) + " "
            }
        } finally {
            // This also runs after the success return; the callback runnable only reads fields, so
            // it does not need the open connection.
            inputStream?.close()
            responseStream?.close()
            connection?.disconnect()
        }

        // Keep the listener for the error callback, which may run after the field is cleared
        val listener = callback
        val r = Runnable {
            if (statusCode != 0 && responseBody != null) {
                listener?.onError(statusCode, responseBody.toString())
            } else {
                listener?.onError(statusCode, errorMessage)
            }
        }
        // The same thread rule as the success path decides whether the error is reported inline or
        // posted to the main looper.
        if (async != true && !postResult) {
            r.run()
        } else {
            Handler(Looper.getMainLooper()).post { r.run() }
        }
        // After an error, a second execute on the same object reaches no listener.
        callback = null
    }

    fun cancel(interrupt: Boolean) {
        if (interrupt) {
            try {
                run {
                    val taskExecutor = createExecutor()
                    taskExecutor?.shutdownNow()
                }
            } catch (e: InterruptedException) {
                Logger.warn("Interrupted exception in Network task cancel")
            } catch (e: Exception) {
                Logger.warn("Exception in Network task cancel")
            }
        }
    }

    /**
     * Android does not allow network calls on the main thread, so such a call moves to a worker.
     * postResult is set before submit, which makes the worker post its callback back to the main
     * looper.
     */
    fun execute(url: String?) {
        if (async == true) {
            val taskExecutor = createExecutor()
            pendingTask = Runnable { request(url) }
            taskExecutor?.submit(pendingTask)
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            val r = Runnable { request(url) }
            val taskExecutor = createExecutor()
            postResult = true
            taskExecutor?.submit(r)
        } else {
            // Here the request and its callback both finish before execute returns.
            request(url)
        }
    }

    /**
     * Both 1 and -1 give POST. Any other unknown value throws, and inside request the generic
     * Exception catch turns that into an "Unknown exception" error.
     */
    fun methodName(action: Int): String {
        return when (action) {
            0 -> "GET"
            1, -1 -> "POST"
            2 -> "PUT"
            3 -> "DELETE"
            4 -> "HEAD"
            5 -> "OPTIONS"
            6 -> "TRACE"
            7 -> "PATCH"
            else -> throw IllegalStateException("Unknown method type.")
        }
    }
}
