/*
 * Wraps one JSON ad object and reads every field from it on demand, so nothing is parsed up front
 * and a later parseNativeJson replaces all values at once. The object is held by reference.
 * getExtras hands out that live object and notifyConfigChanged writes into it, so a flag it clears
 * shows up in getValue and getExtras too. Downloaded image bytes are kept apart, in a map filled
 * by putMedia.
 */
package ads.nativead.events;

import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One native ad as the ad server sends it: texts, image URLs, click and landing URLs, trackers
 * and an optional video. parseNativeJson keeps the ad's JSON object and each getter reads its own
 * key from it, null when the key is absent. The keys are the getters' names ("title",
 * "iconUrl", "ctaText"...); the trackers are the string arrays "imptrackers" and "clktrackers";
 * the video is the object "video" whose "url" is its VAST URL; "customImages" maps a size such
 * as "300x250" to an image URL.
 */
public class NativeAdData {

    /**
     * Starts as an empty object, so getters called before parseNativeJson return null instead of
     * throwing.
     */
    private JSONObject ad = new JSONObject();
    private final Map<String, byte[]> media = new HashMap<>();

    public void parseNativeJson(JSONObject json) {
        // A null json replaces the previous ad with an empty one.
        ad = json != null ? json : new JSONObject();
    }

    private String text(String key) {
        // isNull is true both for an absent key and for a JSON null; without it optString would
        // turn a JSON null into the text "null". A number comes back in its string form.
        return ad.isNull(key) ? null : ad.optString(key);
    }

    /** The downloaded image of one slot ("iconByteArray", "mainImageByteArray"...). */
    public void putMedia(String key, byte[] data) {
        media.put(key, data);
    }

    /**
     * True for a native video ad shown as one of the native types: the ad carries a video URL and
     * adType is INFEED, CONTENT_STREAM, CUSTOM_NATIVE, INTERSTITIAL or DYNAMIC_DISPLAY.
     */
    public boolean isAdTypeSupported(AdInterfaceHost.AdInterfaceCallback adType) {
        // An ad without a video URL is never supported, whatever the type.
        if (adType == null || getMediaUrl() == null) return false;
        switch (adType) {
            case INFEED:
            case CONTENT_STREAM:
            case CUSTOM_NATIVE:
            case INTERSTITIAL:
            case DYNAMIC_DISPLAY:
                return true;
            default:
                return false;
        }
    }

    /** The video object, or null for an image-only ad. */
    public JSONObject getJsonData() {
        return ad.optJSONObject("video");
    }

    /** The VAST URL of the video; null when there is no video or its URL is empty. */
    public String getMediaUrl() {
        JSONObject video = getJsonData();
        String url = video == null || video.isNull("url") ? null : video.optString("url");
        // An empty URL counts as no video.
        return url == null || url.isEmpty() ? null : url;
    }

    /** The whole ad object: the trackers, and flags such as "onConfigChangeHappened". */
    public JSONObject getExtras() {
        // Changes made through the returned object show up in every getter.
        return ad;
    }

    public Object getValue(String key) {
        // Gives the raw value, which may be a nested object, array or number, or null when absent.
        return ad.opt(key);
    }

    /** Clears a flag of the ad once it has been handled. */
    public void notifyConfigChanged(String key) {
        try {
            // Any JSONException is ignored, leaving the flag as it was.
            ad.put(key, false);
        } catch (JSONException ignored) {
        }
    }

    public JSONArray getImpressionTrackers() {
        // Null when the key is absent or its value is not an array; the same holds for the other
        // optJSONArray and optJSONObject getters.
        return ad.optJSONArray("imptrackers");
    }

    public JSONArray getClickTrackers() {
        return ad.optJSONArray("clktrackers");
    }

    public JSONObject getCustomImages() {
        return ad.optJSONObject("customImages");
    }

    public String getTitle() { return text("title"); }

    public String getDescription() { return text("description"); }

    public String getSecondaryText() { return text("secondaryText"); }

    public String getIconUrl() { return text("iconUrl"); }

    public String getMainImageUrl() { return text("mainImageUrl"); }

    public String getMediumImageUrl() { return text("mediumImageUrl"); }

    public String getCtaText() { return text("ctaText"); }

    public String getCtaTextColor() { return text("ctaTextColor"); }

    public String getCtaBackgroundColor() { return text("ctaBackgroundColor"); }

    public String getNativeClickUrl() { return text("clickUrl"); }

    public String getLandingUrl() { return text("landingUrl"); }

    public String getFallbackCtaUrl() { return text("fallbackCtaUrl"); }

    public String getActionUrl() { return text("actionUrl"); }

    public String getAdvertiser() { return text("advertiser"); }

    public String getSponsored() { return text("sponsored"); }

    public String getAdIdentifier() { return text("adIdentifier"); }

    public String getAdSource() { return text("adSource"); }

    public String getFcapId() { return text("fcapId"); }

    public String getPrice() { return text("price"); }

    public String getSalePrice() { return text("salePrice"); }

    public String getRating() { return text("rating"); }

    public String getStarRating() { return text("starRating"); }

    public String getDownloads() { return text("downloads"); }

    public String getLikes() { return text("likes"); }

    public String getPhone() { return text("phone"); }

    public String getAddress() { return text("address"); }

    public String getDisplayUrl() { return text("displayUrl"); }
}
