/*
 * Adapts Volley failures to AdLoadCallback.onError: with a network response it passes the HTTP
 * status code and raw body bytes, otherwise 0 and the error message; a null callback makes it do
 * nothing.
 */
package app.network.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorAdapter implements Response.ErrorListener {
    final AdLoadCallback callback;

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (callback != null) {
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                this.callback.onError(networkResponse.statusCode, networkResponse.data);
            } else {
                this.callback.onError(0, error.getMessage());
            }
        }

    }

    ErrorAdapter(AdLoadCallback callback) {
        this.callback = callback;
    }
}
