/*
 * Mutable result of an ad call: sections, media files, status, response type, server time,
 * advertiser domains, request id, error message and a success flag. successful is a plain boolean
 * defaulting to false, so a response counts as failed until setSuccessful(true) runs, whatever
 * status holds.
 */
package app.ads.core.resources.response.model;

import java.util.List;

public final class AdResponse {

    /**
     * Named creatives but holds AdSection objects; each section carries its own AdCreative list
     * and config.
     */
    private List<AdSection> creatives;

    private List<AdMediaFile> mediaFiles;


    private String status;

    private String responseType;

    /**
     * Server time kept as unparsed text.
     */
    private String serverTime;

    /**
     * Domain strings held as given, with no normalization.
     */
    private List<String> advertiserDomains;

    private String requestId;
    /**
     * Separate from the error message in AdRequestParams; the two are not linked here.
     */
    private String errorMessage;

    private boolean successful;

    public final boolean isSuccessful() {
        return this.successful;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final void setRequestId(String str) {
        this.requestId = str;
    }

    public final String getErrorMessage() {
        return this.errorMessage;
    }

    public final void setErrorMessage(String str) {
        this.errorMessage = str;
    }

    public final String getServerTime() {
        return this.serverTime;
    }

    public final void setServerTime(String str) {
        this.serverTime = str;
    }

    public final List<AdSection> getCreatives() {
        return this.creatives;
    }

    public final List<AdMediaFile> getMediaFiles() {
        return this.mediaFiles;
    }

    public final void setStatus(String str) {
        this.status = str;
    }

    public final String getStatus() {
        return this.status;
    }

    public final void setSuccessful(boolean z) {
        this.successful = z;
    }

    public final void setResponseType(String str) {
        this.responseType = str;
    }

    public final String getResponseType() {
        return this.responseType;
    }

    public final void setAdvertiserDomains(List<String> list) {
        this.advertiserDomains = list;
    }

    public final List<String> getAdvertiserDomains() {
        return this.advertiserDomains;
    }

    public final void setMediaFiles(List<AdMediaFile> list) {
        this.mediaFiles = list;
    }

    public final void setCreatives(List<AdSection> list) {
        this.creatives = list;
    }


}
