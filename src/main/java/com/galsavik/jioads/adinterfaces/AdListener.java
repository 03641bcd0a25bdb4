/*
 * Base class for the per-ad callbacks an app receives, each naming the AdInterfaceHost the event
 * concerns. An app subclasses it and overrides only the events it needs.
 */
package com.galsavik.jioads.adinterfaces;

/**
 * The app's ad listener. Every callback is a no-op until overridden. The SDK never calls f, h, j,
 * l or o, and nothing shows what they stand for: the app only logs them.
 */
public abstract class AdListener {
    public void onAdClicked(AdInterfaceHost adHost) {
    }

    /**
     * The video interstitial passes whether the video reached its end, and for a rewarded ad
     * passes the reward only when it did. The HTML and native interstitial always passes false,
     * false.
     */
    public void onAdClosed(AdInterfaceHost adHost, boolean isVideoCompleted, boolean isEligibleForReward) {
    }

    public void onAdFailed(AdInterfaceHost adHost, AdError error) {
    }

    public void f(AdInterfaceHost adHost) {
    }

    public void onAdMediaEnd(AdInterfaceHost adHost) {
    }

    public void h(AdInterfaceHost adHost) {
    }

    public void j(AdInterfaceHost adHost) {
    }

    public void onAdPrepared(AdInterfaceHost adHost) {
    }

    public void l(AdInterfaceHost adHost) {
    }

    public void onAdRefreshed(AdInterfaceHost adHost) {
    }

    public void onAdRendered(AdInterfaceHost adHost) {
    }

    public void o(AdInterfaceHost adHost) {
    }
}
