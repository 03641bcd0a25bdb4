/*
 * Mutable record for one creative: display text (title, description, call to action), media,
 * click, impression and view URLs, a creative id, key-value extensions, tracking URLs and a raw
 * JSON extras object. Values are stored and returned as given, so the lists and the JSONObject are
 * shared with whoever set them, and every field reads null until set.
 */
package app.ads.core.resources.response.model;

import java.util.List;

import org.json.JSONObject;

public final class AdCreative {

    private String callToAction;
    private String clickUrl;
    private String creativeId;
    private String description;

    /**
     * Name-value pairs held as AdKeyValue objects.
     */
    private List<AdKeyValue> extensions;

    /**
     * Unparsed JSON for data with no dedicated field; it is null until setExtras is called, so
     * callers must check before reading keys.
     */
    private JSONObject extras;

    private String impressionUrl;

    private String mediaUrl;

    private String title;

    /**
     * Tracking URLs wrapped in TrackingUrl rather than plain strings, unlike the string impression
     * and view URLs.
     */
    private List<TrackingUrl> trackers;

    private String viewUrl;


    public final JSONObject getExtras() {
        return this.extras;
    }

    public final String getImpressionUrl() {
        return this.impressionUrl;
    }

    public final String getViewUrl() {
        return this.viewUrl;
    }

    public final void setViewUrl(String str) {
        this.viewUrl = str;
    }

    public final String getMediaUrl() {
        return this.mediaUrl;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getCallToAction() {
        return this.callToAction;
    }

    public final String getClickUrl() {
        return this.clickUrl;
    }

    public final String getCreativeId() {
        return this.creativeId;
    }

    public final String getDescription() {
        return this.description;
    }

    public final List<AdKeyValue> getExtensions() {
        return this.extensions;
    }

    public final void setMediaUrl(String str) {
        this.mediaUrl = str;
    }

    public final void setImpressionUrl(String str) {
        this.impressionUrl = str;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final void setCallToAction(String str) {
        this.callToAction = str;
    }

    public final void setClickUrl(String str) {
        this.clickUrl = str;
    }

    public final void setCreativeId(String str) {
        this.creativeId = str;
    }

    public final void setDescription(String str) {
        this.description = str;
    }

    public final void setExtensions(List<AdKeyValue> list) {
        this.extensions = list;
    }

    public final void setTrackers(List<TrackingUrl> list) {
        this.trackers = list;
    }

    public final List<TrackingUrl> getTrackers() {
        return this.trackers;
    }

    public final void setExtras(JSONObject jSONObject) {
        this.extras = jSONObject;
    }
}
