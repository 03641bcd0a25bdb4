/*
 * Unpacks the body-and-headers Pair that a Volley request delivers and forwards both parts to
 * AdLoadCallback.onSuccess; with a null callback the response is dropped.
 */
package app.network.request;

import android.util.Pair;

import com.android.volley.Response;

import java.util.Map;

final class ResponseAdapter<T> implements Response.Listener<Pair<String, Map<String, String>>> {
    final AdLoadCallback callback;

    @Override
    public final void onResponse(Pair<String, Map<String, String>> response) {
        if (callback != null) {
            String json = response.first;
            Map<String, String> headers = response.second;
            callback.onSuccess(json, headers);
        }

    }

    ResponseAdapter(AdLoadCallback callback) {
        this.callback = callback;
    }
}
