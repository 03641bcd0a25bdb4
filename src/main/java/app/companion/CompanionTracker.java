/*
 * Keeps the state of one companion ad and fires its tracking calls. The state is filled in through
 * setters. fireCompanionTrackEvent walks the list given to setTrackingEvents, builds a URL for
 * each creativeView or impression entry and sends it through AdAnalytics. fireCompanionEvents
 * hands that same list to the listener set by setListener. Both methods only read what the setters
 * stored earlier, so setContext, setTrackingEvents and setListener must run first or no tracking
 * goes out.
 */
package app.companion;

import android.content.Context;
import android.text.TextUtils;

import app.network.request.AdAnalytics;
import ads.player.PlayerConfig;
import ads.player.AdUtils;
import ads.player.Logger;
import app.ads.core.resources.response.model.AdKeyValue;
import app.ads.core.resources.response.model.TrackingUrl;
import ad.view.VastRendererUtility;

import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

public final class CompanionTracker {
    private Context context;
    private VastRendererUtility listener;
    private String adspotId;
    private int height;
    private long offset;
    /**
     * Created once and never replaced; getTrackingMap returns this same map object.
     */
    private final HashMap<String, List<TrackingUrl>> trackingMap = new HashMap<>();
    private List<AdKeyValue> trackingEvents;
    private int viewCount;
    private long trackingTime;

    public final long getTrackingTime() {
        return this.trackingTime;
    }

    public final void setViewCount(int i) {
        this.viewCount = i;
    }

    public final void setTrackingTime(long j) {
        this.trackingTime = j;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sends one request per matching entry, so several matching entries send several requests, and
     * a null list sends none.
     */
    public final void fireCompanionTrackEvent(AdInterfaceHost mJioAdView, String adspotId, String adId) {
        if (this.trackingEvents != null) {
            for (AdKeyValue keyValue : this.trackingEvents) {
                // Names match case-insensitively, so "Impression" counts; entries with any other
                // name are skipped.
                if (this.trackingEvents != null && (StringsKt.equals(keyValue.getName(), "creativeView", true) || StringsKt.equals(keyValue.getName(), "impression", true))) {
                    Context context = this.context;
                    String trackingUrl = keyValue.getValue();
                    Map<String, String> vastRendererVmapMetaData = mJioAdView.getMetaData();
                    // The URL is built from the entry's value plus the ad spot, the ad id, the
                    // host's metadata and the host's package name, with the DYNAMIC_DISPLAY
                    // callback type and fixed defaults for the rest.
                    String buildTrackingUrl = AdUtils.buildTrackingUrl(context, trackingUrl, adspotId, adId, null, null, vastRendererVmapMetaData, null, AdInterfaceHost.AdInterfaceCallback.DYNAMIC_DISPLAY, "", 0, false, mJioAdView.getPackageName(), "", mJioAdView, false);
                    if (buildTrackingUrl != null && !TextUtils.isEmpty(buildTrackingUrl)) {
                        Logger.Companion.logDebug("fireCompanionTrackEvent url = " + buildTrackingUrl);
                        // A null context skips sending even though a URL was already built.
                        if (this.context != null) {
                            // The URL is trimmed and sent with the default headers, and each match
                            // creates its own AdAnalytics.
                            new AdAnalytics(this.context).sendEvent(0, StringsKt.trim(buildTrackingUrl).toString(), null, AdUtils.getDefaultHeaders(this.context), 0, null, Boolean.FALSE, Boolean.TRUE);
                        }
                    }
                }
            }
        }
    }

    public final void setListener(VastRendererUtility vastRendererUtility) {
        this.listener = vastRendererUtility;
    }

    public final void setAdspotId(String adspotId) {
        this.adspotId = adspotId;
    }

    /**
     * Passes the stored events, which may be null, along with the given banner sizes; does nothing
     * when no listener is set.
     */
    public final void fireCompanionEvents(List<? extends PlayerConfig.BannerSize> list) {
        VastRendererUtility vastRendererUtility = this.listener;
        if (vastRendererUtility != null) {
            vastRendererUtility.fireCompanionEvents(this.trackingEvents, list);
        }
    }

    public final String getAdspotId() {
        return this.adspotId;
    }

    public final void setHeight(int i) {
        this.height = i;
    }

    public final void setOffset(long j) {
        this.offset = j;
    }

    public final void setTrackingEvents(List<AdKeyValue> list) {
        this.trackingEvents = list;
    }

    public final HashMap<String, List<TrackingUrl>> getTrackingMap() {
        return this.trackingMap;
    }

    public final int getViewCount() {
        return this.viewCount;
    }

    public final int getHeight() {
        return this.height;
    }
}
