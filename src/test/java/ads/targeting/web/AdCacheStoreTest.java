/*
 * Tests AdCacheStore's static state: master-config fetching with queued callers, the retry timer
 * after a failed fetch, the stored per-spot config and values, the package block window, domain
 * rotation, and the pod and fallback multi-ad cache. fetchConfig serves an optional config.json
 * from a fresh folder and calls requestMasterConfig twice in a row, so the second call queues
 * behind the first; it then idles the main looper until both callbacks have answered.
 * instrumentedPackages makes Robolectric instrument ads.targeting.web itself, so the shadowed
 * clock advanced in the block check also governs that package's time reads.
 */
package ads.targeting.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import ads.player.FiboTimer;
import ads.player.PlayerConfig;
import app.network.request.AdLoadCallback;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import server.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "ads.targeting.web")
public class AdCacheStoreTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final AdServerStandIn server = new AdServerStandIn();
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void stopServer() {
    server.stop();
  }

  private List<String> fetchConfig(String json, String packageName) throws Exception {
    // nanoTime gives each call its own folder; with null json the folder has no config.json and
    // the fetch fails.
    File ads = folder.newFolder("ads" + System.nanoTime());
    if (json != null) Files.writeString(new File(ads, "config.json").toPath(), json);
    server.start(0, ads);
    PlayerConfig.adServerUrl = server.baseUrl();
    List<String> results = new ArrayList<>();
    AdLoadCallback callback = new AdLoadCallback() {
      @Override public void onSuccess(String body, Map<String, String> headers) { results.add("ok"); }
      @Override public void onError(int code, Object error) { results.add("error"); }
    };
    AdCacheStore.requestMasterConfig(callback, context, packageName);
    AdCacheStore.requestMasterConfig(callback, context, packageName);
    // Checked before any looper idling, while the first request is still pending.
    assertTrue(AdCacheStore.isRequestQueued(packageName));
    // At most 500 rounds of a 10 ms sleep plus a looper idle, stopping once both callers have
    // answered.
    for (int i = 0; i < 500 && results.size() < 2; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return results;
  }

  @Test
  public void masterConfigIsStoredWithItsExpiryAndSpotValues() throws Exception {
    // expiry "60" gives 60 000 ms, so the stored expiry must lie between the time before the fetch
    // plus 60 000 and now plus 60 000.
    String config = "{\"te\":\"7\",\"ma\":\"1\",\"blk\":\"2\",\"expiry\":\"60\",\"adspots\":{\"s1\":{\"config\":"
        + "{\"vr\":\"3\",\"vce\":\"12\",\"domains\":[\"a.example\",\"NO_FILL\"]}}}}";
    long before = ShadowSystem.currentTimeMillis();
    assertEquals(List.of("ok", "ok"), fetchConfig(config, "pkg"));

    assertFalse(AdCacheStore.isRequestQueued("pkg"));
    assertTrue(AdCacheStore.isAppSessionRunning("pkg"));
    long expiry = AdCacheStore.getMasterConfigExpiry(context, "pkg");
    assertTrue(expiry >= before + 60_000 && expiry <= ShadowSystem.currentTimeMillis() + 60_000);
    assertEquals("3", new JSONObject(AdCacheStore.getStoredConfig(context, "s1", "pkg")).getJSONObject("config").getString("vr"));
    // A spot missing from the config reads as "{}".
    assertEquals("{}", AdCacheStore.getStoredConfig(context, "s2", "pkg"));
    // The spot's vce string "12" comes back as the Integer 12.
    assertEquals(Integer.valueOf(12), AdCacheStore.getCachedValue(context, "s1", "pkg"));
    // te is stored raw, as a string, under config_level_te_ followed by the package name.
    assertEquals("7", context.getSharedPreferences("master_config_pref", 0).getString("config_level_te_pkg", ""));
    assertTrue(AdCacheStore.isMultiAdEnabled(context));

    assertTrue(AdCacheStore.isPackageBlocked(context));
    // The package is blocked right after the fetch and no longer blocked after 2 min 1 s, which
    // fits the two-minute window from blk "2".
    ShadowSystemClock.advanceBy(Duration.ofMinutes(2).plusSeconds(1));
    assertFalse(AdCacheStore.isPackageBlocked(context));

    List<String> domains = AdCacheStore.getDomainList(context, "s1", "pkg");
    assertNull(AdCacheStore.getThrottleIndex("s1"));
    // Before setGlobalId the spot has no throttle index and its index reads -1.
    assertEquals(-1, (int) AdCacheStore.getIndex("s1"));
    AdCacheStore.setGlobalId("s1");
    // Each selectDomain call moves to the next domain and wraps around: a.example, NO_FILL, then
    // a.example again; NO_FILL comes back as a plain entry.
    assertEquals("a.example", AdCacheStore.selectDomain("s1", domains, AdCacheStore.getThrottleIndex("s1")));
    assertEquals("NO_FILL", AdCacheStore.selectDomain("s1", domains, AdCacheStore.getThrottleIndex("s1")));
    assertEquals("a.example", AdCacheStore.selectDomain("s1", domains, AdCacheStore.getThrottleIndex("s1")));
  }

  @Test
  public void failedFetchStartsTheRetryTimerAndAnswersEveryQueuedCaller() throws Exception {
    assertEquals(List.of("error", "error"), fetchConfig(null, "failing.pkg"));
    // Two failing callers still leave the package with one running retry timer.
    assertTrue(AdCacheStore.isTimerRunning("failing.pkg"));
    FiboTimer retry = new FiboTimer();
    retry.start("failing.pkg", () -> { });
    retry.stop();
    assertFalse(retry.isRunning());
    // A failed fetch starts no session and stores no expiry, which reads back as 0.
    assertFalse(AdCacheStore.isAppSessionRunning("failing.pkg"));
    assertEquals(0L, (long) AdCacheStore.getMasterConfigExpiry(context, "failing.pkg"));
  }

  private List<String> fetchAll(String node) throws Exception {
    List<String> served = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      // A served ad calls updateCachedAds, which marks it as used so the next fetch moves on to a
      // different ad.
      AdCacheStore.AdCacheCallback callback = (ad, med, creative, loc, pgm, pgmHeaders, campaigns, ids) -> {
        served.add(ad == null ? null : ad.getString("ad") + "/" + creative.getString("X-Jio-CampaignId"));
        if (ad != null) AdCacheStore.updateCachedAds("s1", campaigns, ids);
      };
      if (node.equals("pod")) {
        AdCacheStore.fetchProductionAd(context, AdInterfaceCallback.INTERSTITIAL, "s1", null, -1, null, "", false, callback, null, "pkg", 0, false);
      } else {
        AdCacheStore.fetchBackupAd(context, AdInterfaceCallback.INTERSTITIAL, "s1", null, -1, null, "", false, callback, null, "pkg", 0, false);
      }
    }
    return served;
  }

  @Test
  public void multiAdAnswerIsServedInOrderOnceEachSkippingCappedCampaigns() throws Exception {
    AdCacheStore.getStoredConfig(context, "s1", "pkg");
    AdCacheStore.storeConfig("s1", "{\"vr\":\"1\","
        + "\"pod\":{\"cmps\":{\"c1\":{\"ads\":{\"a1\":{\"ad\":\"A1\"},\"a2\":{\"ad\":\"A2\"}}},\"c2\":{\"ads\":{\"b1\":{\"ad\":\"B1\"}}}}},"
        + "\"fbk\":{\"cmps\":{\"c3\":{\"ads\":{\"f1\":{\"ad\":\"F1\"}}}}}}");
    // Stores a frequency-cap record for campaign c2, whose only ad B1 never appears among the
    // served ads.
    new FcapStore(context).saveFcap("s1", "c2", "{\"i\":{\"l\":1}}", "i");

    assertEquals("A1", AdCacheStore.getCachedAd(context, "s1", "pkg").getString("ad"));
    // The pod serves c1's A1 and then A2, skips capped c2, and answers null once nothing is left.
    assertEquals(java.util.Arrays.asList("A1/c1", "A2/c1", null, null), fetchAll("pod"));
    assertFalse(AdCacheStore.isAdPresent(AdInterfaceCallback.INTERSTITIAL));
    assertNull(AdCacheStore.getCachedAd(context, "s1", "pkg"));
    // The fallback node serves F1 once and then null.
    assertEquals(java.util.Arrays.asList("F1/c3", null, null, null), fetchAll("fbk"));
  }
}
