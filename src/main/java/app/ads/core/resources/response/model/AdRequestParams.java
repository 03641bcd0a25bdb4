/*
 * Mutable state for one ad request and its outcome: request inputs such as ad unit id, bundle id,
 * app version, size, orientation, placement, user agent, URL and timeout, plus the resulting
 * AdConfig, AdResponse, error message, expiry data and the inline and wrapper AdResponseDetails.
 * It holds no logic beyond storing and returning references.
 */
package app.ads.core.resources.response.model;

import app.ads.core.common.base.data.AdSizeSpec;

public final class AdRequestParams {

    private AdSizeSpec adSize;

    private String adUnitId;

    private String appVersion;

    private String bundleId;

    private AdConfig config;

    /**
     * False by default; isExpired reports it as stored.
     */
    private boolean expired;

    /**
     * Starts at -1, so a reader sees -1 until setExpiryTime supplies a real value.
     */
    private long expiryTime = -1;

    /**
     * Primitive int defaulting to 0.
     */
    private int orientation;
    private String placement;
    /**
     * The parsed ad response, null until setResponse runs.
     */
    private AdResponse response;
    private String requestUrl;
    /**
     * Starts as an empty string rather than null, so getUserAgent returns a string until
     * setUserAgent is called, or null if null is passed in.
     */
    private String userAgent = "";

    /**
     * Boxed, so an unset timeout is null rather than zero.
     */
    private Integer timeoutSeconds;
    private String errorMessage;
    /** The VAST inline ad and the wrapper that led to it; each carries its error URL. */
    private AdResponseDetails inline;
    private AdResponseDetails wrapper;

    public final AdResponseDetails getInline() {
        return this.inline;
    }

    public final AdResponseDetails getWrapper() {
        return this.wrapper;
    }

    public final AdSizeSpec getAdSize() {
        return this.adSize;
    }

    public final String getAdUnitId() {
        return this.adUnitId;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final String getBundleId() {
        return this.bundleId;
    }

    public final AdConfig getConfig() {
        return this.config;
    }

    public final long getExpiryTime() {
        return this.expiryTime;
    }

    public final int getOrientation() {
        return this.orientation;
    }

    public final String getPlacement() {
        return this.placement;
    }

    public final AdResponse getResponse() {
        return this.response;
    }

    public final String getRequestUrl() {
        return this.requestUrl;
    }

    public final Integer getTimeoutSeconds() {
        return this.timeoutSeconds;
    }

    public final boolean isExpired() {
        return this.expired;
    }

    public final void setExpiryTime(long j) {
        this.expiryTime = j;
    }

    public final void setResponse(AdResponse adResponse) {
        this.response = adResponse;
    }

    public final void setErrorMessage(String str) {
        this.errorMessage = str;
    }

    public final void setConfig(AdConfig adConfig) {
        this.config = adConfig;
    }

    public final void setTimeoutSeconds(Integer num) {
        this.timeoutSeconds = num;
    }

    public final void setRequestUrl(String str) {
        this.requestUrl = str;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final void setUserAgent(String str) {
        this.userAgent = str;
    }

    public final void setBundleId(String str) {
        this.bundleId = str;
    }

    public final void setInline(AdResponseDetails inline) {
        this.inline = inline;
    }

    public final void setWrapper(AdResponseDetails wrapper) {
        this.wrapper = wrapper;
    }

}
