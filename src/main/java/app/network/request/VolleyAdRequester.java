/*
 * Sends ad HTTP requests over a lazily built Volley RequestQueue. Factory.getOrCreate makes one
 * shared instance; sendRequest wraps the AdLoadCallback in ResponseAdapter and ErrorAdapter,
 * builds a PairRequest that sends the body as UTF-8 and yields trimmed response text with headers,
 * sets a timeout policy, and queues it. Factory.isVolleyAvailable reports whether the library is
 * on the classpath.
 */
package app.network.request;

import android.content.Context;
import android.util.Pair;

import ads.player.Logger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class VolleyAdRequester {
    private final Context appContext;
    private RequestQueue requestQueue;
    public static final Factory factory = new Factory();

    private VolleyAdRequester(Context context) {
        this.appContext = context;
        this.requestQueue = getRequestQueue();
    }

    /**
     * Shared instance; Factory.getOrCreate creates it on first use, and setInstance can replace it
     * directly.
     */
    private static VolleyAdRequester instance = null;

    public static VolleyAdRequester getInstance() {
        return instance;
    }

    public static void setInstance(VolleyAdRequester value) {
        instance = value;
    }

    private <T> void addToQueue(Request<T> adRequest) {
        RequestQueue queue = getRequestQueue();
        if (queue != null) queue.add(adRequest);
    }

    public final void sendRequest(int method, String url, String body, Map<String, String> headers, Integer requestTimeOut, AdLoadCallback adLoadCallback) {
        Request<Pair<String, Map<String, String>>> request = new PairRequest(method, url, headers, body, new ResponseAdapter<String>(adLoadCallback), new ErrorAdapter(adLoadCallback));

        // Timeout is given in seconds; null or 0 falls back to 20 seconds
        int timeoutMs = 20000;
        // Example: 15 becomes 15000 ms; 0 fails the outer test and null fails the inner one, so
        // both keep 20000.
        if (requestTimeOut == null || requestTimeOut != 0) {
            if (requestTimeOut != null) {
                timeoutMs = requestTimeOut * 1000;
            }
        }

        // Allows one retry after the first attempt, with a backoff multiplier of 1.0 that Volley
        // applies to the retry timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0F));
        this.addToQueue(request);
    }

    /**
     * Builds the queue from the application context on first use and reuses it afterwards; a null
     * appContext throws NullPointerException, which the constructor's call surfaces at once.
     */
    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }

        return this.requestQueue;
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Synchronized on the Factory, so concurrent first calls build one instance; once it
         * exists, later context arguments are ignored.
         */
        public final synchronized VolleyAdRequester getOrCreate(Context applicationContext) {
            if (getInstance() == null) {
                setInstance(new VolleyAdRequester(applicationContext));
            }

            return getInstance();
        }

        /**
         * Probes for the Volley toolbox class by name and logs which network path applies; returns
         * false only on ClassNotFoundException.
         */
        public final boolean isVolleyAvailable() {
            boolean isExist = true;

            // Checks whether the Volley toolbox class is on the classpath
            try {
                Class.forName("com.android.volley.toolbox.Volley");
                Logger.companion.log("Volley library is available");
            } catch (ClassNotFoundException classNotFoundException) {
                Logger.companion.log("Using Default network library for network call");
                isExist = false;
            }

            return isExist;
        }
    }

    public final class PairRequest extends Request<Pair<String, Map<String, String>>> {
        private final Map<String, String> headers;
        private final String body;
        private Response.Listener<Pair<String, Map<String, String>>> listener;

        @Override
        public byte[] getBody() {
            String body = this.body;
            byte[] bytes;
            if (body != null) {
                Charset charset = StandardCharsets.UTF_8;
                bytes = body.getBytes(charset);
            } else {
                bytes = null;
            }

            return bytes;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = this.headers;
            // Never returns null: a missing header map becomes a fresh empty map.
            return headers != null ? headers : new HashMap<>();
        }

        @Override
        protected Response<Pair<String, Map<String, String>>> parseNetworkResponse(NetworkResponse networkResponse) {
            try {
                // Takes the charset from Content-Type, falling back to Volley's ISO-8859-1
                // default; an unknown name makes Charset.forName throw, ending in ParseError.
                String charsetName = HttpHeaderParser.parseCharset(networkResponse.headers);
                Charset charset = Charset.forName(charsetName);
                byte[] data = networkResponse.data;

                // Trims leading and trailing whitespace, so a body of two spaces, {} and a newline
                // becomes just {}.
                String parsedString = kotlin.text.StringsKt.trim((CharSequence) new String(data, charset)).toString();
                Response<Pair<String, Map<String, String>>> result = Response.success(new Pair<>(parsedString, networkResponse.headers), HttpHeaderParser.parseCacheHeaders(networkResponse));
                return result;
            } catch (Exception e) {
                // The ParseError carries no network response, so ErrorAdapter reports code 0 with
                // its message.
                Response<Pair<String, Map<String, String>>> result = Response.error(new ParseError(e));
                return result;
            }
        }

        @Override
        public void deliverResponse(Pair<String, Map<String, String>> response) {
            this.listener.onResponse(response);
        }

        public PairRequest(int method, String url, Map<String, String> headers, String body, Response.Listener<Pair<String, Map<String, String>>> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.headers = headers;
            this.body = body;
            this.listener = listener;
        }
    }
}
