/*
 * Caches ad-server data on the device so ad requests can be answered without a round trip.
 * requestMasterConfig fetches a package's config and saveMasterConfig stores it, the config
 * getters read spot settings back out of it, and the multi-ad methods pick ads from a stored
 * answer and retire them. Every method taking a Context first stores the application context in
 * appContext. The methods without one (storeConfig, updateCachedAds, isAdPresent and the private
 * readers) rely on that field, so one of the former must run first. All static state is guarded by
 * the class lock, while waiting callers and the AdCacheCallback are called outside it.
 */
package ads.targeting.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;

import ads.player.FiboTimer;
import ads.player.PlayerConfig;
import app.network.request.AdAnalytics;
import app.network.request.AdLoadCallback;
import app.network.request.AdRequestModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's store of what the ad server hands out ahead of the ad requests:
 * - the master config of a package, fetched from the ad server ({vr, te, ma, blk, expiry (seconds),
 *   adspots: {spot: {config: {ma, te, vr, loc, vce, domains}}}}), with its expiry; a failed fetch
 *   starts the Fibonacci retry timer;
 * - the domain list of a spot and its rotation index (throttle);
 * - the multi-ad store: the "result" of a multi-ad answer ({vr, pod: production, fbk: backup, each
 *   {cmps: {campaign: {ads: {adId: {ad, config, loc}}}}}}), whose ads are served locally, in order,
 *   each until it is marked served, skipping campaigns at a frequency cap.
 * Configs and answers live in SharedPreferences; the fetch, session, timer and index state in memory.
 */
public final class AdCacheStore {
    /**
     * Master configs, their expiries and the app-level te, ma and blk values share this file.
     * Multi-ad answers live in a separate file keyed by spot id.
     */
    private static final String MASTER_CONFIG_PREF = "master_config_pref";
    private static final String MULTI_AD_PREF = "multiad_pref";

    /**
     * Set by remember. Every preference access reads it, including those in methods that take no
     * Context.
     */
    private static Context appContext;
    /**
     * A key here means a fetch for that package is in flight. Its list holds every caller waiting
     * for the answer, the first caller included.
     */
    private static final Map<String, List<AdLoadCallback>> queuedRequests = new HashMap<>();
    /**
     * Packages whose config was saved since the process started. It is held only in memory, so it
     * is empty again after a restart.
     */
    private static final List<String> sessionPackages = new ArrayList<>();
    /**
     * One retry timer per package. It is created on a failed fetch, and a successful save stops it
     * and removes it.
     */
    private static final Map<String, FiboTimer> fiboTimers = new HashMap<>();
    /**
     * Registration position of each spot, assigned in order by setGlobalId.
     */
    private static final Map<String, Integer> spotIndexes = new HashMap<>();
    /**
     * Next domain position per spot, rewritten by selectDomain.
     */
    private static final Map<String, Integer> throttleIndexes = new HashMap<>();
    /**
     * The ad type each spot was last fetched with, which isAdPresent matches on.
     */
    private static final Map<String, AdInterfaceCallback> spotTypes = new HashMap<>();

    private AdCacheStore() {
    }

    /** The callback of a local ad lookup: the arguments of the controller's processAdResponse. */
    public interface AdCacheCallback {
        void onAdFetched(JSONObject adData, JSONObject mediationData, JSONObject creativeData,
                         JSONObject locData, String pgmAd, Map<String, String> pgmHeaders,
                         ArrayList<String> campaignIds, ArrayList<String> adIds) throws JSONException;
    }

