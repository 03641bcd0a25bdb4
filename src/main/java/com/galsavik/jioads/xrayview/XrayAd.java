/*
 * Holds the fields of one ad read from the ads response, as plain get/set pairs with no checks or
 * logic of their own. The ads parser fills it from an ad's JSON and then overwrites adId with the
 * key the ad sat under. It also replaces imageUrl with the one URL picked for the target size. The
 * ccb value is stored once per item so its click and impression URLs can share it.
 */
package com.galsavik.jioads.xrayview;

import java.util.List;

/**
 * DTO representing a single ad entry inside the ASI response.
 */
public class XrayAd {
    private String ctaLabel;
    /**
     * Before size selection in the parser, this holds the ad's raw image value, which the parser
     * reads as a JSON object mapping size keys such as "300x250" to URLs. After a size is chosen
     * it holds just that one URL, or an empty string when the chosen key has no entry.
     */
    private String imageUrl;
    /**
     * Defaults to 0 when never set, as do priority and slotIndex.
     */
    private int skipOffset;
    /**
     * The parser sets this to the key of the enclosing ads object after the ad body is parsed, so
     * it replaces whatever parsing left here.
     */
    private String adId;
    private String title;
    private String subtitle;
    private String description;
    private String tagline;
    private String offerText;
    private String badge;
    private String headline;
    private String advertiser;
    private String category;
    private String clickUrl;
    private String deepLink;
    private String impressionUrl;
    private String videoUrl;
    private String sourceUrl;

    /**
     * Like keywords, this is null until set. Both getters hand back the stored list itself, so
     * edits made through the returned list change this ad.
     */
    private List<String> tags;
    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    private String previewUrl;
    private String logoUrl;
    private String price;
    private String region;
    private String language;
    private String campaignId;
    private String storeName;
    private String duration;
    private List<String> keywords;
    private String rating;
    private int priority;
    private int slotIndex;
    private String assetId;
    /** The ccb value computed once for this item and reused by its click and impression URLs. */
    private String ccbString;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getSkipOffset() {
        return skipOffset;
    }

    public String getCategory() {
        return category;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getCcbString() {
        return ccbString;
    }

    public void setCcbString(String ccbString) {
        this.ccbString = ccbString;
    }


    public String getCtaLabel() {
        return ctaLabel;
    }

    public void setCtaLabel(String ctaLabel) {
        this.ctaLabel = ctaLabel;
    }

    /**
     * The parser reads this right after parsing to get the size map, and again after choosing a
     * size to build the image wrapper, so the two reads see different values.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSkipOffset(int skipOffset) {
        this.skipOffset = skipOffset;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getOfferText() {
        return offerText;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }


    public void setRating(String rating) {
        this.rating = rating;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }
}
