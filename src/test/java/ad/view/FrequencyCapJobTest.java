/*
 * Checks frequency caps against AdServerStandIn. setUp builds a small ads folder from the stubs:
 * config, media and spot fcap0001. It adds two spots written here: fcr00001, whose headers carry
 * an fcr entry for campaign fcr-campaign, and capped01, whose answer is a failure with one error
 * code. request() caches an interstitial and waits for the listener. It then reads the host's
 * private adViewController field, so tests can add impressions and clicks directly. FcapStore
 * reports which limit each campaign has reached.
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.player.PlayerConfig;
import ads.targeting.web.FcapStore;
import server.AdServerStandIn;

/** Frequency caps: the answer's caps count the campaign's impressions and clicks; the server refuses a capped spot. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrequencyCapJobTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final AdServerStandIn server = new AdServerStandIn();
  private final List<String> events = new ArrayList<>();
  private final List<AdError> errors = new ArrayList<>();
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    UidFetchController.UidStore.setSubscriberId("subscriber");
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    File ads = folder.newFolder("ads");
    // Only these four stub files are copied, so any other stub spot is unknown to this server.
    for (String name : new String[]{"config.json", "media/ad.mp4", "fcap0001/ad.xml", "fcap0001/headers.properties"}) {
      File to = new File(ads, name);
      to.getParentFile().mkdirs();
      Files.copy(new File("stubs/server/ads", name).toPath(), to.toPath());
    }
    new File(ads, "fcr00001").mkdirs();
    Files.copy(new File(ads, "fcap0001/ad.xml").toPath(), new File(ads, "fcr00001/ad.xml").toPath());
    Files.writeString(new File(ads, "fcr00001/headers.properties").toPath(),
        "at=5\nfcr={\"campaignid\":\"fcr-campaign\",\"mod\":{\"fcr\":{\"i\":{\"l\":1}}}}\n");
    new File(ads, "capped01").mkdirs();
    // This answer has no ad, only success false and a single error code.
    Files.writeString(new File(ads, "capped01/ad.json").toPath(), "{\"success\":false,\"errors\":[{\"errorCode\":\"C31\"}]}");
    server.start(0, ads);
    PlayerConfig.setServerUrl(server.baseUrl());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private AdViewController request(String spot) throws Exception {
    AdInterfaceHost host = new AdInterfaceHost(activity, spot, AdInterfaceCallback.INTERSTITIAL);
    host.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void onAdFailed(AdInterfaceHost adHost, AdError error) { events.add("failed"); errors.add(error); }
    });
    host.cacheAd();
    // events is not cleared in this helper, so a caller must clear it between requests, or the
    // wait loop ends at once.
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    // ReflectionHelpers throws at runtime if the field name no longer exists.
    return ReflectionHelpers.getField(host, "adViewController");
  }

  /** Each shown ad and click counts against the caps its answer carried (X-Jio-FCAP, else fcr). */
  @Test
  public void impressionsAndClicksAreCountedPerCampaign() throws Exception {
    AdViewController controller = request("fcap0001");
    assertEquals(List.of("prepared"), events);
    FcapStore store = new FcapStore(activity);
    // The count goes to the controller's campaign id, and the check reads standin-campaign-3, so
    // the two must agree.
    controller.addFcapCount(controller.getCampaignId(), "c");
    assertEquals(AdError.AdErrorType.ERROR_DAILY_CLICK_LIMIT_REACHED, store.getLimitReached("standin-campaign-3"));
    // After one impression, getLimitReached reports the impression limit instead of the click
    // limit.
    controller.addFcapCount(controller.getCampaignId(), "i");
    assertEquals(AdError.AdErrorType.ERROR_DAILY_IMPRESSION_LIMIT_REACHED, store.getLimitReached("standin-campaign-3"));

    events.clear();
    controller = request("fcr00001");
    // One impression on the fcr00001 ad reaches the lifetime impression limit its fcr header set.
    controller.addFcapCount(controller.getCampaignId(), "i");
    assertEquals(AdError.AdErrorType.ERROR_LIFETIME_IMPRESSION_LIMIT_REACHED, store.getLimitReached("fcr-campaign"));
  }

  /** The server's daily impression limit code fails the request as no fill. */
  @Test
  public void cappedSpotIsRefused() throws Exception {
    request("capped01");
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_NOFILL, errors.get(0).getErrorType());
  }
}