    /**
     * Fetches the master config of packageName and stores it; callers asking while a fetch is on are
     * queued and answered with it. A failed fetch starts the package's Fibonacci retry timer.
     */
    public static void requestMasterConfig(AdLoadCallback callback, Context context, final String packageName) {
        // The check and the insert share one lock, so two concurrent callers cannot both start a
        // fetch for the same package.
        synchronized (AdCacheStore.class) {
            remember(context);
            List<AdLoadCallback> queue = queuedRequests.get(packageName);
            // A fetch is already in flight, so this caller will be answered when it completes.
            if (queue != null) {
                queue.add(callback);
                return;
            }
            queue = new ArrayList<>();
            queue.add(callback);
            queuedRequests.put(packageName, queue);
        }
        // Read once, so both callbacks write with the same context even if a later call replaces
        // appContext.
        final Context store = appContext;
        // The package name is URI-encoded so that characters such as & or spaces cannot break the
        // query string.
        String url = PlayerConfig.adServerUrl + "/config?pkg=" + Uri.encode(packageName);
        new AdAnalytics(store).sendEvent(0, url, null, null, 0, new AdLoadCallback() {
            @Override
            public void onSuccess(String json, Map<String, String> headers) {
                try {
                    // Saving before answering the queue means queued callers can read the new
                    // config through the getters as soon as they are called back.
                    saveMasterConfig(store, packageName, new JSONObject(json));
                    // takeQueue removes the package's entry, so a request arriving after this
                    // point starts a fresh fetch.
                    for (AdLoadCallback queued : takeQueue(packageName)) {
                        queued.onSuccess(json, headers);
                    }
                } catch (JSONException e) {
                    // An answer that is not a JSON object is treated as a failed fetch. It starts
                    // the retry timer and passes the exception text to every waiting caller.
                    onError(0, e.toString());
                }
            }

            @Override
            public void onError(int code, Object error) {
                synchronized (AdCacheStore.class) {
                    // Reuses an existing timer for the package rather than creating a second one.
                    FiboTimer timer = fiboTimers.get(packageName);
                    if (timer == null) {
                        timer = new FiboTimer();
                        fiboTimers.put(packageName, timer);
                    }
                    // When it ends, the next ad request fetches the config again.
                    timer.start(packageName, () -> { });
                }
                // Waiting callers are answered outside the lock with the code and error as
                // received.
                for (AdLoadCallback queued : takeQueue(packageName)) {
                    queued.onError(code, error);
                }
            }
        }, false, true);
    }

    private static synchronized void saveMasterConfig(Context context, String packageName, JSONObject config) {
        // Every stored time is absolute milliseconds since the epoch, computed from one value of
        // now so the expiry and the block end share a base.
        long now = System.currentTimeMillis();
        // Example: expiry 3600 gives now plus 3,600,000 ms, and blk 30 gives now plus 1,800,000
        // ms. A missing field yields 0, which stores a time equal to now, so the config counts as
        // already expired and the app as unblocked. te is keyed by the fetched package, while ma
        // and blk are keyed by the host app's own package name, which is where isMultiAdEnabled
        // and isPackageBlocked look.
        context.getSharedPreferences(MASTER_CONFIG_PREF, Context.MODE_PRIVATE).edit()
                .putString("master_config_" + packageName, config.toString())
                .putLong("master_config_expiry_" + packageName, now + config.optLong("expiry") * 1000)
                .putString("config_level_te_" + packageName, config.optString("te"))
                .putString("config_level_ma_" + context.getPackageName(), config.optString("ma"))
                .putLong("config_level_blk_" + context.getPackageName(), now + config.optLong("blk") * 60_000)
                .apply();
        sessionPackages.add(packageName);
        // A successful save ends any retry cycle for the package.
        FiboTimer timer = fiboTimers.remove(packageName);
        if (timer != null) {
            timer.stop();
        }
    }

    private static synchronized List<AdLoadCallback> takeQueue(String packageName) {
        List<AdLoadCallback> queue = queuedRequests.remove(packageName);
        // An empty list when no one is waiting lets callers loop without a null check.
        return queue != null ? queue : new ArrayList<>();
    }

    /** When the stored master config of packageName expires (ms); 0 when none was fetched. */
    public static synchronized Long getMasterConfigExpiry(Context context, String packageName) {
        remember(context);
        return masterConfigPrefs().getLong("master_config_expiry_" + packageName, 0L);
    }

    /** Whether the master config of packageName was fetched since the app started. */
    public static synchronized boolean isAppSessionRunning(String packageName) {
        return sessionPackages.contains(packageName);
    }

    /**
     * True only while the package has a timer that reports itself running. After a successful save
     * removes the timer, this is false.
     */
    public static synchronized boolean isTimerRunning(String packageName) {
        FiboTimer timer = fiboTimers.get(packageName);
        return timer != null && timer.isRunning();
    }

