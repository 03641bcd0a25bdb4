/*
 * Covers mediation when the partner adapter classes are absent. One test caches an interstitial
 * for spot med00001 from AdServerStandIn and expects the usual prepared event. The other drives
 * MediationSelector and VastAdController directly with a partner description built here, and
 * records what their callbacks report. events holds Objects because the second test stores a null.
 */
package ad.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ads.player.PlayerConfig;
import app.adcallback.AdSpotController;
import d.e.a.mediation.MediationSelector;
import server.AdServerStandIn;

/** Mediation: the partners' adapters are not in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediationJobTest {
  private final AdServerStandIn server = new AdServerStandIn();
  private final List<Object> events = new ArrayList<>();

  @After
  public void stopServer() {
    server.stop();
  }

  /** The answer's med list names a partner; mediation is not on for the ad view, so its own VAST ad is served. */
  @Test
  public void answerNamingAPartnerFallsBackToItsOwnAd() throws Exception {
    // Media info is set inside the test because this class has no @Before.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    server.start(0, new File("stubs/server/ads"));
    PlayerConfig.setServerUrl(server.baseUrl());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AdInterfaceHost host = new AdInterfaceHost(activity, "med00001", AdInterfaceCallback.INTERSTITIAL);
    host.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void onAdFailed(AdInterfaceHost adHost, AdError error) { events.add("failed"); }
    });
    host.cacheAd();
    // The same wait as the other job tests: real sleeps plus looper time, for at most about 10 s.
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    assertEquals(List.of("prepared"), events);
  }

  /** The absent adapter's failure event reaches the listener; the pod's holder turns it into "no ad". */
  @Test
  public void absentPartnerAdapterReportsItsFailureEvent() throws Exception {
    // No server is started and no URL is set in this test.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AdInterfaceHost host = new AdInterfaceHost(activity, "med00001", AdInterfaceCallback.INSTREAM_VIDEO);
    JSONObject partner = new JSONObject().put("network_name", "standin-partner").put("type", "video").put("adtagcode", "tag");
    // The assertion follows at once, without pumping the looper, so the failure callback must
    // arrive during loadAd as code 100 plus its message.
    new MediationSelector(activity, Map.of("adview", host), partner).loadAd((code, message) -> events.add(code + " " + message));
    assertEquals(List.of("100 Mediation class not found"), events);

    events.clear();
    new VastAdController(new AdSpotController(host, null, activity))
        .initialize(new MediationSelector(activity, Map.of("adview", host), partner), events::add, host, activity);
    // Exactly one callback arrives, and it carries null.
    assertEquals(1, events.size());
    assertEquals(null, events.get(0));
  }
}
