/*
 * Turns one xray ad JSON object into an XrayAd field by field. Text fields go through text, number
 * fields through optInt, and the two lists through strings.
 */
package com.galsavik.jioads.xrayview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the "ad" object of one entry of an xray ads response into an XrayAd. Each field is read
 * from the key of its own name ("title", "ctaLabel", "clickUrl"...); a missing text key gives
 * null and a missing number 0. "imageUrl" is the object that maps size keys ("320x240") to URLs
 * and is kept as its JSON text; "keywords" (impression tracker URLs) and "tags" (click tracker
 * URLs) are string arrays, empty when absent. The ad id is not read here: the caller sets it.
 */
public final class XrayAdParser {

    /**
     * The argument must not be null. Unknown keys are ignored, and a missing key never throws.
     */
    public XrayAd parseAd(JSONObject ad) {
        XrayAd xrayAd = new XrayAd();
        xrayAd.setCtaLabel(text(ad, "ctaLabel"));
        xrayAd.setImageUrl(text(ad, "imageUrl"));
        // optInt gives 0 for a missing or non-numeric value, and converts numeric text such as "5"
        // to 5.
        xrayAd.setSkipOffset(ad.optInt("skipOffset"));
        xrayAd.setTitle(text(ad, "title"));
        xrayAd.setSubtitle(text(ad, "subtitle"));
        xrayAd.setDescription(text(ad, "description"));
        xrayAd.setTagline(text(ad, "tagline"));
        xrayAd.setOfferText(text(ad, "offerText"));
        xrayAd.setBadge(text(ad, "badge"));
        xrayAd.setHeadline(text(ad, "headline"));
        xrayAd.setAdvertiser(text(ad, "advertiser"));
        xrayAd.setCategory(text(ad, "category"));
        xrayAd.setClickUrl(text(ad, "clickUrl"));
        xrayAd.setDeepLink(text(ad, "deepLink"));
        xrayAd.setImpressionUrl(text(ad, "impressionUrl"));
        xrayAd.setVideoUrl(text(ad, "videoUrl"));
        xrayAd.setSourceUrl(text(ad, "sourceUrl"));
        xrayAd.setPreviewUrl(text(ad, "previewUrl"));
        xrayAd.setLogoUrl(text(ad, "logoUrl"));
        xrayAd.setPrice(text(ad, "price"));
        xrayAd.setRegion(text(ad, "region"));
        xrayAd.setLanguage(text(ad, "language"));
        xrayAd.setCampaignId(text(ad, "campaignId"));
        xrayAd.setStoreName(text(ad, "storeName"));
        xrayAd.setDuration(text(ad, "duration"));
        xrayAd.setRating(text(ad, "rating"));
        xrayAd.setPriority(ad.optInt("priority"));
        xrayAd.setSlotIndex(ad.optInt("slotIndex"));
        xrayAd.setAssetId(text(ad, "assetId"));
        // Both lists are always non-null, so callers can iterate without a null check.
        xrayAd.setKeywords(strings(ad.optJSONArray("keywords")));
        xrayAd.setTags(strings(ad.optJSONArray("tags")));
        return xrayAd;
    }

    private static String text(JSONObject ad, String key) {
        // isNull is true both for an absent key and for JSON null, so both give null. Any other
        // value comes back as text: an object such as imageUrl becomes its JSON text, and the
        // number 4.5 becomes "4.5".
        return ad.isNull(key) ? null : ad.optString(key);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Null elements are dropped; any other element is kept as its text.
                if (!array.isNull(i)) {
                    list.add(array.optString(i));
                }
            }
        }
        return list;
    }
}
