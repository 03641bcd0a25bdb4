/*
 * Keeps one shared, lazily created registry object that holds references to the current ad
 * session's collaborators: view controller, player view, ad request, controllers, listeners and
 * the network manager. Callers get the registry through Companion.obtainInstance, which creates it
 * on the first call. They then store and read each reference with plain setters and getters.
 * Companion.reset clears all eight reference fields and then drops the shared instance, so the
 * next obtainInstance call builds an empty registry.
 */
package ad.view;

import app.adcallback.AdController;
import app.video.NetworkManager;
import app.video.VideoPlayerView;
import video.player.vast.AdRequest;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.interstitial.InterstitialAdView;

public final class AdSessionRegistry {

    /**
     * Holder object for creating and tearing down the shared registry; it is assigned once in the
     * static block below.
     */
    public static final InstanceHolder Companion;
    private AdViewController config;
    private VideoPlayerView eventTracker;
    private AdRequest trackingManager;
    private AdController assetStore;
    private VastAdController listener;
    private AdInterfaceHost adInterfaceListener;
    private InterstitialAdView interstitialListener;
    private NetworkManager networkManager;

    /**
     * Private, so instances come only from the holder's obtainInstance or from code inside this
     * class.
     */
    private AdSessionRegistry() {
    }

    /**
     * Static read of one registry's listener field, used by reset; a null registry argument fails
     * on the field access.
     */
    public static final VastAdController readListener(AdSessionRegistry ss) {
        return ss.listener;
    }

    /**
     * Static counterpart that overwrites the listener field; reset passes null here to release the
     * VAST controller.
     */
    public static final void setListenerOf(AdSessionRegistry ss, VastAdController lst) {
        ss.listener = lst;
    }

    public final AdInterfaceHost getAdInterfaceListener() {
        return adInterfaceListener;
    }

    public final void setAdInterfaceListener(AdInterfaceHost adInterfaceListener) {
        this.adInterfaceListener = adInterfaceListener;
    }

    public final void setAssetStore(AdController assetStore) {
        this.assetStore = assetStore;
    }

    public final void setConfig(AdViewController config) {
        this.config = config;
    }

    public final VastAdController getListener() {
        return listener;
    }

    /** The VAST holder of the ad view's ad (a VastAdController, or null). */
    public final void setListener(d.e.a.base.BaseAdHolder listener) {
        // A null argument passes the cast, but a non-null holder that is not a VastAdController
        // throws ClassCastException and leaves the field unchanged.
        this.listener = (VastAdController) listener;
    }

    /**
     * Overload chosen when the argument's static type is already VastAdController, so no cast is
     * needed.
     */
    public final void setListener(VastAdController listener) {
        this.listener = listener;
    }


    public final void setEventTracker(VideoPlayerView eventTracker) {
        this.eventTracker = eventTracker;
    }

    public final void setNetworkManager(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    /**
     * Returns null until obtainInstance or setInstance stores a registry, and again after reset.
     */
    public static final AdSessionRegistry getInstance() {
        return instance;
    }

    /**
     * Replaces the shared reference without clearing the old registry's fields; reset calls this
     * with null as its last step.
     */
    public static final void setInstance(AdSessionRegistry registry) {
        instance = registry;
    }

    public final void setTrackingManager(AdRequest trackingManager) {
        this.trackingManager = trackingManager;
    }

    public final void setInterstitialListener(InterstitialAdView interstitialAdView) {
        interstitialListener = interstitialAdView;
    }

    public final InterstitialAdView getInterstitialListener() {
        return interstitialListener;
    }

    public final AdViewController getConfig() {
        return this.config;
    }

    public final AdController getAssetStore() {
        return this.assetStore;
    }

    public final AdRequest getTrackingManager() {
        return this.trackingManager;
    }

    static {
        Companion = new InstanceHolder();
    }

    public static final class InstanceHolder {

        private InstanceHolder() {
        }

        /**
         * Does nothing when no registry exists. Otherwise it sets each reference to null only if
         * it is currently non-null, in this order: listener, config, asset store, interface
         * listener, interstitial listener, network manager, event tracker, tracking manager.
         */
        public final void reset() {
            if (AdSessionRegistry.getInstance() != null) {
                if ((getInstance() != null ? AdSessionRegistry.readListener(getInstance()) : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        AdSessionRegistry.setListenerOf(registry, null);
                    }
                }

                if ((getInstance() != null ? getInstance().getConfig() : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        registry.setConfig(null);
                    }
                }

                if ((getInstance() != null ? getInstance().getAssetStore() : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        registry.setAssetStore(null);
                    }
                }

                if ((getInstance() != null ? getInstance().getAdInterfaceListener() : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        registry.setAdInterfaceListener(null);
                    }
                }

                if ((getInstance() != null ? getInstance().getInterstitialListener() : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        registry.setInterstitialListener(null);
                    }
                }

                if ((getInstance() != null ? getInstance().getNetworkManager() : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        registry.setNetworkManager(null);
                    }
                }

                if ((getInstance() != null ? getInstance().getEventTracker() : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        registry.setEventTracker(null);
                    }
                }

                if ((getInstance() != null ? getInstance().getTrackingManager() : null) != null) {
                    AdSessionRegistry registry = getInstance();
                    if (registry != null) {
                        registry.setTrackingManager(null);
                    }
                }

                // Cleared last, so code still holding the old registry sees all its references
                // null, while later obtainInstance calls get a fresh object.
                AdSessionRegistry.setInstance(null);
            }
        }

        /**
         * Synchronized on the Companion object, so concurrent first calls get the same new
         * instance; both branches return the stored shared reference.
         */
        public final synchronized AdSessionRegistry obtainInstance() {

            if (AdSessionRegistry.getInstance() == null) {
                AdSessionRegistry.setInstance(new AdSessionRegistry());
                return AdSessionRegistry.getInstance();
            } else {
                return AdSessionRegistry.getInstance();
            }
        }
    }


    public final NetworkManager getNetworkManager() {
        return this.networkManager;
    }

    public final VideoPlayerView getEventTracker() {
        return this.eventTracker;
    }

    /**
     * Shared instance, null from class load until the first obtainInstance or setInstance call.
     */
    private static AdSessionRegistry instance;
}
