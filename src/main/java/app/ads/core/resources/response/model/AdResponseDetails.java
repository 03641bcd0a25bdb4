/*
 * Details for one ad response, used as the config of an AdSection and as the inline and wrapper
 * entries of AdRequestParams: ad spec, ad type, bidders, a companion, an error URL and key-value
 * trackers, all stored and returned as given.
 */
package app.ads.core.resources.response.model;

import com.galsavik.jioads.adinterfaces.AdMetaData;

import java.util.List;

public final class AdResponseDetails {

    /**
     * Typed with the AdMetaData.AdParams class from the ad interfaces package.
     */
    private AdMetaData.AdParams adSpec;

    private String adType;
    private List<AdBidder> bidders;

    private AdCompanion companion;

    private String errorUrl;

    /**
     * Trackers here are name-value pairs, unlike the TrackingUrl lists in AdCreative and
     * AdCompanion.
     */
    private List<AdKeyValue> trackers;


    public final void setBidders(List<AdBidder> list) {
        this.bidders = list;
    }

    public final List<AdBidder> getBidders() {
        return this.bidders;
    }

    public final void setTrackers(List<AdKeyValue> list) {
        this.trackers = list;
    }

    public final List<AdKeyValue> getTrackers() {
        return this.trackers;
    }

    public final AdMetaData.AdParams getAdSpec() {
        return this.adSpec;
    }

    public final AdCompanion getCompanion() {
        return this.companion;
    }

    public final void setCompanion(AdCompanion adCompanion) {
        this.companion = adCompanion;
    }

    public final void setAdSpec(AdMetaData.AdParams adParams) {
        this.adSpec = adParams;
    }

    public final void setAdType(String str) {
        this.adType = str;
    }

    public final String getAdType() {
        return this.adType;
    }

    public final void setErrorUrl(String str) {
        this.errorUrl = str;
    }

    public final String getErrorUrl() {
        return this.errorUrl;
    }
}
