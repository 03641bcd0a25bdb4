/*
 * Companion ad data: a tag URL and a list of TrackingUrl entries, stored and returned as given
 * without copying; both read null until set.
 */
package app.ads.core.resources.response.model;

import java.util.List;

public final class AdCompanion {

    private String tagUrl;

    private List<TrackingUrl> trackingEvents;


    public final List<TrackingUrl> getTrackingEvents() {
        return this.trackingEvents;
    }

    public final String getTagUrl() {
        return this.tagUrl;
    }

    public final void setTagUrl(String str) {
        this.tagUrl = str;
    }

    public final void setTrackingEvents(List<TrackingUrl> list) {
        this.trackingEvents = list;
    }
}
