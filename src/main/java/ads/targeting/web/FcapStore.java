/*
 * Keeps one record per campaign with the times of its impression, click and view events and its
 * latest caps, and answers whether any cap has been reached. saveFcap is the only writer: each
 * call replaces the caps and adds one event time. getLimitReached only reads, and AdCacheStore's
 * ad lookup calls it to skip capped campaigns. Records are JSON objects in one preference file
 * keyed by campaign id, shaped {caps, i, c, v}. Each event entry holds its recent times in "t" and
 * a lifetime count in "n".
 */
package ads.targeting.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsavik.jioads.adinterfaces.AdError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frequency caps of the campaigns, kept in SharedPreferences. The ad server sends a campaign's caps
 * (header X-Jio-FCAP, or "fcr") as {"i":{"m":2,"h":10,"d":20,"l":100},"c":{...},"v":{...}}: for
 * impressions (i), clicks (c) and views (v), the most events per minute (m), hour (h), day (d)
 * and lifetime (l); a missing or 0 cap has no limit. Each counted event keeps its time, so a
 * window's count drops once its events are older than the window.
 */
public final class FcapStore {
    private static final String PREF_NAME = "fcap_pref";
    /**
     * The arrays are paired by position: EVENT_TYPES with EVENT_NAMES, and WINDOWS with
     * WINDOW_NAMES and WINDOW_MILLIS. Their order decides which limit is reported first.
     */
    private static final String[] EVENT_TYPES = {"i", "c", "v"};
    private static final String[] EVENT_NAMES = {"IMPRESSION", "CLICK", "VIEW"};
    private static final String[] WINDOWS = {"m", "h", "d", "l"};
    private static final String[] WINDOW_NAMES = {"MINUTE", "HOUR", "DAILY", "LIFETIME"};
    private static final long[] WINDOW_MILLIS = {60_000L, 3_600_000L, 86_400_000L, Long.MAX_VALUE};

    private final SharedPreferences prefs;

    public FcapStore(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts one event of type eventType ("i", "c" or "v") for the campaign and keeps fcap as its
     * caps. The ad spot does not split the count: a campaign's caps hold across spots.
     */
    public synchronized void saveFcap(String adSpotId, String campaignId, String fcap, String eventType) {
        try {
            JSONObject campaign = read(campaignId);
            // The caps sent with this event replace the stored ones rather than being merged with
            // them.
            campaign.put("caps", new JSONObject(fcap));
            JSONObject events = campaign.optJSONObject(eventType);
            if (events == null) {
                events = new JSONObject();
            }
            long now = System.currentTimeMillis();
            // Times older than a day count only towards the lifetime total, kept in "n".
            JSONArray recent = new JSONArray();
            JSONArray times = events.optJSONArray("t");
            for (int i = 0; times != null && i < times.length(); i++) {
                // Pruning to one day keeps the array small while still covering the minute, hour
                // and day windows. For example, times from 2 hours ago and 25 hours ago leave only
                // the 2-hour one, and then now is added.
                if (now - times.getLong(i) < WINDOW_MILLIS[2]) {
                    recent.put(times.getLong(i));
                }
            }
            recent.put(now);
            events.put("t", recent);
            // n counts every event ever saved, including pruned ones, so a first event gives 1.
            events.put("n", events.optLong("n") + 1);
            campaign.put(eventType, events);
            // apply updates the in-memory preferences at once, so an immediate getLimitReached
            // already sees this event.
            prefs.edit().putString(campaignId, campaign.toString()).apply();
        } catch (JSONException e) {
            // caps that are not JSON leave the campaign's record as it was
        }
    }

    /** The first cap the campaign has reached (impressions first, shortest window first), or null. */
    public synchronized AdError.AdErrorType getLimitReached(String campaignId) {
        JSONObject campaign = read(campaignId);
        JSONObject caps = campaign.optJSONObject("caps");
        // A campaign with no saved caps is never limited.
        if (caps == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (int type = 0; type < EVENT_TYPES.length; type++) {
            JSONObject typeCaps = caps.optJSONObject(EVENT_TYPES[type]);
            JSONObject events = campaign.optJSONObject(EVENT_TYPES[type]);
            // A type with no cap or no recorded event cannot be at a limit.
            if (typeCaps == null || events == null) {
                continue;
            }
            JSONArray times = events.optJSONArray("t");
            for (int window = 0; window < WINDOWS.length; window++) {
                long cap = typeCaps.optLong(WINDOWS[window]);
                long count = 0;
                // The lifetime window counts n instead of the times, because older times have been
                // pruned.
                if (window == WINDOWS.length - 1) {
                    count = events.optLong("n");
                } else {
                    for (int i = 0; times != null && i < times.length(); i++) {
                        if (now - times.optLong(i) < WINDOW_MILLIS[window]) {
                            count++;
                        }
                    }
                }
                // A cap that is 0 or absent is skipped. For example, i {m: 2} with two impressions
                // 30 seconds ago gives count 2 >= 2, which reports
                // ERROR_MINUTE_IMPRESSION_LIMIT_REACHED.
                if (cap > 0 && count >= cap) {
                    return AdError.AdErrorType.valueOf(
                            "ERROR_" + WINDOW_NAMES[window] + "_" + EVENT_NAMES[type] + "_LIMIT_REACHED");
                }
            }
        }
        return null;
    }

    private JSONObject read(String campaignId) {
        try {
            // A missing or unreadable record gives an empty object, so callers start from no
            // events and no caps.
            return new JSONObject(prefs.getString(campaignId, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
