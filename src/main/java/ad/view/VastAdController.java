/*
 * Turns an ad server's VAST answer into a VastModel, then serves that model's data to the player,
 * the ad view and the trackers. startAd and loadVastXml store the listener, ad spot and context in
 * fields. followWrappers then resolves wrappers one at a time, each after the previous fetch
 * returns, and only at the end sets vastModel and calls the listener. Every getter and tracker
 * method reads vastModel, so until then they give null, empty results or do nothing.
 * fittingCompanion, reached through isVideoCached or findFittingAdSize, sets selectedCompanion,
 * which getCompanionClickUrl and handleCompanionClick read, so one of those two must run first.
 */
package ad.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.adcallback.AdController;
import app.adcallback.ResultListener;
import app.ads.core.common.base.AdEventListener;
import app.ads.core.resources.response.model.AdCreative;
import app.ads.core.resources.response.model.AdKeyValue;
import app.ads.core.resources.response.model.AdRequestParams;
import app.ads.core.resources.response.model.VastModel;
import app.network.request.AdAnalytics;
import app.network.request.AdLoadCallback;
import app.tornevan.TorneVanInfo;
import ads.player.AdUtils;
import ads.player.Logger;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import d.e.a.base.BaseAdHolder;
import d.e.a.mediation.MediationSelector;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The VAST holder of one ad spot's ad: parses the ad server's VAST answer (or fetches it from a
 * URL), follows its wrappers, hands the VastModel to the result listener, and answers the ad view,
 * the player and the trackers about the parsed ads by ad id or row index.
 */
public final class VastAdController extends BaseAdHolder {
    /** The VAST events of 25, 50 and 75 % played. */
    private static final String[] QUARTILE_EVENTS = {"firstQuartile", "midpoint", "thirdQuartile"};
    /**
     * May be null; reportError then only logs locally.
     */
    private final AdController adController;
    private Context context;
    private AdInterfaceHost adSpot;
    private ResultListener listener;
    private MediationSelector adManager;
    /**
     * Set only when followWrappers finds no wrapper left; until then every lookup below returns
     * null or does nothing.
     */
    private VastModel vastModel;
    private JSONArray vastArray;
    private int vastOffset;
    /** Index, in its ad's companions, of the companion last picked for display; -1 before. */
    private int selectedCompanion = -1;

    public VastAdController(AdController adController) {
        this.adController = adController;
    }

    /** Parses a VAST answer, follows its wrappers, then gives the model (null: no ad) to listener. */
    public final void startAd(String response, ResultListener listener, AdInterfaceHost adSpot, Context context) {
        // These fields feed the wrapper fetches, error reports and macro filling later on, so they
        // are set before parsing starts.
        this.listener = listener;
        this.adSpot = adSpot;
        this.context = context;
        VastModel model = VastModel.parse(response);
        if (model == null) {
            Logger.Companion.log("VAST answer is not a VAST document");
            listener.onResult(null);
            return;
        }
        // The listener may be called before this returns, when there are no wrappers, or later
        // from a fetch callback.
        followWrappers(model);
    }

    /** Fetches the VAST document at url, then goes on as startAd. */
    public final void loadVastXml(String url, final ResultListener listener, final AdInterfaceHost adSpot, final Context context) {
        this.listener = listener;
        this.adSpot = adSpot;
        this.context = context;
        // An empty url or a missing context reports no ad at once, because fetch needs the context
        // to send the request.
        if (TextUtils.isEmpty(url) || context == null) {
            listener.onResult(null);
            return;
        }
        fetch(url, new AdLoadCallback() {
            @Override
            public void onSuccess(String json, Map<String, String> headers) {
                // The fetched body goes through the same parse and wrapper path as an inline
                // answer.
                startAd(json, listener, adSpot, context);
            }

            @Override
            public void onError(int code, Object error) {
                // Any fetch failure, whatever its code, is reported as no ad.
                listener.onResult(null);
            }
        });
    }

