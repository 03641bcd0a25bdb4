/*
 * Wraps one tracking URL string, fixed at construction since no setter exists.
 */
package app.ads.core.resources.response.model;

public final class TrackingUrl {

    private String trackingUrl;

    public TrackingUrl(String str) {
        this.trackingUrl = str;
    }

    public final String getTrackingUrl() {
        return this.trackingUrl;
    }
}
