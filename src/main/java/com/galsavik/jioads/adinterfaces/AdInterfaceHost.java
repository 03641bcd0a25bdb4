/*
 * Holds one ad spot's identity, type, request settings and life-cycle state, and links the app to
 * the controllers that fetch and show the ad. The app sets targeting and layout values, then calls
 * cacheAd. cacheAd replaces any earlier AdViewController and AdSpotController and starts the
 * request, or, for PRISM, the slot-file fetch. Results come back to deliverResult, which routes
 * them by their content. The controllers then report through onAdReceived, onAdPrepared,
 * onAdRendered and reportError, which update adState at once and post the listener calls to the
 * main looper. showAd acts only in PREPARED, and onDestroy drops both controllers so that late
 * results are ignored.
 */
package com.galsavik.jioads.adinterfaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ad.view.AdSessionRegistry;
import ad.view.AdViewController;
import ads.player.AdUtils;
import ads.player.Logger;
import ads.player.PlayerConfig;
import app.adcallback.AdSpotController;
import app.adcallback.ResultListener;
import app.tornevan.ErrorLogFlags;
import app.tornevan.TorneVanInfo;
import app.video.InstreamAdHandler;
import com.galsavik.jioads.interstitial.InterstitialAdView;

/**
 * The ad view the app places and drives: one ad spot, its type, its state and the app's listener.
 */
public class AdInterfaceHost extends RelativeLayout {

    /**
     * showAd picks its show path from this value, and getDisplayAdSize sizes only DYNAMIC_DISPLAY.
     */
    public enum AdInterfaceCallback {
        INTERSTITIAL, INFEED, CONTENT_STREAM, CUSTOM_NATIVE, INSTREAM_VIDEO, INSTREAM_AUDIO, DYNAMIC_DISPLAY, PRISM
    }

    /**
     * In this class, NOT_REQUESTED or REQUESTED moves to RECEIVED, then to PREPARED and STARTED,
     * while FAILED and DESTROYED can follow any state. CLOSED is reached only through setAdState.
     */
    public enum AdState {
        NOT_REQUESTED, REQUESTED, RECEIVED, PREPARED, STARTED, FAILED, CLOSED, DESTROYED
    }

    /** Whether a child-protected audience is targeted (the iskp request parameter). */
    public enum KidsProtected {
        /**
         * getValue gives "yes" or "no", not the constant names.
         */
        YES("yes"), NO("no");

        private final String value;