    /**
     * Resolves the model's wrappers one by one through their VASTAdTagURI. A wrapper past the
     * depth limit or without a tag URI fires its error URL with 300, a failed fetch with 301, an
     * answer without ads with 303; such a wrapper is dropped.
     */
    private void followWrappers(final VastModel model) {
        // A negative index means no unresolved wrapper remains, which ends the recursion.
        final int index = model.nextWrapper();
        if (index < 0) {
            vastModel = model;
            // The model is kept even when it is empty, but in that case the listener is told null
            // rather than receiving a model without ads.
            listener.onResult(model.getAdRequests().isEmpty() ? null : model);
            return;
        }
        final AdRequestParams wrapper = model.getAdRequests().get(index);
        String url = wrapper.getRequestUrl();
        // A null context also takes this path, since fetch builds its request from the context.
        if (model.getWrapperDepth(index) > VastModel.MAX_WRAPPER_DEPTH || TextUtils.isEmpty(url) || context == null) {
            errorLogger().fireWrapperError(wrapper, adSpotId(), "", null, metaData(), packageName(), null, adSpot);
            // Resolving the index, even with null, is what stops nextWrapper from returning it
            // again; without this step the recursion would keep picking the same wrapper.
            model.resolveWrapper(index, null);
            followWrappers(model);
            return;
        }
        fetch(url, new AdLoadCallback() {
            @Override
            public void onSuccess(String json, Map<String, String> headers) {
                VastModel target = VastModel.parse(json);
                if (target == null) {
                    errorLogger().fireWrapperError(wrapper, adSpotId(), "", null, metaData(), packageName(), null, adSpot);
                } else if (target.getAdRequests().isEmpty()) {
                    errorLogger().fireWrapperEmptyError(wrapper.getWrapper().getErrorUrl(), adSpotId(), "", null, metaData(), packageName(), null, adSpot);
                }
                // The parsed answer is handed to the model before moving on, even when it is null
                // or has no ads, so each fetch advances the chain by one wrapper.
                model.resolveWrapper(index, target);
                followWrappers(model);
            }

            @Override
            public void onError(int code, Object error) {
                errorLogger().fireWrapperRedirectError(wrapper, adSpotId(), "", null, metaData(), packageName(), null, adSpot);
                model.resolveWrapper(index, null);
                followWrappers(model);
            }
        });
    }

    private void fetch(String url, AdLoadCallback callback) {
        // The url is trimmed before sending, and the response body reaches callback.onSuccess as
        // its first argument.
        new AdAnalytics(context).sendEvent(0, url.trim(), null, AdUtils.getDefaultHeaders(context), 0, callback, false, true);
    }

    /**
     * Keeps the in-stream pod's ad manager and listener; the manager's failure events reach the
     * listener as "no ad".
     */
    public final void initialize(MediationSelector adManager, final ResultListener listener, AdInterfaceHost adSpot, Context context) {
        this.adManager = adManager;
        this.listener = listener;
        this.adSpot = adSpot;
        this.context = context;
        // Every event the manager delivers through this listener becomes a null result, whatever
        // its code.
        adManager.loadAd(new AdEventListener() {
            @Override
            public void onEvent(String mobileAdError, String string) {
                Logger.Companion.log("Ad pod event " + mobileAdError + ": " + string);
                listener.onResult(null);
            }
        });
    }

    /** Shows the pod through the ad manager given to initialize (or this one). */
    public final void startAdPod(MediationSelector adManager) {
        this.adManager = adManager;
        // Replaces the stored manager before showing, so later reads use the one passed here.
        adManager.showAd();
    }

    /** The mediation list of the answer (the Jio_ADS_MED header). */
    public final void setVastArray(JSONArray vastArray) {
        this.vastArray = vastArray;
    }

    /** The delay, in seconds, before the delayed ad starts. */
    public final void setVastOffset(int vastOffset) {
        this.vastOffset = vastOffset;
    }

    /** Reports a playback failure of the ad to the spot's controller. */
    public final void reportError(AdError error) {
        Logger.Companion.log("VAST ad error: " + error);
        if (adController != null) {
            // The report carries the media URL of the first row, whichever ad failed.
            adController.logError(error, false, TorneVanInfo.Severity.HIGH, getVideoUrl(0), "reportError", "VastAdController");
        }
    }

