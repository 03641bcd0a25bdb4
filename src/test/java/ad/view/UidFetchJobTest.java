/*
 * Runs an interstitial ad request through AdInterfaceHost against a local AdServerStandIn and
 * checks the UID step that comes before it, mostly by the order of the server's recorded hits.
 * setUp clears the static UidFetchController.UidStore and builds an activity. request starts the
 * server, points PlayerConfig at it, caches the ad and pumps the main looper until the listener
 * records an event. hit turns the hit log into positions, so an assertion such as beacon > uid
 * means the beacon arrived after the UID call. The set-top box case needs no server: constructing
 * the host is enough.
 */
package ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;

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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import ads.player.AdUtils;
import ads.player.PlayerConfig;
import server.AdServerStandIn;

/** The ad request's UID step against the ad server stand-in's UID service and beacon. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UidFetchJobTest {
  /**
   * Each test gets a fresh directory that is deleted afterwards, so adsWithoutUid can delete a
   * file without touching the shared stubs tree.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final AdServerStandIn server = new AdServerStandIn();
  /**
   * The listener callbacks append here, and request's loop stops at the first entry, so a test
   * sees only what arrived before that point.
   */
  private final List<String> events = new ArrayList<>();
  private Activity activity;

  @Before
  public void setUp() {
    // UidStore is static, so values left by one test would otherwise be seen by the next.
    UidFetchController.UidStore.setSubscriberId(null);
    UidFetchController.UidStore.setAdvertisingId(null);
    UidFetchController.UidStore.setUidFetching(false);
    // Every data source the SDK hands to the shadow media player gets a 10000 ms duration and no
    // preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * The operator string is the MCC followed by the MNC, as TelephonyManager reports it; the test
   * without this call expects no UID fetch at all.
   */
  private void onOperatorNetwork() {
    TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setNetworkOperator("405857");
    shadowOf(telephony).setNetworkOperatorName("Jionet");
  }

  /** The stand-in's ads without its UID answer: the UID service answers with an empty body. */
  private File adsWithoutUid() throws Exception {
    File ads = folder.newFolder("ads");
    Path from = new File("stubs/server/ads").toPath();
    try (Stream<Path> files = Files.walk(from)) {
      // Files.walk visits a directory before its contents, starting with the root, so each
      // directory exists before files are copied into it; the root relativizes to an empty path
      // and resolves to ads itself, where createDirectories does nothing.
      for (Path file : (Iterable<Path>) files::iterator) {
        Path to = ads.toPath().resolve(from.relativize(file).toString());
        if (Files.isDirectory(file)) Files.createDirectories(to); else Files.copy(file, to);
      }
    }
    // Only uid.json is removed, so every other answer from the server matches the full fixture
    // set.
    Files.delete(new File(ads, "uid.json").toPath());
    return ads;
  }

  private void request(File ads) throws Exception {
    server.start(0, ads);
    PlayerConfig.setServerUrl(server.baseUrl());
    AdInterfaceHost host = new AdInterfaceHost(activity, "qdfj0s51", AdInterfaceCallback.INTERSTITIAL);
    host.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void onAdFailed(AdInterfaceHost adHost, AdError error) { events.add("failed " + error.getErrorType()); }
    });
    host.cacheAd();
    // At most 1000 rounds: each sleeps 10 ms so the SDK's background threads can progress, then
    // runs 10 ms of main-looper time for posted callbacks and timers. If no event ever arrives,
    // the loop simply ends and the caller's assertEquals fails.
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /**
   * Returns the index of the first hit with the prefix, or -1 if there is none; indexes follow
   * arrival order.
   */
  private int hit(String prefix) {
    List<String> hits = server.hits();
    for (int i = 0; i < hits.size(); i++) {
      if (hits.get(i).startsWith(prefix)) return i;
    }
    return -1;
  }

  @Test
  public void subscriberIdIsFetchedStoredAndBeaconedBeforeTheRequest() throws Exception {
    onOperatorNetwork();
    request(new File("stubs/server/ads"));
    assertEquals(List.of("prepared"), events);
    assertEquals("standin-subscriber-1", AdUtils.getStoredSubscriberId(activity));
    int uid = hit("GET /v2/users/me");
    // The trailing & means the uid value ends exactly at the fixture's subscriber id, not merely
    // starts with it.
    int beacon = hit("GET /beacon/anb.gif?bst=success&uid=standin-subscriber-1&");
    // the operator 405857: country code 405, network code 857
    assertTrue(server.hits().get(beacon), server.hits().get(beacon).matches(".*\\bcc=405\\b.*") && server.hits().get(beacon).matches(".*\\bnc=857\\b.*"));
    int ad = hit("GET /ad?adspot=qdfj0s51&");
    // A bst=hit beacon must also exist, and both the success beacon and the ad request must come
    // after the UID call.
    assertTrue(server.hits().toString(), hit("GET /beacon/anb.gif?bst=hit&") >= 0 && uid >= 0 && beacon > uid && ad > uid);
    assertTrue(server.hits().get(ad), server.hits().get(ad).contains("&uid=standin-subscriber-1&"));
  }

  @Test
  public void failedFetchIsReportedAndTheRequestGoesOn() throws Exception {
    onOperatorNetwork();
    request(adsWithoutUid());
    assertEquals(List.of("prepared"), events);
    // After a failed fetch the stored subscriber id is the empty string, not null.
    assertEquals("", AdUtils.getStoredSubscriberId(activity));
    assertTrue(server.hits().toString(), hit("GET /beacon/anb.gif?bst=fail&") > hit("GET /v2/users/me"));
    // the fetch's AdError goes to the error log
    assertTrue(server.hits().toString(), hit("GET /err/") > hit("GET /v2/users/me") && hit("GET /ad?adspot=qdfj0s51&") > 0);
  }

  /** Off the operator's network nothing is fetched: the request waits out the 2 s UID timer, then goes on. */
  @Test
  public void withoutTheOperatorsNetworkTheRequestGoesOnAfterTheTimer() throws Exception {
    // Unlike the other request tests, no operator is set here before the request.
    long start = System.currentTimeMillis();
    request(new File("stubs/server/ads"));
    assertEquals(List.of("prepared"), events);
    // -1 means the UID endpoint received no request at all.
    assertEquals(-1, hit("GET /v2/users/me"));
    assertTrue(System.currentTimeMillis() - start >= 2000);
  }

  /** The set-top box's subscriber id service, as a content provider. */
  public static class SubscriberIdProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Every query, whatever its URI or selection, returns the same single row with advid and subid
     * columns.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(new String[]{"advid", "subid"});
      cursor.addRow(new Object[]{"stb-advid", "stb-subscriber"});
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void setTopBoxTakesItsIdsFromTheContentProvider() {
    // A device without the touchscreen feature is what this test treats as a set-top box; the
    // provider is then registered under the authority the SDK queries.
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
    Robolectric.setupContentProvider(SubscriberIdProvider.class, "com.galsavik.stbadservice.SubscriberIdProvider");
    // There is no cacheAd call and no looper idling, so the ids must be read and stored during the
    // constructor itself.
    new AdInterfaceHost(activity, "qdfj0s51", AdInterfaceCallback.INTERSTITIAL);
    assertEquals("stb-subscriber", AdUtils.getStoredSubscriberId(activity));
    assertEquals("stb-advid", UidFetchController.UidStore.getAdvertisingId());
  }
}
