/*
 * Keeps the state of one cached ad and passes its events to the ad view it was made for. State
 * moves (reset, release, setAdState) and failures are forwarded at once, while start and skip gate
 * the rendered callback with the started flag. The show-request and destroyed flags set from
 * outside only ever turn on; refresh can be set either way. Most getters read the ad view, device
 * storage or the request controller fresh on each call, or return fixed values where this ad has
 * none.
 */
package app.adcallback;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

import ad.view.AdViewController;
import ads.player.AdUtils;
import ads.player.Logger;
import ads.player.PlayerConfig;
import app.tornevan.ErrorLogFlags;
import app.tornevan.TorneVanInfo;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.JioAds;

/**
 * The AdController the ad view creates for each ad it caches: it holds the ad's state and routes
 * the ad's events and failures to the ad view.
 */
public class AdSpotController implements AdController {
    private final AdInterfaceHost adSpot;
    private final AdViewController adRequest;
    private final Context context;
    /**
     * One object serves as both report and log flags; the constructor switches its high level on.
     */
    private final ErrorLogFlags logFlags = new ErrorLogFlags();
    private boolean refresh;
    private boolean destroyed;
    private boolean started;
    private boolean muted;
    private boolean clicked;
    /**
     * Once resetUidState sets this, getSubscriberId returns null for the rest of this controller's
     * life.
     */
    private boolean uidReset;
    private boolean showRequested;
    /**
     * -1 until setVolumeLevel stores the answer's kind; isVideo holds only for 1.
     */
    private int kind = -1;
    private String adUrl;
    private String trackingUrl;
    private String adTitle;

    public AdSpotController(AdInterfaceHost adSpot, AdViewController adRequest, Context context) {
        this.adSpot = adSpot;
        this.adRequest = adRequest;
        this.context = context;
        logFlags.setLogHigh(true);
    }

    @Override
    public AdViewController getAdRequest() {
        return adRequest;
    }

    /**
     * All six arguments reach the ad view's reportError unchanged; onAdError routes here, so
     * overriding this changes both.
     */
    @Override
    public void logError(AdError error, boolean report, TorneVanInfo.Severity severity, String reference, String method,
                         String className) {
        adSpot.reportError(error, report, severity, reference, method, className);
    }

    @Override
    public void onAdError(AdError error, boolean report, TorneVanInfo.Severity severity, String reference, String method,
                          String className) {
        logError(error, report, severity, reference, method, className);
    }

    @Override
    public void setAdEventListener(AdInterfaceHost.AdState state) {
        adSpot.setAdState(state);
    }

    @Override
    public void setAdState(AdInterfaceHost.AdState state) {
        adSpot.setAdState(state);
    }

    /**
     * Only sets RECEIVED; PREPARED is reached through onAdPrepared in release or notifyAdPrepared
     * instead.
     */
    @Override
    public void reset() {
        adSpot.setAdState(AdInterfaceHost.AdState.RECEIVED);
    }

    @Override
    public void release() {
        adSpot.onAdPrepared();
    }

    @Override
    public void notifyAdPrepared() {
        adSpot.onAdPrepared();
    }

    /**
     * For example start, start, skip, start calls onAdRendered twice: the guard drops the second
     * start, and skip reopens it.
     */
    @Override
    public void start() {
        if (!started) {
            started = true;
            adSpot.onAdRendered();
        }
    }

    @Override
    public void skip() {
        started = false;
    }

    /**
     * Only logs; no flag or ad view state changes.
     */
    @Override
    public void stop() {
        Logger.debug(adSpot.getAdSpotId() + ": close enabled");
    }