    /** Reports that the ad's media could not be prepared or played. */
    public final void reportPlayerError(String message) {
        AdError error = AdError.create(AdError.AdErrorType.ERROR_PLAYER_PREPARATION_FAILED);
        error.setMessage(message);
        reportError(error);
    }

    /** Seconds (rounded up) after which the first ad may be skipped; -1 when not skippable. */
    public final int getSkipOffset() {
        // Only the first ad's skip offset counts.
        VastModel.Ad ad = vastModel == null ? null : vastModel.getAdAt(0);
        long offset = ad == null ? -1 : ad.getSkipOffsetMs();
        // Rounds up: 5001 ms gives (5001 + 999) / 1000 = 6 and 5000 gives 5; an offset of 0 gives
        // 0, which means the ad is skippable at once.
        return offset < 0 ? -1 : (int) ((offset + 999) / 1000);
    }

    public final int getSelectedCompanion() {
        // Stays -1 until fittingCompanion has picked a companion; it is a single index shared by
        // every ad of the model.
        return selectedCompanion;
    }

    /** "video" or "audio": the kind of the media file picked for the ad. */
    public final String getMimeType(String adId) {
        VastModel.Ad ad = ad(adId);
        // An unknown ad gives null, and so does a media file without a type.
        if (ad == null || ad.getSelectedMedia() == null || ad.getSelectedMedia().getType() == null) {
            return null;
        }
        String type = ad.getSelectedMedia().getType();
        // "video/mp4" gives "video"; a type without a slash comes back whole.
        return type.contains("/") ? type.substring(0, type.indexOf('/')) : type;
    }

    /** Media URL of the ad at row index. */
    public final String getVideoUrl(int index) {
        VastModel.Ad ad = vastModel == null ? null : vastModel.getAdAt(index);
        return ad == null || ad.getSelectedMedia() == null ? null : ad.getSelectedMedia().getUrl();
    }

    /** Error URL of the ad at row index (its own, else its wrapper's), [ERRORCODE] unfilled. */
    public final String getErrorUrl(int index) {
        VastModel.Ad ad = vastModel == null ? null : vastModel.getAdAt(index);
        return ad == null ? null : ad.getErrorUrl();
    }

    public final String getVastClickUrl(String adId) {
        VastModel.Ad ad = ad(adId);
        return ad == null ? null : ad.getClickThrough();
    }

    /** ClickTracking URLs of the ad and of the wrappers that led to it; null when none. */
    public final List<String> getVastClickTrackers(String adId) {
        VastModel.Ad ad = ad(adId);
        // An empty list becomes null, so callers need to test only for null.
        return ad == null || ad.getClickTrackers().isEmpty() ? null : ad.getClickTrackers();
    }

    /** The ad's creative: title, click-through, creative id and picked media URL. */
    public final AdCreative getAdDetails(String adId) {
        VastModel.Ad ad = ad(adId);
        // An unknown id gives an empty AdCreative rather than null.
        return ad == null ? new AdCreative() : ad.getCreative();
    }

    /** Id of the ad at row index. */
    public final String getAdId(int index) {
        VastModel.Ad ad = vastModel == null ? null : vastModel.getAdAt(index);
        return ad == null ? null : ad.getId();
    }

    /** Fires the ad's trackers of a VAST event ("impression", "start", "firstQuartile"…), macros filled. */
    public final void fireTrackingEvent(String adId, String event, String ccb) {
        VastModel.Ad ad = ad(adId);
        if (ad == null) {
            return;
        }
        for (AdKeyValue tracker : ad.getTrackers()) {
            // Names are matched exactly, with case; every tracker carrying the event's name fires,
            // so duplicate entries each send.
            if (event.equals(tracker.getName())) {
                fire(tracker.getValue(), adId, ccb, false);
            }
        }
    }