    /** Whether a master config fetch of packageName is on, with requests waiting for it. */
    public static synchronized boolean isRequestQueued(String packageName) {
        return queuedRequests.containsKey(packageName);
    }

    /** True while the block window ("blk" minutes from the fetch) of the app's master config lasts. */
    public static synchronized boolean isPackageBlocked(Context context) {
        remember(context);
        // The stored value is the block's end time. It is 0 when no config was ever fetched, so
        // the app is then never blocked.
        return System.currentTimeMillis() < masterConfigPrefs().getLong("config_level_blk_" + context.getPackageName(), 0L);
    }

    /** Whether the app's master config turns multi-ad on ("ma" is "1"). */
    public static synchronized boolean isMultiAdEnabled(Context context) {
        remember(context);
        // Only the exact string "1" enables multi-ad. A missing value reads as empty and so leaves
        // it off.
        return "1".equals(masterConfigPrefs().getString("config_level_ma_" + context.getPackageName(), ""));
    }

    /** The spot's entry of the package's master config ({"config": {...}}), or "{}". */
    public static synchronized String getStoredConfig(Context context, String adSpotId, String packageName) {
        remember(context);
        JSONObject spot = spotConfig(adSpotId, packageName);
        // The stored config is parsed on every call, so a missing or corrupt config also yields
        // "{}".
        return spot != null ? spot.toString() : "{}";
    }

