/*
 * Declares what one ad's loading, tracking and playing code may ask of its ad view and tell it:
 * request data such as ids, headers and size, status flags, player values, and commands that move
 * the ad view's state or report failures. In AdSpotController, the one implementation shown,
 * commands go straight to the ad view. Most flags and values there are read fresh on every call
 * from the ad view, device storage or the request controller, so results can change between calls.
 */
package app.adcallback;

import android.view.ViewGroup;

import java.util.Map;

import ad.view.AdViewController;
import ads.player.PlayerConfig;
import app.tornevan.ErrorLogFlags;
import app.tornevan.TorneVanInfo;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.JioAds;

/**
 * The per-ad state and player control that the ad view (AdInterfaceHost) creates for each ad:
 * request state (refresh, advertising and subscriber ids, ad count), the ad's kind and progress,
 * player position and flags, and the route of its events and failures back to the ad view.
 */
public interface AdController {

    /** The controller of the request that holds this ad. */
    AdViewController getAdRequest();

    /** Reports a failure: the error beacon/CDN log (when report is set) and the ad view's failure. */
    void logError(AdError error, boolean report, TorneVanInfo.Severity severity, String reference, String method,
                  String className);

    /** Same as logError. */
    void onAdError(AdError error, boolean report, TorneVanInfo.Severity severity, String reference, String method,
                   String className);

    /** Moves the ad view to the given state. */
    void setAdEventListener(AdInterfaceHost.AdState state);

    /** Same as setAdEventListener. */
    void setAdState(AdInterfaceHost.AdState state);

    /** The ad was received: the ad view moves to RECEIVED. */
    void reset();

    /** The ad is prepared: the ad view moves to PREPARED and tells its listener. */
    void release();

    /** Same as release. */
    void notifyAdPrepared();

    /** The ad started to show: the ad view tells its listener it was rendered, once until skip. */
    void start();

    /** The showing ended: the next start tells the listener again. */
    void skip();

    /** The ad was closed. */
    void stop();

    /** The ad was clicked. */
    void mute();

    /**
     * AdSpotController only stores this flag.
     */
    void setMuted(boolean muted);

    /** Kind of the answer: 0 native (JSON), 1 VAST, 2 HTML. */
    void setVolumeLevel(int level);

    /** Same kind as set by setVolumeLevel. */
    int getProgress();

    /**
     * Same value as getProgress; in AdSpotController it stays -1 until setVolumeLevel runs, so
     * isVideo is false before the answer's kind is known.
     */
    int getRenderType();

    /** Whether the request is a refresh of the ad view. */
    boolean isSkipped();

    boolean isInteractive();

    boolean isVideo();

    /** Whether requests go through Volley. */
    boolean isLooping();

    /** Whether the ad view is destroyed. */
    boolean isExpanded();

    /**
     * Same as isExpanded.
     */
    boolean getIsExpanded();

    /**
     * True only while the ad view is in PREPARED; once it moves on, for example to STARTED, this
     * turns false again.
     */
    boolean isLoaded();

    /**
     * True once a show was requested or while the ad view is STARTED; AdSpotController never
     * clears the show request.
     */
    boolean isCloseable();

    /**
     * Set by the first start and cleared by skip; in AdSpotController isPlaying returns the same
     * flag.
     */
    boolean isStarted();

    /** Whether limit-ad-tracking is enabled on the device and respected. */
    boolean isCompleted();

    /** Whether error reports go over https. */
    boolean isMeasured();

    boolean isPaused();

    boolean isPlaying();

    boolean isBuffering();

    boolean isVisible();

    boolean isClickable();

    boolean isAttached();

    boolean isOfflineAd();

    boolean isStartTimeEnabled();

    boolean isSubscriberIdOff();

    boolean isCompanion();

    /**
     * After this call getSubscriberId returns null while getVastXml still returns the stored id;
     * AdSpotController has no call that undoes it.
     */
    void resetUidState();

    /** Media type the ad view asks for (its caching mode). */
    JioAds.AdMediaType getAdType();

    String getAdSpotId();

    /** The advertising id sent with the request. */
    String getCreativeId();

    /** The subscriber id (uid) sent with the request. */
    String getVastXml();

    String getSubscriberId();

    String getCampaignId();

    String getUserAgent();

    String getAdUrl();

    void setAdUrl(String adUrl);

    /** The click id to send with a click tracker. */
    String getMacro(String url);

    void setTrackingUrl(String trackingUrl);

    void setAdTitle(String adTitle);

    Map<String, String> getHeaders();

    Map<String, String> getAdParams();

    /** Custom ad size [width, height], or null. */
    int[] getDimensions();

    /** Number of ads asked for. */
    int getVolume();

    int getCurrentPosition();

    Integer getDuration();

    /**
     * AdSpotController returns the ad view's media timeout here.
     */
    Integer getRetryCount();

    Integer getPosition();

    Integer getRefreshAnimation();

    Integer getBitrate();

    long getStartTime();

    long getRemainingAdTime();

    PlayerConfig.AdPodMode getViewState();

    /**
     * AdSpotController returns the same ErrorLogFlags object from this and getLogFlags, so a
     * change through one is seen through the other.
     */
    ErrorLogFlags getReportFlags();

    ErrorLogFlags getLogFlags();

    ViewGroup getAdContainer();
}