    /** Fires the ad's trackers of a VAST event once: fired holds the events already fired for the ad. */
    public final void fireTrackingEventOnce(String adId, String event, String ccb, Set<String> fired) {
        // Set.add returns false for an event already recorded, so a repeated call sends nothing. A
        // null adId leaves the set unchanged.
        if (adId != null && fired.add(event)) {
            fireTrackingEvent(adId, event, ccb);
        }
    }

    /** Fires, once each, the quartile events that playback at position of duration (ms) has passed. */
    public final void fireQuartileEvents(String adId, long duration, long position, String ccb, Set<String> fired) {
        for (int i = 0; i < QUARTILE_EVENTS.length; i++) {
            // With duration 20000 and position 10000, 4 × 10000 = 40000 reaches 20000 and 40000
            // but not 60000, so firstQuartile and midpoint fire. A duration of 0 or less fires
            // none. Multiplying instead of dividing avoids integer rounding.
            if (duration > 0 && position * 4 >= duration * (i + 1)) {
                fireTrackingEventOnce(adId, QUARTILE_EVENTS[i], ccb, fired);
            }
        }
    }

    /** Fires the ad's ClickTracking URLs (its wrappers' too), macros filled. */
    public final void fireClickTrackers(String adId, String ccb) {
        VastModel.Ad ad = ad(adId);
        if (ad == null) {
            return;
        }
        for (String url : ad.getClickTrackers()) {
            fire(url, adId, ccb, true);
        }
    }

    private void fire(String url, String adId, String ccb, boolean click) {
        // A null context leaves trackingUrl null, so nothing is sent. The request type here is
        // always 1, unlike in handleCompanionClick.
        String trackingUrl = context == null ? null : AdUtils.buildTrackingUrl(context, url, adSpotId(), ccb, adId, null, metaData(),
                null, adSpot == null ? null : adSpot.getAdType(), "", 1, false, packageName(), null, adSpot, click);
        if (!TextUtils.isEmpty(trackingUrl)) {
            // No callback is passed, so the tracker's answer is not read.
            new AdAnalytics(context).sendEvent(0, trackingUrl.trim(), null, AdUtils.getDefaultHeaders(context), 0, null, false, true);
        }
    }

    /** The HTML (or iframe) companion that fits the ad view best, selecting it; null when none. */
    public final String isVideoCached(String adId) {
        int index = fittingCompanion(adId, true);
        // A non-negative index means the ad was found, so ad(adId) is not null here.
        return index < 0 ? null : ad(adId).getCompanions().get(index).getHtml();
    }

    /** The image URL of the static companion that fits the ad view best, selecting it. */
    public final String findFittingAdSize(String adId) {
        int index = fittingCompanion(adId, false);
        return index < 0 ? null : ad(adId).getCompanions().get(index).getStaticUrl();
    }

    /** CompanionClickThrough of the ad's companion at index. */
    public final String getCompanionResource(String adId, int companion) {
        VastModel.Companion found = companion(adId, companion);
        return found == null ? null : found.getClickThrough();
    }

    /** CompanionClickThrough of the selected companion, else of the first companion having one. */
    public final String getCompanionClickUrl(String adId) {
        // With no companion selected, -1 fails the bounds check in companion and gives null, which
        // leads to the fallback scan below.
        String selected = getCompanionResource(adId, selectedCompanion);
        // An unknown ad stops here with null.
        if (selected != null || ad(adId) == null) {
            return selected;
        }
        for (VastModel.Companion companion : ad(adId).getCompanions()) {
            if (companion.getClickThrough() != null) {
                return companion.getClickThrough();
            }
        }
        return null;
    }

    /** The creativeView trackers of the ad's companion at index, fired when it is shown. */
    public final List<AdKeyValue> getCompanionTrackingEvents(String adId, int companion) {
        VastModel.Companion found = companion(adId, companion);
        if (found == null) {
            return null;
        }
        List<AdKeyValue> events = new ArrayList<>();
        for (AdKeyValue event : found.getTrackingEvents()) {
            // Unlike fireTrackingEvent, this name match ignores case. A companion with no
            // creativeView events gives an empty list, not null.
            if ("creativeView".equalsIgnoreCase(event.getName())) {
                events.add(event);
            }
        }
        return events;
    }

