/*
 * Carries descriptive metadata for one ad: an id, a title, an ad system name, a description and a
 * nested AdParams bundle of display settings such as CTA texts, colours, an icon URL and secondary
 * CTA links. The outer class is set once through its constructor and exposes only the title
 * through a getter. AdParams is a mutable bean filled field by field through setters. Both classes
 * render every stored value through toString.
 */
package com.galsavik.jioads.adinterfaces;

import app.ads.core.resources.response.model.AdTextPair;

public final class AdMetaData {
    private final String adId;
    private final String adTitle;
    private final String adSystem;
    private final String adDescription;
    /**
     * The field is final, but it points to a mutable AdParams, so the settings can still change
     * after this object is built.
     */
    private final AdParams adParams;

    /**
     * Stores each argument as given, with no null checks or copying, so any argument may be null
     * and the AdParams instance stays shared with the caller.
     */
    public AdMetaData(String adId, String adTitle, String adSystem, String adDescription, AdParams adParams) {
        this.adId = adId;
        this.adTitle = adTitle;
        this.adSystem = adSystem;
        this.adDescription = adDescription;
        this.adParams = adParams;
    }

    public final String getAdTitle() {
        return adTitle;
    }

    /**
     * Builds a one-line debug string in which only adId is wrapped in single quotes and null
     * fields print as null; for example, id a1, title Sale and nothing else gives
     * AdMetaData(adId='a1', adTitle=Sale, adSystem=null, adDescription=null, adParams=null).
     */
    public String toString() {
        return "AdMetaData(adId='" + this.adId + "', adTitle=" + this.adTitle + ", adSystem=" + this.adSystem + ", adDescription=" + this.adDescription + ", adParams=" + this.adParams + ")";
    }
    /**
     * It has no explicit constructor, so every field starts null and each getter returns null
     * until the matching setter runs; setters replace the value without any validation.
     */
    public static final class AdParams {
        private String videoCtaText;

        private String videoButtonColor;

        private String titleText;

        private String videoCtaColor;

        private String iconUrl;

        private String descriptionText;

        private String titleTextColor;

        private String descriptionTextColor;

        private String secondaryCtaText;

        private String secondaryCtaTextColor;

        private String secondaryCtaButtonColor;

        private String secondaryCtaUrl;

        private String secondaryCtaUrlTracker;

        /**
         * Unlike the other settings, the CTA target is held as an AdTextPair rather than a plain
         * string.
         */
        private AdTextPair ctaUrl;

        private String openInApp;

        public final void setVideoCtaColor(String videoCtaColor) {
            this.videoCtaColor = videoCtaColor;
        }

        public final void setVideoCtaText(String videoCtaText) {
            this.videoCtaText = videoCtaText;
        }

        public final String getDescriptionText() {
            return descriptionText;
        }

        public final String getTitleText() {
            return titleText;
        }

        /**
         * Returns the stored AdTextPair reference itself, so callers get the same object that was
         * passed to setCtaUrl.
         */
        public final AdTextPair getCtaUrl() {
            return ctaUrl;
        }

        public final String getDescriptionTextColor() {
            return descriptionTextColor;
        }

        public final String getIconUrl() {
            return iconUrl;
        }

        public final String getSecondaryCtaButtonColor() {
            return secondaryCtaButtonColor;
        }

        public final String getSecondaryCtaText() {
            return secondaryCtaText;
        }

        public final String getSecondaryCtaTextColor() {
            return secondaryCtaTextColor;
        }

        public final String getSecondaryCtaUrl() {
            return secondaryCtaUrl;
        }

        public final String getTitleTextColor() {
            return titleTextColor;
        }

        public final String getVideoButtonColor() {
            return videoButtonColor;
        }

        public final String getVideoCtaColor() {
            return videoCtaColor;
        }

        public final String getVideoCtaText() {
            return videoCtaText;
        }

        public final void setDescriptionText(String descriptionText) {
            this.descriptionText = descriptionText;
        }

        public final void setTitleText(String titleText) {
            this.titleText = titleText;
        }

        public final void setCtaUrl(AdTextPair ctaUrl) {
            this.ctaUrl = ctaUrl;
        }

        public final void setDescriptionTextColor(String descriptionTextColor) {
            this.descriptionTextColor = descriptionTextColor;
        }

        public final void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public final void setOpenInApp(String openInApp) {
            this.openInApp = openInApp;
        }

        public final void setSecondaryCtaButtonColor(String secondaryCtaButtonColor) {
            this.secondaryCtaButtonColor = secondaryCtaButtonColor;
        }

        /**
         * Concatenates every field, including openInApp and secondaryCtaUrlTracker, which have
         * setters but no getters in this class.
         */
        public String toString() {
            return "AdParams(videoCtaText=" + this.videoCtaText + ", videoButtonColor=" + this.videoButtonColor + ", titleText=" + this.titleText + ", videoCtaColor=" + this.videoCtaColor + ", iconUrl=" + this.iconUrl + ", descriptionText=" + this.descriptionText + ", titleTextColor=" + this.titleTextColor + ", descriptionTextColor=" + this.descriptionTextColor + ", secondaryCtaText=" + this.secondaryCtaText + ", secondaryCtaTextColor=" + this.secondaryCtaTextColor + ", secondaryCtaButtonColor=" + this.secondaryCtaButtonColor + ", secondaryCtaUrl=" + this.secondaryCtaUrl + ", secondaryCtaUrlTracker=" + this.secondaryCtaUrlTracker + ", ctaUrl=" + this.ctaUrl + ",openInApp=" + this.openInApp + ")";
        }

        public final void setSecondaryCtaText(String secondaryCtaText) {
            this.secondaryCtaText = secondaryCtaText;
        }

        public final void setSecondaryCtaTextColor(String secondaryCtaTextColor) {
            this.secondaryCtaTextColor = secondaryCtaTextColor;
        }

        public final void setSecondaryCtaUrl(String secondaryCtaUrl) {
            this.secondaryCtaUrl = secondaryCtaUrl;
        }

        public final void setSecondaryCtaUrlTracker(String secondaryCtaUrlTracker) {
            this.secondaryCtaUrlTracker = secondaryCtaUrlTracker;
        }

        public final void setTitleTextColor(String titleTextColor) {
            this.titleTextColor = titleTextColor;
        }

        public final void setVideoButtonColor(String videoButtonColor) {
            this.videoButtonColor = videoButtonColor;
        }
    }
}
