/*
 * Exercises an ad request end to end under Robolectric. Each test starts AdServerStandIn with an
 * ads folder and points PlayerConfig at it. It then has an AdInterfaceHost cache an interstitial
 * and pumps the main looper until the AdListener records prepared or failed. adsWith copies the
 * stub ads into a temporary folder, so tests can add spot folders or a config.json without
 * touching the stubs. Assertions check the listener events, the error type, the host state and how
 * many ad requests the server logged.
 */
package ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import ads.player.PlayerConfig;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import server.AdServerStandIn;

/** Job 9: the ad request, from the host's cache call to the app listener, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdRequestJobTest {
  /**
   * The folder is new for each test, so every adsWith copy is isolated and deleted afterwards.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final AdServerStandIn server = new AdServerStandIn();
  /**
   * Cleared at the start of each request, so every assertion sees only that request's callbacks.
   */
  private final List<String> events = new ArrayList<>();
  private final List<AdError> errors = new ArrayList<>();
  private Activity activity;

  @Before
  public void setUp() {
    // Robolectric's MediaPlayer shadow prepares a source only if media info is given. This gives
    // every source 10_000 ms of duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private void startServer(File ads) throws Exception {
    // Port 0 lets the system pick a free port, so the URL is read back from baseUrl().
    server.start(0, ads);
    PlayerConfig.setServerUrl(server.baseUrl());
  }

  /** The stand-in's ads, plus spot folders written by the test. */
  private File adsWith(String config) throws Exception {
    File ads = folder.newFolder("ads");
    // Files.walk visits a directory before its contents, so each folder exists before its files
    // are copied in.
    try (Stream<Path> files = Files.walk(new File("stubs/server/ads").toPath())) {
      for (Path from : (Iterable<Path>) files::iterator) {
        Path to = ads.toPath().resolve(new File("stubs/server/ads").toPath().relativize(from).toString());
        if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // A non-null config overwrites the copied config.json.
    if (config != null) Files.writeString(new File(ads, "config.json").toPath(), config);
    return ads;
  }

  private AdInterfaceHost request(String spot) throws Exception {
    return request(new AdInterfaceHost(activity, spot, AdInterfaceCallback.INTERSTITIAL));
  }

  private AdInterfaceHost request(AdInterfaceHost host) throws Exception {
    events.clear();
    errors.clear();
    host.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void onAdFailed(AdInterfaceHost adHost, AdError error) { events.add("failed"); errors.add(error); }
    });
    host.cacheAd();
    // The loop runs up to 1000 rounds of a 10 ms real sleep plus 10 ms of looper time, about 10 s
    // in all. It stops at the first listener event. Background work needs real time, while
    // main-thread callbacks need the looper advanced.
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return host;
  }

  private long adRequests(String spot) {
    // The trailing & keeps a spot id from also counting requests for a longer id that starts with
    // it.
    return server.hits().stream().filter(h -> h.startsWith("GET /ad?adspot=" + spot + "&")).count();
  }

  @Test
  public void interstitialVideoIsPreparedWithItsMediaCached() throws Exception {
    startServer(new File("stubs/server/ads"));
    AdInterfaceHost host = request("qdfj0s51");
    assertEquals(List.of("prepared"), events);
    assertEquals(AdInterfaceHost.AdState.PREPARED, host.getAdState());
    // Exactly one ad request is made, so preparing the ad does not repeat it.
    assertEquals(1, adRequests("qdfj0s51"));
    // The media is cached on the downloader's own thread, while the player prepared from its URL: wait for it.
    for (int i = 0; i < 500 && !mediaCached(); i++) Thread.sleep(10);
    // The hit log is the failure message, so a failing run shows what the server did receive.
    assertTrue(server.hits().toString(), server.hits().stream().anyMatch(h -> h.startsWith("GET /media/ad.mp4")));
    assertTrue(mediaCached());
  }

  private boolean mediaCached() throws Exception {
    long size = new File("stubs/server/ads/media/ad.mp4").length();
    try (Stream<Path> files = Files.walk(activity.getFilesDir().toPath())) {
      // A file counts only if its name ends in __ad.mp4 and its byte length matches exactly, so a
      // partly written file does not.
      return files.anyMatch(f -> f.toString().endsWith("__ad.mp4") && f.toFile().length() == size);
    }
  }

  @Test
  public void spotWithoutAnAdFailsWithNoFill() throws Exception {
    startServer(new File("stubs/server/ads"));
    AdInterfaceHost host = request("nofill01");
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_NOFILL, errors.get(0).getErrorType());
    assertEquals(AdInterfaceHost.AdState.FAILED, host.getAdState());
  }

  @Test
  public void unreachableServerFailsWithNetworkError() throws Exception {
    startServer(new File("stubs/server/ads"));
    // Stopping right after start leaves PlayerConfig pointing at an address with nothing
    // listening.
    server.stop();
    AdInterfaceHost host = new AdInterfaceHost(activity, "qdfj0s51", AdInterfaceCallback.INTERSTITIAL);
    // With its package name set, the spot asks for the ad without the master config (whose failure would
    // start the config retry timer for the tests that follow).
    host.setPackageName(activity.getPackageName());
    request(host);
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_NETWORK_ERROR, errors.get(0).getErrorType());
  }

  @Test
  public void sequencingHeaderBlocksTheNextRequest() throws Exception {
    File ads = adsWith(null);
    File spot = new File(ads, "seq00001");
    Files.createDirectories(spot.toPath());
    Files.copy(new File(ads, "qdfj0s51/ad.xml").toPath(), new File(spot, "ad.xml").toPath());
    // Only this spot's answer carries the adseq header, so any later refusal comes from it.
    Files.writeString(new File(spot, "headers.properties").toPath(), "adseq={\"sh\":0,\"sl\":5,\"sk\":0}\n");
    startServer(ads);
    request("seq00001");
    assertEquals(List.of("prepared"), events);

    // The second request fails on the device, and the server log still shows a single request for
    // the spot.
    request("seq00001");
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_REQUEST_BLOCKED, errors.get(0).getErrorType());
    assertEquals(1, adRequests("seq00001"));
  }

  private void startMultiAdServer() throws Exception {
    // config.json lists multi001 in its adspots map. The answer is a pod with one campaign c1
    // holding ads a1 and a2, both the same VAST with config fmt "1".
    File ads = adsWith("{\"vr\":\"1\",\"expiry\":\"86400\",\"adspots\":{\"multi001\":{\"config\":{\"ma\":\"1\",\"vr\":\"1\"}}}}");
    String vast = Files.readString(new File(ads, "qdfj0s51/ad.xml").toPath());
    JSONObject ad = new JSONObject().put("ad", vast).put("config", new JSONObject().put("fmt", "1"));
    JSONObject answer = new JSONObject().put("success", "true").put("result", new JSONObject().put("pod",
        new JSONObject().put("cmps", new JSONObject().put("c1", new JSONObject().put("ads",
            new JSONObject().put("a1", ad).put("a2", ad))))));
    File spot = new File(ads, "multi001");
    Files.createDirectories(spot.toPath());
    Files.writeString(new File(spot, "ad.json").toPath(), answer.toString());
    startServer(ads);
  }

  @Test
  public void multiAdAnswerIsStoredAndServesTheNextRequest() throws Exception {
    startMultiAdServer();
    request("multi001");
    assertEquals(List.of("prepared"), events);

    // The second request is prepared from the stored answer, and the count of one shows the server
    // was not asked again.
    request("multi001");
    assertEquals(List.of("prepared"), events);
    assertEquals(1, adRequests("multi001"));
  }

  /** The store skips a campaign at its cap; with nothing else stored (no backup either) the request ends in no fill. */
  @Test
  public void campaignAtItsFrequencyCapIsNotServed() throws Exception {
    // The cap is saved before any request, and c1 matches the pod's campaign key, so the first
    // request already meets it.
    new ads.targeting.web.FcapStore(activity).saveFcap("multi001", "c1", "{\"i\":{\"l\":1}}", "i");
    startMultiAdServer();
    request("multi001");
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_NOFILL, errors.get(0).getErrorType());
  }
}
