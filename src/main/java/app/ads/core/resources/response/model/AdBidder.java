/*
 * Mutable holder for one bidder's offer: bidder name, bid id and time, creative URL, currency,
 * deal id, size, price and vendor id. Every value is a String stored as given, with no parsing or
 * checks, so numeric-looking values stay text and any unset field reads as null.
 */
package app.ads.core.resources.response.model;

public final class AdBidder {

    private String bidderName;

    private String bidId;

    private String bidTime;

    private String creativeUrl;

    private String currency;

    private String dealId;

    /**
     * Height and width are strings too, not pixel counts.
     */
    private String height;

    /**
     * Price is kept as text, so a caller that needs a number must parse it and handle null or
     * non-numeric input itself.
     */
    private String price;

    private String vendorId;

    private String width;

    public final String getBidderName() {
        return this.bidderName;
    }

    public final String getVendorId() {
        return this.vendorId;
    }

    public final String getWidth() {
        return this.width;
    }

    public final String getPrice() {
        return this.price;
    }

    public final String getHeight() {
        return this.height;
    }

    public final String getDealId() {
        return this.dealId;
    }

    public final String getCreativeUrl() {
        return this.creativeUrl;
    }

    public final void setVendorId(String str) {
        this.vendorId = str;
    }

    public final void setWidth(String str) {
        this.width = str;
    }

    public final void setHeight(String str) {
        this.height = str;
    }

    public final void setPrice(String str) {
        this.price = str;
    }

    public final void setDealId(String str) {
        this.dealId = str;
    }

    public final void setBidderName(String str) {
        this.bidderName = str;
    }

    public final void setBidId(String str) {
        this.bidId = str;
    }

    public final void setCreativeUrl(String str) {
        this.creativeUrl = str;
    }

    public final void setBidTime(String str) {
        this.bidTime = str;
    }

    public final void setCurrency(String str) {
        this.currency = str;
    }
}