    /** The spot's "vce" config value as a number (the in-stream playback offset), or null. */
    public static synchronized Integer getCachedValue(Context context, String adSpotId, String packageName) {
        remember(context);
        JSONObject spot = spotConfig(adSpotId, packageName);
        JSONObject config = spot != null ? spot.optJSONObject("config") : null;
        // A spot without vce, or without a config object, gives null rather than 0.
        if (config == null || !config.has("vce")) {
            return null;
        }
        try {
            // optString turns a JSON number into its text, so 15 and " 15 " both give 15. "15.5"
            // or any other non-integer fails to parse and gives null.
            return Integer.parseInt(config.optString("vce").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The spot's domains ("domains" in its config): servers, "NO_FILL" or "BACKUP_AD". */
    public static synchronized List<String> getDomainList(Context context, String adSpotId, String packageName) {
        remember(context);
        List<String> domains = new ArrayList<>();
        JSONObject spot = spotConfig(adSpotId, packageName);
        // A missing level (spot, config or domains) yields an empty list, never null.
        JSONArray list = spot != null && spot.optJSONObject("config") != null
                ? spot.optJSONObject("config").optJSONArray("domains") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            // optString turns entries that are not strings into their text.
            domains.add(list.optString(i));
        }
        return domains;
    }

    /** Registers the spot as served by multi-ad answers, at the next position. */
    public static synchronized void setGlobalId(String adSpotId) {
        // Registering a spot again keeps its first position and does not reset its throttle index.
        // Positions run 0, 1, 2 in order of first registration.
        if (!spotIndexes.containsKey(adSpotId)) {
            spotIndexes.put(adSpotId, spotIndexes.size());
            throttleIndexes.put(adSpotId, 0);
        }
    }

    /** The spot's position among the registered spots, -1 when it is not registered. */
    public static synchronized Integer getIndex(String adSpotId) {
        Integer index = spotIndexes.get(adSpotId);
        return index != null ? index : -1;
    }

    /** The position of the spot's next domain; null when the spot is not registered. */
    public static synchronized Integer getThrottleIndex(String adSpotId) {
        return throttleIndexes.get(adSpotId);
    }

    /** The domain at index (round robin), moving the spot on to the next one; null with no domains. */
    public static synchronized String selectDomain(String adSpotId, List<String> domains, int index) {
        if (domains == null || domains.isEmpty()) {
            return null;
        }
        // Example: with three domains, index 2 returns the third domain and stores 0, so the next
        // call starts over. Index 5 also returns the third domain (5 % 3 = 2) and stores 0. index
        // must not be negative, because Java's % keeps the sign.
        throttleIndexes.put(adSpotId, (index + 1) % domains.size());
        return domains.get(index % domains.size());
    }

    /** Keeps the result of a multi-ad answer for the spot, replacing the earlier one. */
    public static synchronized void storeConfig(String adSpotId, String result) {
        // Relies on appContext having been set by an earlier call that took a Context.
        SharedPreferences.Editor editor = appContext.getSharedPreferences(MULTI_AD_PREF, Context.MODE_PRIVATE).edit();
        try {
            // Parsing and then re-serialising checks that the result is a JSON object. Anything
            // else deletes the spot's stored answer instead of keeping the old one.
            editor.putString(adSpotId, new JSONObject(result).toString());
        } catch (JSONException e) {
            editor.remove(adSpotId);
        }
        editor.apply();
    }

    /** Whether a spot of this ad type has a production ad left in the multi-ad store. */
    public static synchronized boolean isAdPresent(AdInterfaceCallback adType) {
        // Only spots that have gone through fetch are known here, and the ad type is compared by
        // reference.
        for (Map.Entry<String, AdInterfaceCallback> spot : spotTypes.entrySet()) {
            // Backup ads do not count towards presence.
            if (spot.getValue() == adType && nextAd(spot.getKey(), "pod") != null) {
                return true;
            }
        }
        return false;
    }

    /** The spot's next production ad, or null, without serving it. */
    public static synchronized JSONObject getCachedAd(Context context, String adSpotId, String packageName) {
        remember(context);
        // Looks only at production ads and leaves the store untouched, so the same ad comes back
        // until updateCachedAds removes it.
        Object[] next = nextAd(adSpotId, "pod");
        return next != null ? (JSONObject) next[2] : null;
    }

    /** Hands the spot's next production ad to callback (all null when none is left). */
    public static void fetchProductionAd(Context context, AdInterfaceCallback adType, String adSpotId, String adId,
                                         long startTime, HashMap<String, String> params, String localStore,
                                         boolean isPlaying, AdCacheCallback callback, AdRequestModel request,
                                         String packageName, int instreamOffset, boolean isRefresh) throws JSONException {
        fetch("pod", context, adType, adSpotId, callback);
    }

    /** Hands the spot's next backup ad to callback (all null when none is left). */
    public static void fetchBackupAd(Context context, AdInterfaceCallback adType, String adSpotId, String adId,
                                     long startTime, HashMap<String, String> params, String localStore,
                                     boolean isPlaying, AdCacheCallback callback, AdRequestModel request,
                                     String packageName, int instreamOffset, boolean isRefresh) throws JSONException {
        fetch("fbk", context, adType, adSpotId, callback);
    }

    private static void fetch(String node, Context context, AdInterfaceCallback adType, String adSpotId,
                              AdCacheCallback callback) throws JSONException {
        Object[] next;
        // Only the registration and the lookup hold the lock. The callback runs outside it, so it
        // may call back into this class.
        synchronized (AdCacheStore.class) {
            remember(context);
            // Records the spot's ad type for isAdPresent, overwriting any earlier one.
            spotTypes.put(adSpotId, adType);
            next = nextAd(adSpotId, node);
        }
        if (next == null) {
            // Having no ad left, or no stored answer, is reported with every argument null rather
            // than as an error.
            callback.onAdFetched(null, null, null, null, null, null, null, null);
            return;
        }
        // next is {campaignId, adId, ad} as built by nextAd.
        JSONObject ad = (JSONObject) next[2];
        // The creative data carries only the campaign id and ad id, under the labels of the
        // campaign-id and ad-id request parameters.
        JSONObject creative = new JSONObject()
                .put(PlayerConfig.AdRequestParam.Jio_AD_CAMPAIGN_ID.getLabel(), next[0])
                .put(PlayerConfig.AdRequestParam.JIO_AD_ID.getLabel(), next[1]);
        // Single-entry lists in the shape updateCachedAds takes, so the caller can pass them back
        // to retire this ad.
        ArrayList<String> campaignIds = new ArrayList<>();
        campaignIds.add((String) next[0]);
        ArrayList<String> adIds = new ArrayList<>();
        adIds.add((String) next[1]);
        // The ad itself is passed as the ad data and its loc object (or null) as the location
        // data. The mediation and programmatic arguments stay null.
        callback.onAdFetched(ad, null, creative, ad.optJSONObject("loc"), null, null, campaignIds, adIds);
    }

    /** Marks the ads served (adIds[i] of campaignIds[i]): they leave the spot's multi-ad store. */
    public static synchronized void updateCachedAds(String adSpotId, ArrayList<String> campaignIds, ArrayList<String> adIds) {
        JSONObject result = readResult(adSpotId);
        // Nothing changes when there is no stored answer or when either list is null.
        if (result == null || campaignIds == null || adIds == null) {
            return;
        }
        // Pairs the two lists by position and stops at the shorter one. For example, campaigns
        // [c1, c2] with ads [a1] remove only a1 of c1.
        for (int i = 0; i < campaignIds.size() && i < adIds.size(); i++) {
            // The ad is removed under both production and backup, so an id present in both is
            // retired everywhere. Unknown ids are ignored.
            for (String node : new String[]{"pod", "fbk"}) {
                JSONObject cmps = result.optJSONObject(node) != null ? result.optJSONObject(node).optJSONObject("cmps") : null;
                JSONObject campaign = cmps != null ? cmps.optJSONObject(campaignIds.get(i)) : null;
                if (campaign != null && campaign.optJSONObject("ads") != null) {
                    campaign.optJSONObject("ads").remove(adIds.get(i));
                }
            }
        }
        // Writes through storeConfig. A campaign whose ads are all removed stays as an object with
        // empty ads, which nextAd passes over.
        storeConfig(adSpotId, result.toString());
    }

    /** {campaignId, adId, ad} of the first ad under node whose campaign is under its caps, or null. */
    private static Object[] nextAd(String adSpotId, String node) {
        JSONObject result = readResult(adSpotId);
        JSONObject cmps = result != null && result.optJSONObject(node) != null
                ? result.optJSONObject(node).optJSONObject("cmps") : null;
        if (cmps == null) {
            return null;
        }
        // Reads the latest caps from preferences on every lookup, so events saved since the last
        // lookup are counted.
        FcapStore fcapStore = new FcapStore(appContext);
        // Campaigns, and then their ads, are tried in the JSONObject's key order. The first ad
        // object of the first uncapped campaign wins.
        for (Iterator<String> campaignIds = cmps.keys(); campaignIds.hasNext(); ) {
            String campaignId = campaignIds.next();
            JSONObject ads = cmps.optJSONObject(campaignId) != null ? cmps.optJSONObject(campaignId).optJSONObject("ads") : null;
            // A campaign that has reached any cap is skipped as a whole, letting a later campaign
            // serve.
            if (ads == null || fcapStore.getLimitReached(campaignId) != null) {
                continue;
            }
            for (Iterator<String> adIds = ads.keys(); adIds.hasNext(); ) {
                String adId = adIds.next();
                JSONObject ad = ads.optJSONObject(adId);
                // Entries that are not objects are passed over.
                if (ad != null) {
                    return new Object[]{campaignId, adId, ad};
                }
            }
        }
        return null;
    }

    private static JSONObject readResult(String adSpotId) {
        try {
            // A missing entry gives null, and so does a stored value that does not parse.
            String result = appContext.getSharedPreferences(MULTI_AD_PREF, Context.MODE_PRIVATE).getString(adSpotId, null);
            return result != null ? new JSONObject(result) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject spotConfig(String adSpotId, String packageName) {
        try {
            // A missing config parses as an empty object, so the lookup yields null.
            JSONObject config = new JSONObject(masterConfigPrefs().getString("master_config_" + packageName, "{}"));
            JSONObject spots = config.optJSONObject("adspots");
            return spots != null ? spots.optJSONObject(adSpotId) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences masterConfigPrefs() {
        return appContext.getSharedPreferences(MASTER_CONFIG_PREF, Context.MODE_PRIVATE);
    }

    private static void remember(Context context) {
        // Keeps the application context when there is one, so the static field does not hold on to
        // an Activity.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