        KidsProtected(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final String adSpotId;
    private final AdInterfaceCallback adType;
    /**
     * Read by showAd and isAdStarted. It is written only in this class, either directly or through
     * setAdState.
     */
    private AdState adState = AdState.NOT_REQUESTED;
    private AdListener adListener;
    private String packageName;
    private String channelID;
    private String channelName;
    private JioAds.AdMediaType mediaType;
    /**
     * A layout resource id; 0 means none, and getCustomNativeContainer then returns null.
     */
    private int customNativeContainer;
    /**
     * Cache of the inflated layout, cleared whenever the id changes.
     */
    private ViewGroup customNativeView;
    private int customImageWidth;
    private int customImageHeight;
    private java.util.Map<String, String> metaData;
    /**
     * Listener callbacks and in-stream play and pause go through this handler, so they run on the
     * main thread whichever thread made the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created together with adController in cacheAd and set to null together with it in onDestroy.
     * It is null before the first cacheAd.
     */
    private AdViewController adViewController;
    private AdSpotController adController;
    private java.util.Map<String, String> headers;
    /**
     * 10 seconds by default, until setRequestTimeout changes it.
     */
    private int requestTimeout = 10;
    /**
     * Null until set, in which case getMediaTimeout falls back to the response header.
     */
    private Integer mediaTimeout;
    private Integer offlineAdLimit;
    private int mediationIndexCounter;
    private boolean mediationEnabled;
    private boolean requestFlagEnabled;
    private String[] removeMetaKeys;
    private PlayerConfig.Orientation orientationType;
    private PlayerConfig.AdPodMode adpodVariant = PlayerConfig.AdPodMode.NONE;
    private java.util.List<PlayerConfig.BannerSize> dynamicSizes;
    private Integer prismContainer;
    private Long videoPausedTime;
    private String showName;
    private Integer refreshRate;
    private String pageCategory;
    private String sectionCategory;
    private String languageOfArticle;
    private String language;
    private String contentID;
    private String contentType;
    private String vendor;
    private String actor;
    private String objects;
    private KidsProtected isKidsProtected;
    private String appVersion;
    private String genre;
    private String state;
    private String city;
    private String age;
    private PlayerConfig.Gender gender;
    private String country;
    private String pincode;
    private String keywords;
    private String placementName;
    private int visibilityState;

    public AdInterfaceHost(Context context, String adSpotId, AdInterfaceCallback adType) {
        super(context);
        this.adSpotId = adSpotId;
        this.adType = adType;
        // Each new spot passes its context to the shared SDK instance before any request is made.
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

    /** Moves the spot to the given state (the controller's setAdEventListener/setAdState). */
    public void setAdState(AdState adState) {
        this.adState = adState;
    }

    public void setAdListener(AdListener adListener) {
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

    public void setMetaData(java.util.Map<String, String> metaData) {
        this.metaData = metaData;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }

    /** The media type this spot asks for. */
    public void setMediaType(JioAds.AdMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public JioAds.AdMediaType getMediaType() {
        return mediaType;
    }

    /** The layout the publisher gives for a custom native ad. */
    public void setCustomNativeAdContainer(int layoutId) {
        this.customNativeContainer = layoutId;
        // Dropping the cached view makes the next getCustomNativeContainer inflate the new layout
        // instead of returning the old one.
        this.customNativeView = null;
    }

    /** The publisher's custom native layout, inflated once; null when none was given. */
    public ViewGroup getCustomNativeContainer() {
        // Android resource ids are never 0, so 0 stands for no layout.
        if (customNativeContainer == 0) {
            return null;
        }
        if (customNativeView == null) {
            // Inflated with no parent, so the root's layout parameters are not applied. Later
            // calls return the same view until the id changes.
            customNativeView = (ViewGroup) LayoutInflater.from(getContext()).inflate(customNativeContainer, null);
        }
        return customNativeView;
    }

    /** The image size asked for a custom native ad. */
    public void setCustomImageSize(int width, int height) {
        this.customImageWidth = width;
        this.customImageHeight = height;
    }

    /** The custom image size [width, height] given with setCustomImageSize, or null. */
    public int[] getDimensions() {
        // Both sides must be positive: setCustomImageSize(300, 0) gives null, while (300, 250)
        // gives {300, 250}.
        return customImageWidth > 0 && customImageHeight > 0 ? new int[]{customImageWidth, customImageHeight} : null;
    }

    /** The response headers of the spot's last ad answer. */
    public void setHeaders(java.util.Map<String, String> headers) {
        this.headers = headers;
    }

    public java.util.Map<String, String> getHeaders() {
        return headers;
    }

    /** Request timeout in seconds; 0 sends no request. */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /** Seconds the media may take to prepare: as set, else the ad server's media timeout header, else null (no limit). */
    public Integer getMediaTimeout() {
        // The header is read only when no timeout was set and a controller exists; a value set
        // through setMediaTimeout always wins.
        String header = mediaTimeout != null || adViewController == null ? null
                : adViewController.getResponseHeader(ads.player.PlayerConfig.AdRequestParam.Jio_MEDIA_TIMEOUT);
        // The header must be all digits. "15" gives 15, while "15s" or an empty header falls back
        // to mediaTimeout, which is then null. A digit run beyond the int range makes
        // Integer.valueOf throw NumberFormatException.
        return header != null && header.matches("\\d+") ? Integer.valueOf(header) : mediaTimeout;
    }

    public void setMediaTimeout(Integer mediaTimeout) {
        this.mediaTimeout = mediaTimeout;
    }

    public Integer getOfflineAdLimit() {
        return offlineAdLimit;
    }

    public int getMediationIndexCounter() {
        return mediationIndexCounter;
    }

    public boolean isMediationEnabled() {
        return mediationEnabled;
    }

    public boolean isRequestFlagEnabled() {
        return requestFlagEnabled;
    }

    public String[] getRemoveMetaKeys() {
        return removeMetaKeys;
    }

    public PlayerConfig.Orientation getOrientationType() {
        return orientationType;
    }

    public PlayerConfig.AdPodMode getAdpodVariant() {
        return adpodVariant;
    }

    /** The banner sizes a dynamic display ad may take, handed to each ad's controller. */
    public void setDynamicSizes(java.util.List<PlayerConfig.BannerSize> dynamicSizes) {
        this.dynamicSizes = dynamicSizes;
    }

    /**
     * The display ad size [width, height] in dp: for a dynamic display ad, the largest of its dynamic
     * sizes (widest first, then tallest, as the native layouts are picked) that fits the laid-out
     * parent; null to size from the layout.
     */
    public int[] getDisplayAdSize() {
        // No size is chosen unless this is a dynamic display spot that has sizes and a View
        // parent; a spot not yet added to a layout gets null.
        if (adType != AdInterfaceCallback.DYNAMIC_DISPLAY || dynamicSizes == null || !(getParent() instanceof View)) {
            return null;
        }
        View parent = (View) getParent();
        // Walks the BannerSize constants from the last declared to the first and takes the first
        // one that is in dynamicSizes and fits, so the declaration order decides which size wins.
        PlayerConfig.BannerSize[] sizes = PlayerConfig.BannerSize.values();
        for (int i = sizes.length - 1; i >= 0; i--) {
            // A label reads width x height in dp: "320x50" gives 320 and 50. The dp values are
            // converted to pixels before they are compared with the parent's pixel size.
            String[] size = sizes[i].getLabel().split("x");
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            // Before layout the parent measures 0 by 0, so no size fits and the method returns
            // null.
            if (dynamicSizes.contains(sizes[i]) && AdUtils.dpToPx(width) <= parent.getWidth()
                    && AdUtils.dpToPx(height) <= parent.getHeight()) {
                return new int[]{width, height};
            }
        }
        return null;
    }

    /** The layout id each PRISM (xray) item is inflated from (0: the built-in layouts), or null. */
    public Integer getPrismContainer() {
        return prismContainer;
    }

    public void setPrismContainer(Integer prismContainer) {
        this.prismContainer = prismContainer;
    }

    /** Playback time, in ms, at which the content video was paused (the PRISM slot lookup). */
    public Long getVideoPausedTime() {
        return videoPausedTime;
    }

    /**
     * New PRISM data for the paused content: the PRISM ad is requested for the slot of the paused
     * time; without the content's slot file the file is fetched first, and it calls back here.
     */
    public void updatePrismData(Integer container, long pausedTime, boolean isRefresh, java.util.Map<String, String> metaData) {
        // The fields are set first because each branch below reads them. cacheAd passes
        // videoPausedTime != null, which is now always true.
        this.prismContainer = container;
        this.videoPausedTime = pausedTime;
        this.metaData = metaData;
        // With no controller yet, a full cacheAd builds the controllers and fetches the slot file.
        if (adViewController == null) {
            cacheAd();
        } else if (adViewController.getXrayView() == null) {
            adViewController.fetchSlotFile(contentID == null ? "" : contentID, false, true);
        } else {
            // With the view in place, the ad is requested at once, and its result is routed
            // through deliverResult.
            adState = AdState.REQUESTED;
            adViewController.startAdRequest(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    deliverResult(result);
                }
            });
        }
    }

    /** Seconds between refreshes of a custom native ad, or null. */
    public Integer getRefreshRate() {
        return refreshRate;
    }

    public String getShowName() {
        return showName;
    }

    public String getPageCategory() {
        return pageCategory;
    }

    public String getSectionCategory() {
        return sectionCategory;
    }

    public String getLanguageOfArticle() {
        return languageOfArticle;
    }

    public String getLanguage() {
        return language;
    }

    public String getContentID() {
        return contentID;
    }

    /** The content the PRISM spot runs over: its slot file is /prism/<package>/<contentID>.json. */
    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public String getContentType() {
        return contentType;
    }

    public String getVendor() {
        return vendor;
    }

    public String getActor() {
        return actor;
    }

    public String getObjects() {
        return objects;
    }

    public KidsProtected getIsKidsProtected() {
        return isKidsProtected;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getGenre() {
        return genre;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getAge() {
        return age;
    }

    public PlayerConfig.Gender getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public String getPincode() {
        return pincode;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getPlacementName() {
        return placementName;
    }

    /** Whether tracker requests (clicks, impressions) go through Volley, as the ad request does. */
    public boolean trackerRequestFlag() {
        // Also true when no ad has been cached yet, since adController is then null.
        return adController == null || adController.isLooping();
    }

    /** Whether the PRISM items' images are cached before the list is shown. */
    public boolean isImagePreloadEnabled() {
        // Always true; no setting changes it.
        return true;
    }

    /** The id of the ad the controller holds. */
    public String getAdId() {
        // Null before cacheAd and after onDestroy, as with getCampaignId.
        return adViewController == null ? null : adViewController.getAdId();
    }

    public String getCampaignId() {
        return adViewController == null ? null : adViewController.getCampaignId();
    }

    /** The error-log flags of the ad, for the CDN error log. */
    public ErrorLogFlags getCSLValue() {
        // Null without a controller, so callers must allow for it.
        return adController == null ? null : adController.getReportFlags();
    }

    /** The native ad's click was handled (the landing page opened): the listener's onAdClicked. */
    public void onClickHandled() {
        // Posted, so onAdClicked runs on the main thread after the current call returns. The
        // listener that is set when the post runs is the one that hears it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClicked(AdInterfaceHost.this);
                }
            }
        });
    }

    /** The native ad became visible (1: display, 2: video). */
    public void updateVisibility(int visibility, boolean isRefresh) {
        visibilityState = visibility;
    }

    /** Caches an ad: creates the spot's controllers and requests the ad from the ad server. */
    public void cacheAd() {
        // A second call destroys the earlier view controller first, so only the newest controller
        // requests and renders.
        if (adViewController != null) {
            adViewController.onDestroy();
        }
        // The state is REQUESTED before the request starts, so onAdReceived can move it to
        // RECEIVED even if the answer comes back at once.
        adState = AdState.REQUESTED;
        adViewController = new AdViewController(this, getContext(), adType);
        // Sizes set after cacheAd do not reach this controller; only the next cacheAd passes them
        // on.
        if (dynamicSizes != null) {
            adViewController.setDynamicSizes(dynamicSizes);
        }
        adController = new AdSpotController(this, adViewController, getContext());
        // Links the two controllers both ways: the spot controller received the view controller in
        // its constructor, and the view controller receives the spot controller here.
        adViewController.setCurrentAd(adController);
        if (adType == AdInterfaceCallback.PRISM) {
            // The content's slot file, then its warmup file; with a paused time known, the ad for it
            // (a missing content id asks for no file: the 404 reports "Content Id not set").
            adViewController.fetchSlotFile(contentID == null ? "" : contentID, false, videoPausedTime != null);
            // PRISM skips the direct ad request below.
            return;
        }
        adViewController.startAdRequest(new ResultListener() {
            @Override
            public void onResult(Object result) {
                deliverResult(result);
            }
        });
    }

    /**
     * Hands a step's result to the controller: the VAST model (or null: no ad) to its VAST
     * processing, native JSON to the native parser, HTML to the HTML renderer.
     */
    private void deliverResult(Object result) {
        // Reads the field once. After onDestroy it is null and a late result is dropped, and a
        // cacheAd during the call does not switch controllers midway.
        AdViewController controller = adViewController;
        if (controller == null) {
            return;
        }
        // Only non-blank text is routed by content. Any other object, a blank string or null goes
        // to processAdResponse unchanged.
        if (result instanceof String && !((String) result).trim().isEmpty()) {
            String text = ((String) result).trim();
            // Text that starts with "{" is tried as native JSON, for example {"ads":[]}. If it
            // does not parse, a warning is logged and the same text falls through to the HTML
            // renderer.
            if (text.startsWith("{")) {
                try {
                    controller.parseAndDownloadAdJson(new JSONObject(text));
                    return;
                } catch (JSONException e) {
                    Logger.warn(adSpotId + ": native answer is not JSON: " + e.getMessage());
                }
            }
            // Any other text, such as markup starting with "<", is rendered as HTML.
            controller.renderHtmlResponse(text);
            return;
        }
        controller.processAdResponse(result);
    }

    /** Shows the prepared ad through the controller's show entry for the spot's type. */
    public void showAd() {
        AdViewController controller = adViewController;
        // Only a PREPARED spot shows. A call while REQUESTED, STARTED, FAILED or DESTROYED logs
        // and returns, so showing again needs a new preparation.
        if (controller == null || adState != AdState.PREPARED) {
            Logger.warn(adSpotId + ": ad is not prepared, state " + adState);
            return;
        }
        // adController is not null here, because cacheAd sets it together with adViewController.
        adController.setShowRequested();
        switch (adType) {
            case INTERSTITIAL:
                controller.showInterstitial();
                break;
            case INSTREAM_VIDEO:
                controller.loadInstreamAd();
                break;
            case INSTREAM_AUDIO:
                controller.loadInstreamAudio();
                break;
            case DYNAMIC_DISPLAY:
                if (adController.getProgress() == 2) {
                    controller.renderAdView();
                } else {
                    controller.renderAd();
                }
                break;
            // PRISM has no show step here, although the show is still marked as requested above.
            case PRISM:
                break;
            // INFEED, CONTENT_STREAM and CUSTOM_NATIVE all use renderAd.
            default:
                controller.renderAd();
                break;
        }
    }

    /** Resumes an in-stream ad: its pod, its audio, or the video interstitial it plays in. */
    public void resumeAd() {
        setPlaying(true);
    }

    /** Pauses an in-stream ad. */
    public void pauseAd() {
        setPlaying(false);
    }

    /** On the main thread: the page asks from its own thread. */
    private void setPlaying(final boolean play) {
        // Posting also keeps the order: play and pause calls run on the main looper in the order
        // they were made.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                play(play);
            }
        });
    }

    private void play(boolean play) {
        AdViewController controller = adViewController;
        // Looks up three players in a fixed order and drives only the first one found: the
        // in-stream video model, then the audio request, then the registered interstitial.
        InstreamAdHandler handler = controller == null ? null : controller.getAdModel();
        video.player.vast.AdRequest audio = controller == null ? null : controller.getHeaderData();
        // The registry may not exist yet, in which case no interstitial is tried.
        InterstitialAdView interstitial = AdSessionRegistry.getInstance() == null ? null
                : AdSessionRegistry.getInstance().getInterstitialListener();
        Logger.info(adSpotId + ": " + (play ? "resume" : "pause") + " in-stream ad");
        if (handler != null) {
            handler.setPlaybackEnabled(play);
        } else if (audio != null) {
            audio.setPlaying(play);
        } else if (interstitial != null) {
            interstitial.setPlaying(this, play);
        }
    }

    /** Whether the ad follows the device's orientation: while it plays. */
    public boolean isAdStarted() {
        // Only STARTED counts, and only onAdRendered sets it; pausing an in-stream ad does not
        // change adState.
        return adState == AdState.STARTED;
    }

    /** The device turned to landscape: the in-stream player fills the screen. */
    public void onLandscape() {
        followOrientation(PlayerConfig.Orientation.HORIZONTAL);
    }

    /** The device turned to portrait: the in-stream player fits the view. */
    public void onPortrait() {
        followOrientation(PlayerConfig.Orientation.VERTICAL);
    }

    private void followOrientation(PlayerConfig.Orientation orientation) {
        // Stored even when no in-stream model exists, so getOrientationType reports the last turn.
        orientationType = orientation;
        Logger.info(adSpotId + ": ad follows the orientation " + orientation);
        InstreamAdHandler handler = adViewController == null ? null : adViewController.getAdModel();
        if (handler != null) {
            // Only the in-stream video model follows the orientation; audio and interstitial ads
            // are not told.
            handler.setLandscape(orientation == PlayerConfig.Orientation.HORIZONTAL);
        }
    }

    /** Closes the spot: its controller is destroyed. */
    public void onDestroy() {
        if (adController != null) {
            // Both controllers are told before the fields are cleared, and the state becomes
            // DESTROYED even if nothing was ever requested.
            adController.setDestroyed();
        }
        if (adViewController != null) {
            adViewController.onDestroy();
        }
        // With the fields null, deliverResult drops late results, showAd refuses and
        // requestRefresh does nothing until the next cacheAd.
        adViewController = null;
        adController = null;
        adState = AdState.DESTROYED;
    }

    /** Closes every ad of the pod (its time is up). */
    public void closeAllAds() {
        onDestroy();
        // Unlike the posted callbacks, onAdClosed runs here on the caller's thread, right after
        // the destroy, and reports the video as not completed and not eligible for a reward.
        onAdClosed(false, false);
    }

    /** The spot's ad (a dynamic display or native ad) is requested again in place of the shown one. */
    public void requestRefresh() {
        // Does nothing before cacheAd or after onDestroy. The state is left as it is, so
        // onAdReceived will not move a PREPARED or STARTED spot back.
        if (adController != null) {
            adController.setRefresh(true);
            adViewController.startAdRequest(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    deliverResult(result);
                }
            });
        }
    }

    // The listener's callbacks, on the main thread, under the names their callers use.

    /** The ad was received. */
    void onAdReceived() {
        // Only an early state moves to RECEIVED, so a late or refreshed answer cannot pull a
        // prepared, shown, failed or destroyed spot back. No listener call is made.
        if (adState == AdState.REQUESTED || adState == AdState.NOT_REQUESTED) {
            adState = AdState.RECEIVED;
        }
    }

    /** The ad is prepared; a refreshed ad gives the listener's onAdRefreshed instead. */
    public void onAdPrepared() {
        // isSkipped is read now, before posting, so the listener choice reflects the controller at
        // this moment. adState changes at once, while the listener hears later on the main thread.
        final boolean refreshed = adController != null && adController.isSkipped();
        adState = AdState.PREPARED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    if (refreshed) {
                        adListener.onAdRefreshed(AdInterfaceHost.this);
                    } else {
                        adListener.onAdPrepared(AdInterfaceHost.this);
                    }
                }
            }
        });
    }

    /** The ad is shown. */
    public void onAdRendered() {
        // Set synchronously, so isAdStarted is already true before the listener hears
        // onAdRendered.
        adState = AdState.STARTED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdRendered(AdInterfaceHost.this);
                }
            }
        });
    }

    /**
     * The ad failed: the spot moves to FAILED; when report is set, the failure also
     * goes to the CDN error log.
     */
    public void reportError(final AdError error, boolean report, TorneVanInfo.Severity severity, String reference,
                            String method, String className) {
        // FAILED is set even for a null error, and the listener then receives null as well.
        adState = AdState.FAILED;
        Logger.warn(adSpotId + ": ad failed: " + (error == null ? null : error.getMessage()));
        // Only a requested report with a non-null error reaches the error log. It sends the type's
        // constant name and the current message, which setMessage may have replaced.
        if (report && error != null) {
            AdUtils.reportError(getContext(), adSpotId, severity, error.getErrorType().name(), error.getMessage(),
                    null, reference, method, className, false, null);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailed(AdInterfaceHost.this, error);
                }
            }
        });
    }

    /**
     * Reports with no severity, reference, method or class name.
     */
    public void reportError(AdError error, boolean report) {
        reportError(error, report, null, null, null, null);
    }

    /** The ad's media played to its end. */
    public void onAdMediaEnd() {
        // Called directly on the caller's thread, not posted; without a listener it does nothing.
        if (adListener != null) {
            adListener.onAdMediaEnd(this);
        }
    }

    /** The ad was closed, after its video was or was not completed. */
    public void onAdClosed(boolean isVideoCompleted, boolean isEligibleForReward) {
        // Also called directly and changes no state; closeAllAds calls it after onDestroy.
        if (adListener != null) {
            adListener.onAdClosed(this, isVideoCompleted, isEligibleForReward);
        }
    }
}
