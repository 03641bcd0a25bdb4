/*
 * Reports VAST ad failures by turning an error URL template into a tracking request and recording
 * a high-severity error entry. Each public fire method takes its URL from the inline or wrapper
 * part of a parsed ad, or uses a media or request URL directly. It skips the call when that URL is
 * null or empty and passes it, with a fixed code string, to fireErrorUrl. That private method
 * builds the final URL through AdUtils, logs it, sends it with AdAnalytics and files the error
 * report, but when no Context was supplied only the logging happens.
 */
package ad.view;

import android.content.Context;
import android.text.TextUtils;

import app.tornevan.TorneVanInfo;
import app.tornevan.ErrorLogFlags;
import app.network.request.AdAnalytics;
import ads.player.AdUtils;
import ads.player.Logger;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import app.ads.core.resources.response.model.AdRequestParams;
import app.ads.core.resources.response.model.VastModel;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class VastErrorLogger {
    /**
     * May be null; then no tracking URL is built and nothing is sent or reported.
     */
    private final Context context;
    /**
     * Passed unchanged to both the analytics send and the error report for every fired error.
     */
    private final Boolean loggingEnabled;

    public VastErrorLogger(Context context, Boolean loggingEnabled) {
        this.context = context;
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * Shared sink for all public methods; type is the code string, such as 100 or 402, which goes
     * into the tracking URL, the log line and the report message.
     */
    private void fireErrorUrl(
        String errorUrl, String type, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        String finalUrl = null;

        if (context != null) {
            // Builds the URL from the template plus the spot's CCB string, advertising id, server,
            // extras and library names; the instream video callback type and the remaining flag
            // values are fixed here for every error.
            finalUrl = AdUtils.buildTrackingUrl(context, errorUrl, adSpotId, AdUtils.getCcbString(context, adSpotId), advertisingId, adServer, extras, type, AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO, "", 1, false, hostAppLib, clientAppLib, adInterfaceCallback, false);
        }

        // Runs even without a Context, in which case the logged URL is null.
        Logger.Companion.log("Error Logging : " + type + " ,Error Url->" + finalUrl);

        if (context != null) {
            AdAnalytics vastAdAnalytics = new AdAnalytics(context);
            Map<String, String> contextInfo = AdUtils.getDefaultHeaders(context);
            // Trimmed before sending, so whitespace around the built URL is not part of the
            // request.
            String theUrl = finalUrl != null ? finalUrl.trim() : null;
            vastAdAnalytics.sendEvent(0, theUrl, null, contextInfo, 0, null, loggingEnabled, true);

            // For example, a type of 402 produces the message "Error in VAST ad.ErrorCode:402",
            // reported at high severity for the given spot.
            AdUtils.reportError(context, adSpotId, TorneVanInfo.Severity.HIGH, "VAST Error", "Error in VAST ad.ErrorCode:" + type, new ErrorLogFlags(), "adId", "fireApiCall", "ErrorLoggingController", loggingEnabled,
                null);
        }

    }

    public final void fireSchemaError(
        AdRequestParams adTracker, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        // Both ids are required; a null for either throws before any URL is looked up.
        Intrinsics.checkNotNullParameter(adSpotId, "adSpotId");
        Intrinsics.checkNotNullParameter(advertisingId, "advertisingId");
        // Only the inline part's error URL is used, so a wrapper-only ad fires nothing for a
        // schema error.
        String notValidSchemaErrorUrl = adTracker != null && adTracker.getInline() != null ? adTracker.getInline().getErrorUrl() : null;
        if (notValidSchemaErrorUrl != null && !TextUtils.isEmpty(notValidSchemaErrorUrl)) {
            Logger.Companion.log("Firing Not Valid Schema Error 101");
            this.fireErrorUrl(notValidSchemaErrorUrl, "101", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
        }

    }

    /**
     * Walks every ad request in the model and fires code 100 for each one with a usable error URL;
     * a null model or a null list fires nothing.
     */
    public final void fireInlineErrors(VastModel vastModel, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        Intrinsics.checkNotNullParameter(adSpotId, "adSpotId");
        Intrinsics.checkNotNullParameter(advertisingId, "advertisingId");

        int size;
        if (vastModel != null && vastModel.getAdRequests() != null) {
            Collection adRequests = vastModel.getAdRequests();
            Intrinsics.checkNotNull(adRequests);
            // Size is read once, but the list is fetched again on each pass, so the list must not
            // shrink during the loop.
            size = adRequests.size();

            for (int i = 0; i < size; i++) {
                List<AdRequestParams> requests = vastModel.getAdRequests();
                Intrinsics.checkNotNull(requests);
                AdRequestParams adRequest = requests.get(i);
                // An inline part takes precedence over a wrapper: if the inline exists but its
                // error URL is empty, the wrapper URL is not tried. For example, requests [inline
                // with URL, wrapper-only with URL, inline without URL] fire two code 100 calls.
                if (adRequest != null && adRequest.getInline() != null) {
                    String errorUrl = adRequest.getInline().getErrorUrl();
                    if (errorUrl != null && !TextUtils.isEmpty(errorUrl)) {
                        this.fireErrorUrl(errorUrl, "100", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
                    }
                } else {
                    String wrapperErrorUrl;
                    if (adRequest != null && adRequest.getWrapper() != null) {
                        wrapperErrorUrl = adRequest.getWrapper().getErrorUrl();
                    } else {
                        wrapperErrorUrl = null;
                    }

                    if (wrapperErrorUrl != null && !TextUtils.isEmpty(wrapperErrorUrl)) {
                        this.fireErrorUrl(wrapperErrorUrl, "100", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
                    }
                }
            }
        }

    }

    /**
     * The given media URL itself serves as the error template; it is sent with code 405 and logged
     * after the send.
     */
    public final void fireMediaFileDisplayError(
        String mediaUrl, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        if (mediaUrl != null && !TextUtils.isEmpty(mediaUrl)) {
            this.fireErrorUrl(mediaUrl, "405", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
            Logger.Companion.log("Firing MediaFile Display Error = " + mediaUrl);
        }

    }

    public final void fireWrapperRedirectError(
        AdRequestParams adTracker, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        // Reads only the wrapper's error URL, so an inline-only ad fires no 301; the ids are not
        // checked for null in this method.
        String wrapperRedirectErrorUrl = adTracker != null && adTracker.getWrapper() != null ? adTracker.getWrapper().getErrorUrl() : null;
        if (wrapperRedirectErrorUrl != null && !TextUtils.isEmpty(wrapperRedirectErrorUrl)) {
            Logger.Companion.log("Firing Wrapper Redirect Error Event 301");
            this.fireErrorUrl(wrapperRedirectErrorUrl, "301", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
        }

    }

    /**
     * Same 402 send as fireMediaTimeoutError below, except that the log line is written before the
     * send.
     */
    public final void fireMediaUriTimeoutError(
        String mediaUrl, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        if (mediaUrl != null && !TextUtils.isEmpty(mediaUrl)) {
            Logger.Companion.log("Firing Media URI Request TimeOut Error 402");
            this.fireErrorUrl(mediaUrl, "402", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
        }

    }

    public final void fireWrapperError(
        AdRequestParams adTracker, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        Intrinsics.checkNotNullParameter(adSpotId, "adSpotId");
        Intrinsics.checkNotNullParameter(advertisingId, "advertisingId");

        String wrapperErrorUrl;
        // A null tracker or a missing wrapper fires nothing; otherwise the wrapper's error URL is
        // sent with code 300.
        if (adTracker != null) {
            wrapperErrorUrl = adTracker.getWrapper() != null ? adTracker.getWrapper().getErrorUrl() : null;
            if (!(wrapperErrorUrl == null || TextUtils.isEmpty(wrapperErrorUrl))) {
                Logger.Companion.log( "Firing Wrapper Error Event 300");
                this.fireErrorUrl(wrapperErrorUrl, "300", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
            }
        }

    }

    public final void fireMediaTimeoutError(
        String mediaUrl, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        if (mediaUrl != null && !TextUtils.isEmpty(mediaUrl)) {
            this.fireErrorUrl(mediaUrl, "402", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
            Logger.Companion.log("Firing Media URI Request TimeOut Error 402");
        }

    }

    public final void fireWrapperEmptyError(
        String requestUrl, String adSpotId, String advertisingId, String adServer, Map<String, String> extras, String hostAppLib, String clientAppLib, AdInterfaceHost adInterfaceCallback) {
        // Fires 303 only when the request URL is non-empty and a spot id is given; a null spot id
        // is skipped silently instead of throwing.
        if (requestUrl != null && !TextUtils.isEmpty(requestUrl) && adSpotId != null) {
            Logger.Companion.log("Firing Wrapper Empty Error Event 303");
            this.fireErrorUrl(requestUrl, "303", adSpotId, advertisingId, adServer, extras, hostAppLib, clientAppLib, adInterfaceCallback);
        }

    }
}
