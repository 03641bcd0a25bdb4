/*
 * Describes one media file: API framework, delivery type, MIME type, a list of media type strings
 * and a bitrate, each with a plain getter and setter and no checks.
 */
package app.ads.core.resources.response.model;

import java.util.List;

public final class AdMediaFile {

    private String apiFramework;

    /**
     * Boxed, so an unknown bitrate stays null; unboxing getBitrate() without a check throws
     * NullPointerException.
     */
    private Integer bitrate;

    private String deliveryType;
    /**
     * Several media types per file, alongside the single mimeType.
     */
    private List<String> mediaTypes;


    private String mimeType;
    public final void setDeliveryType(String str) {
        this.deliveryType = str;
    }

    public final String getDeliveryType() {
        return this.deliveryType;
    }

    public final void setApiFramework(String str) {
        this.apiFramework = str;
    }

    public final String getApiFramework() {
        return this.apiFramework;
    }

    public final void setMimeType(String str) {
        this.mimeType = str;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMediaTypes(List<String> list) {
        this.mediaTypes = list;
    }

    public final List<String> getMediaTypes() {
        return this.mediaTypes;
    }

    public final void setBitrate(Integer num) {
        this.bitrate = num;
    }

    public final Integer getBitrate() {
        return this.bitrate;
    }
}
