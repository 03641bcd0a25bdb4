/*
 * Completion handler for error-report requests that only writes debug log lines: a fixed message
 * on success, and the response code and error object on failure.
 */
package app.tornevan;

import app.network.request.AdLoadCallback;
import ads.player.Logger;

import java.util.Map;

public final class CdnLogCallback implements AdLoadCallback {
    CdnLogCallback() {
    }

    @Override // app.network.request.AdLoadCallback
    public void onSuccess(String str, Map<String, String> map) {
        Logger.Companion.logDebug("CDN error logging success");
    }

    @Override // app.network.request.AdLoadCallback
    public void onError(int i, Object obj) {
        Logger.Companion.logDebug("Error while CDN logging.Response code: " + i + " ,error: " + obj);
    }
}
