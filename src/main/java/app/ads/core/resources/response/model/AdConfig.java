/*
 * Mutable ad configuration: account id, region code, ad sections, media files, allowed MIME types,
 * a retry limit and three flags. The flags skippable, trackingEnabled and mutedByDefault start as
 * true, so an unconfigured instance already reports itself skippable.
 */
package app.ads.core.resources.response.model;

import java.util.List;

public final class AdConfig {

    private String accountId;

    /**
     * AdSection entries, each with its own creatives and config.
     */
    private List<AdSection> adSections;

    /**
     * MIME type strings, held as given with no format check.
     */
    private List<String> allowedMimeTypes;

    /**
     * Boxed so an absent limit is null, not zero; unboxing it without a check throws
     * NullPointerException.
     */
    private Integer maxRetries;

    private List<AdMediaFile> mediaFiles;

    private String regionCode;

    /**
     * Only an explicit setSkippable(false) turns this off; isSkippable returns true otherwise.
     */
    private boolean skippable = true;

    private boolean trackingEnabled = true;

    private boolean mutedByDefault = true;



    public final String getAccountId() {
        return this.accountId;
    }

    public final List<AdSection> getAdSections() {
        return this.adSections;
    }

    public final List<AdMediaFile> getMediaFiles() {
        return this.mediaFiles;
    }

    public final List<String> getAllowedMimeTypes() {
        return this.allowedMimeTypes;
    }

    public final void setAccountId(String str) {
        this.accountId = str;
    }

    public final void setAdSections(List<AdSection> list) {
        this.adSections = list;
    }

    public final void setRegionCode(String str) {
        this.regionCode = str;
    }

    public final void setMutedByDefault(boolean z) {
        this.mutedByDefault = z;
    }

    public final void setSkippable(boolean z) {
        this.skippable = z;
    }

    public final String getRegionCode() {
        return this.regionCode;
    }

    public final boolean isSkippable() {
        return this.skippable;
    }

    public final void setMaxRetries(Integer num) {
        this.maxRetries = num;
    }

    public final void setTrackingEnabled(boolean z) {
        this.trackingEnabled = z;
    }

    public final void setMediaFiles(List<AdMediaFile> list) {
        this.mediaFiles = list;
    }

    public final void setAllowedMimeTypes(List<String> list) {
        this.allowedMimeTypes = list;
    }
}
