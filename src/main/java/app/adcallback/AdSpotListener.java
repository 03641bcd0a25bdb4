/*
 * Holds an ad object delivered to the ad view from outside the request, together with its VAST
 * holder and native layout, and later reports it prepared. onAdReceived must run before
 * notifyReady, because notifyReady does nothing until an object is stored.
 */
package app.adcallback;

import android.content.Context;

import ad.view.AdViewController;
import ad.view.VastAdController;
import ads.player.Logger;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;

/**
 * Receives an ad object handed to the ad view from outside the ad request (setAdObject) and tells
 * the ad view when it is ready.
 */
public class AdSpotListener {
    private final Context context;
    private final AdInterfaceHost adSpot;
    private final AdViewController adViewController;
    private final AdController adController;
    private final String adIdentifier;
    /**
     * position and podCount are -1 when the short constructor is used, and are only written to the
     * debug log.
     */
    private final int position;
    private final int podCount;
    private Object adObject;
    private VastAdController vastAdController;
    private Object adLayout;

    public AdSpotListener(Context context, AdInterfaceHost adSpot, AdViewController adViewController,
                          AdController adController, String adIdentifier, int position, int podCount) {
        this.context = context;
        this.adSpot = adSpot;
        this.adViewController = adViewController;
        this.adController = adController;
        this.adIdentifier = adIdentifier;
        this.position = position;
        this.podCount = podCount;
    }

    public AdSpotListener(Context context, AdInterfaceHost adSpot, AdViewController adViewController,
                          AdController adController, String adIdentifier) {
        this(context, adSpot, adViewController, adController, adIdentifier, -1, -1);
    }

    /** The ad object, its VAST holder (if any) and its native layout. */
    public void onAdReceived(Object adObject, VastAdController vastAdController, Object adLayout) {
        // A later call replaces all three values, nulls included.
        this.adObject = adObject;
        this.vastAdController = vastAdController;
        this.adLayout = adLayout;
        Logger.debug(adSpot.getAdSpotId() + ": ad object received, position " + position + ", pod count " + podCount);
    }

    /** The ad is ready: the ad view is told it is prepared (refreshed when it is not a new one). */
    public void notifyReady(boolean isNewAd) {
        if (adObject == null) {
            return;
        }
        // In AdSpotController, release makes the ad view run onAdPrepared, moving it to PREPARED.
        adController.release();
    }
}
