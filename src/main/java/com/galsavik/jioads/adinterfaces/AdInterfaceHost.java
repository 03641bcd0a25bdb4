package com.galsavik.jioads.adinterfaces;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The ad view the app places and drives: one ad spot, its type, its state and the app's listener.
 */
public class AdInterfaceHost extends RelativeLayout {

    public enum AdInterfaceCallback {
        INTERSTITIAL, INFEED, CONTENT_STREAM, CUSTOM_NATIVE, INSTREAM_VIDEO, INSTREAM_AUDIO, DYNAMIC_DISPLAY, PRISM
    }

    public enum AdState {
        NOT_REQUESTED, REQUESTED, RECEIVED, PREPARED, STARTED, FAILED, CLOSED, DESTROYED
    }

    private final String adSpotId;
    private final AdInterfaceCallback adType;
    private AdState adState = AdState.NOT_REQUESTED;
    private e_2 adListener;
    private String packageName;
    private String channelID;
    private String channelName;
    private JioAds.AdMediaType mediaType;
    private int customNativeContainer;
    private int customImageWidth;
    private int customImageHeight;
    private java.util.Map<String, String> metaData;

    public AdInterfaceHost(Context context, String adSpotId, AdInterfaceCallback adType) {
        super(context);
        this.adSpotId = adSpotId;
        this.adType = adType;
        JioAds.getInstance().setContext(context);
    }

    public String getAdSpotId() {
        return adSpotId;
    }

    public AdInterfaceCallback getAdType() {
        return adType;
    }

    public AdState getAdState() {
        return adState;
    }

    public void setAdListener(e_2 adListener) {
        this.adListener = adListener;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The publisher's metadata sent with the spot's requests and trackers. */
    public java.util.Map<String, String> getMetaData() {
        return metaData;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /** The media type this spot asks for. */
    public void f1(JioAds.AdMediaType mediaType) {
        this.mediaType = mediaType;
    }

    /** The layout the publisher gives for a custom native ad. */
    public void setCustomNativeAdContainer(int layoutId) {
        this.customNativeContainer = layoutId;
    }

    /** The image size asked for a custom native ad. */
    public void N1(int width, int height) {
        this.customImageWidth = width;
        this.customImageHeight = height;
    }

    /** Caches an ad: requests it from the ad server. */
    public void X0() {
        adState = AdState.REQUESTED;
    }

    /** Shows the prepared ad. */
    public void z1() {
    }

    /** Resumes an in-stream ad. */
    public void Q1() {
    }

    /** Pauses an in-stream ad. */
    public void k1() {
    }

    /** Whether the ad follows the device's orientation. */
    public boolean p1() {
        return false;
    }

    /** The device turned to landscape. */
    public void g1() {
    }

    /** The device turned to portrait. */
    public void a1() {
    }

    /** The ad's media played to its end (the app's g). */
    public void onAdMediaEnd() {
        if (adListener != null) {
            adListener.g(this);
        }
    }

    /** The ad was closed, after its video was or was not completed (the app's c). */
    public void onAdClosed(boolean isVideoCompleted, boolean isEligibleForReward) {
        if (adListener != null) {
            adListener.c(this, isVideoCompleted, isEligibleForReward);
        }
    }
}
