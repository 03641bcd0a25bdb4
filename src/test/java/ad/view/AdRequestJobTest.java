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
import com.galsavik.jioads.adinterfaces.e_2;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
  private final AdServerStandIn server = new AdServerStandIn();
  private final List<String> events = new ArrayList<>();
  private final List<AdError> errors = new ArrayList<>();
  private Activity activity;

  @Before
  public void startServer() throws Exception {
    server.start(0, new File("stubs/server/ads"));
    PlayerConfig.adServerUrl = server.baseUrl();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private AdInterfaceHost request(String spot) throws Exception {
    AdInterfaceHost host = new AdInterfaceHost(activity, spot, AdInterfaceCallback.INTERSTITIAL);
    host.setAdListener(new e_2() {
      @Override public void k(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void e(AdInterfaceHost adHost, AdError error) { events.add("failed"); errors.add(error); }
    });
    host.X0();
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return host;
  }

  @Test
  public void interstitialVideoIsPreparedWithItsMediaCached() throws Exception {
    AdInterfaceHost host = request("qdfj0s51");
    assertEquals(List.of("prepared"), events);
    assertEquals(AdInterfaceHost.AdState.PREPARED, host.getAdState());
    assertTrue(server.hits().toString(), server.hits().stream().anyMatch(h -> h.startsWith("GET /ad?adspot=qdfj0s51")));
    assertTrue(server.hits().toString(), server.hits().stream().anyMatch(h -> h.startsWith("GET /media/ad.mp4")));
    long size = new File("stubs/server/ads/media/ad.mp4").length();
    try (Stream<Path> files = Files.walk(activity.getFilesDir().toPath())) {
      assertTrue(files.anyMatch(f -> f.toString().endsWith("__ad.mp4") && f.toFile().length() == size));
    }
  }

  @Test
  public void spotWithoutAnAdFailsWithNoFill() throws Exception {
    AdInterfaceHost host = request("nofill01");
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_NOFILL, errors.get(0).getErrorType());
    assertEquals(AdInterfaceHost.AdState.FAILED, host.getAdState());
  }

  @Test
  public void unreachableServerFailsWithNetworkError() throws Exception {
    server.stop();
    request("qdfj0s51");
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_NETWORK_ERROR, errors.get(0).getErrorType());
  }
}
