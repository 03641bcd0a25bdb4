/*
 * Result callback for an ad call: body with headers, or error code.
 */
package app.network.request;

import java.util.Map;

public interface AdLoadCallback {
    void onSuccess(String json, Map<String, String> headers);
    void onError(int code, Object error);
}