    /**
     * Sets the clicked flag and logs; the ad view is not called here.
     */
    @Override
    public void mute() {
        clicked = true;
        Logger.debug(adSpot.getAdSpotId() + ": ad clicked");
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void setVolumeLevel(int level) {
        this.kind = level;
    }

    @Override
    public int getProgress() {
        return kind;
    }

    @Override
    public int getRenderType() {
        return kind;
    }

    /** A refresh request (the spot's ad is requested again in place of the shown one). */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Returns the refresh flag; false until setRefresh(true).
     */
    @Override
    public boolean isSkipped() {
        return refresh;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return kind == 1;
    }

    @Override
    public boolean isLooping() {
        return true;
    }

    /** The app asked to show the ad (showAd). */
    public void setShowRequested() {
        showRequested = true;
    }

    /** The ad view was destroyed: answers arriving later are dropped. */
    public void setDestroyed() {
        destroyed = true;
    }

    @Override
    public boolean isExpanded() {
        return destroyed;
    }

    @Override
    public boolean getIsExpanded() {
        return destroyed;
    }

    /**
     * Reads the live state on each call, so it follows the ad view rather than any flag kept here.
     */
    @Override
    public boolean isLoaded() {
        return adSpot.getAdState() == AdInterfaceHost.AdState.PREPARED;
    }

    /**
     * showRequested is never cleared, so once setShowRequested has run this stays true even after
     * the ad view leaves STARTED.
     */
    @Override
    public boolean isCloseable() {
        return showRequested || adSpot.getAdState() == AdInterfaceHost.AdState.STARTED;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Short-circuits: the stored limit-ad-tracking value is read only when
     * shouldRespectLimitAdTracking says it counts for this context.
     */
    @Override
    public boolean isCompleted() {
        return AdUtils.shouldRespectLimitAdTracking(context) && ad.view.UidFetchController.UidStore.getLimitAdTracking();
    }

    @Override
    public boolean isMeasured() {
        return true;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return started;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return adSpot.isShown();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    /**
     * True only while the ad view is STARTED, unlike isCloseable, which also counts a show
     * request.
     */
    @Override
    public boolean isAttached() {
        return adSpot.getAdState() == AdInterfaceHost.AdState.STARTED;
    }

    @Override
    public boolean isOfflineAd() {
        return false;
    }

    @Override
    public boolean isStartTimeEnabled() {
        return false;
    }

    @Override
    public boolean isSubscriberIdOff() {
        return JioAds.getInstance().isUidServiceDisabled();
    }

    @Override
    public boolean isCompanion() {
        return false;
    }

    @Override
    public void resetUidState() {
        uidReset = true;
    }

    /**
     * A null media type on the ad view falls back to ALL.
     */
    @Override
    public JioAds.AdMediaType getAdType() {
        return adSpot.getMediaType() != null ? adSpot.getMediaType() : JioAds.AdMediaType.ALL;
    }

    @Override
    public String getAdSpotId() {
        return adSpot.getAdSpotId();
    }

    @Override
    public String getCreativeId() {
        return AdUtils.getFallbackAdvertisingId(context);
    }

    @Override
    public String getVastXml() {
        return AdUtils.getStoredSubscriberId(context);
    }

    /**
     * Same stored id as getVastXml, except that resetUidState makes this one null.
     */
    @Override
    public String getSubscriberId() {
        return uidReset ? null : AdUtils.getStoredSubscriberId(context);
    }

    @Override
    public String getCampaignId() {
        return adRequest.getCampaignId();
    }

    @Override
    public String getUserAgent() {
        return AdUtils.getUserAgent(context);
    }

    @Override
    public String getAdUrl() {
        return adUrl;
    }

    @Override
    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    /**
     * The request controller answers for the given tracker URL.
     */
    @Override
    public String getMacro(String url) {
        return adRequest.getClickId(url);
    }

    @Override
    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    @Override
    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    @Override
    public Map<String, String> getHeaders() {
        return adSpot.getMetaData();
    }

    @Override
    public Map<String, String> getAdParams() {
        return null;
    }

    @Override
    public int[] getDimensions() {
        return adSpot.getDimensions();
    }

    /**
     * Always one ad per request from this controller.
     */
    @Override
    public int getVolume() {
        return 1;
    }

    /**
     * -1 here and in getStartTime and getRemainingAdTime, and null from the Integer player
     * getters, as this controller keeps no playback position.
     */
    @Override
    public int getCurrentPosition() {
        return -1;
    }

    @Override
    public Integer getDuration() {
        return null;
    }

    /**
     * The ad view's media timeout is what this controller gives as the retry count.
     */
    @Override
    public Integer getRetryCount() {
        return adSpot.getMediaTimeout();
    }

    @Override
    public Integer getPosition() {
        return null;
    }

    @Override
    public Integer getRefreshAnimation() {
        return null;
    }

    @Override
    public Integer getBitrate() {
        return null;
    }

    @Override
    public long getStartTime() {
        return -1;
    }

    @Override
    public long getRemainingAdTime() {
        return -1;
    }

    @Override
    public PlayerConfig.AdPodMode getViewState() {
        return adSpot.getAdpodVariant();
    }

    /**
     * Returns the same object as getLogFlags.
     */
    @Override
    public ErrorLogFlags getReportFlags() {
        return logFlags;
    }

    @Override
    public ErrorLogFlags getLogFlags() {
        return logFlags;
    }

    @Override
    public ViewGroup getAdContainer() {
        return adSpot.getCustomNativeContainer();
    }
}