    /** Fires the CompanionClickTracking URLs of the selected companion. */
    public final void handleCompanionClick(Context context, String adId, String ccb, int requestType) {
        // Uses the index left by the last fittingCompanion call.
        VastModel.Companion found = companion(adId, selectedCompanion);
        if (found == null || context == null) {
            return;
        }
        for (String url : found.getClickTrackers()) {
            // Unlike fire, this uses the caller's context and requestType.
            String trackingUrl = AdUtils.buildTrackingUrl(context, url, adSpotId(), ccb, adId, null, metaData(), null,
                    adSpot == null ? null : adSpot.getAdType(), "", requestType, false, packageName(), null, adSpot, true);
            if (!TextUtils.isEmpty(trackingUrl)) {
                new AdAnalytics(context).sendEvent(0, trackingUrl.trim(), null, AdUtils.getDefaultHeaders(context), 0, null, false, true);
            }
        }
    }

    /**
     * The largest companion having the resource (HTML/iframe, or a static image) that fits in the
     * ad view (the screen before layout), else the smallest one; -1 when the ad has none.
     */
    private int fittingCompanion(String adId, boolean html) {
        VastModel.Ad ad = ad(adId);
        if (ad == null) {
            return -1;
        }
        // The spot's size is used only when both sides are positive; otherwise the screen size is
        // used.
        int width = adSpot != null ? adSpot.getWidth() : 0;
        int height = adSpot != null ? adSpot.getHeight() : 0;
        if ((width <= 0 || height <= 0) && context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        int fitting = -1;
        int smallest = -1;
        List<VastModel.Companion> companions = ad.getCompanions();
        for (int i = 0; i < companions.size(); i++) {
            VastModel.Companion companion = companions.get(i);
            // Companions lacking the wanted resource count neither as fitting nor as smallest.
            if ((html ? companion.getHtml() : companion.getStaticUrl()) == null) {
                continue;
            }
            // The area is computed as a long, so a large width times height cannot overflow int.
            long area = (long) companion.getWidth() * companion.getHeight();
            // In a 320×480 view with companions 300×250, 320×50 and 728×90, the 728×90 one is too
            // wide. Of the two that fit, 300×250 has the larger area and wins. Among equal areas
            // the first is kept, because the test is strictly greater.
            if (companion.getWidth() <= width && companion.getHeight() <= height
                    && (fitting < 0 || area > (long) companions.get(fitting).getWidth() * companions.get(fitting).getHeight())) {
                fitting = i;
            }
            if (smallest < 0 || area < (long) companions.get(smallest).getWidth() * companions.get(smallest).getHeight()) {
                smallest = i;
            }
        }
        // When nothing fits, for example a 200×200 view with the same three companions, the
        // smallest one (320×50) is picked even though it is wider than the view.
        int picked = fitting >= 0 ? fitting : smallest;
        if (picked >= 0) {
            // A search that finds nothing leaves the previous selection in place.
            selectedCompanion = picked;
        }
        return picked;
    }

    private VastModel.Companion companion(String adId, int index) {
        VastModel.Ad ad = ad(adId);
        // Out-of-range indices, -1 included, give null instead of throwing.
        return ad == null || index < 0 || index >= ad.getCompanions().size() ? null : ad.getCompanions().get(index);
    }

    private VastModel.Ad ad(String adId) {
        // A null id, or no model yet, gives null.
        return vastModel == null || adId == null ? null : vastModel.getAd(adId);
    }

    private VastErrorLogger errorLogger() {
        // A new logger is built from the current context for each error.
        return new VastErrorLogger(context, false);
    }

    private String adSpotId() {
        // Gives an empty string when the spot or its id is missing.
        return adSpot == null || adSpot.getAdSpotId() == null ? "" : adSpot.getAdSpotId();
    }

    private String packageName() {
        return adSpot == null ? null : adSpot.getPackageName();
    }

    private Map<String, String> metaData() {
        return adSpot == null ? null : adSpot.getMetaData();
    }
}
