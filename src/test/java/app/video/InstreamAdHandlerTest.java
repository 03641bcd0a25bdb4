/*
 * Drives an in-stream pod through InstreamAdHandler under Robolectric. pod builds a VAST document
 * of three ads listed out of sequence order, parses it through VastAdController and starts the
 * handler. The tests then step playback by calling the playing renderer's onPlay and turning the
 * main looper. current picks whichever renderer the handler names as playing, so mediaEnds always
 * ends the ad on screen. The proxied AdController answers every call with false, zero or null, and
 * events records only onAdMediaEnd from the ad view's listener.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.view.VastAdController;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import app.adcallback.AdController;
import app.ads.core.resources.response.model.VastModel;
import app.network.request.LoopbackServer;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** An in-stream pod: its ads play in sequence order on the two renderers, fire their quartiles, and the pod timer ends the pod. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstreamAdHandlerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AdInterfaceHost adSpot = new AdInterfaceHost(app, "spot", AdInterfaceCallback.INSTREAM_VIDEO);
  private final List<String> events = new ArrayList<>();
  /**
   * A do-nothing AdController made with java.lang.reflect.Proxy, so the handler and
   * VastAdController can call it freely.
   */
  private final AdController adController = (AdController) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {AdController.class}, (proxy, method, args) -> {
        Class<?> type = method.getReturnType();
        // Each call returns the zero value of a boolean, int or long return type and null for any
        // other type; a null for another primitive type would make the proxy throw when it unboxes
        // the result.
        return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
      });

  {
    // The pod's media files open on this device.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, -1));
    // Registered in the instance initializer, so every test's ad view writes its media-end reports
    // into events; no other callback is recorded.
    adSpot.setAdListener(new AdListener() {
      @Override public void onAdMediaEnd(AdInterfaceHost host) { events.add("mediaEnd"); }
    });
  }

  /** Trackers go to this base URL. */
  private String trackers = "http://t";

  private String ad(int sequence) {
    return "<Ad id=\"a" + sequence + "\" sequence=\"" + sequence + "\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
        + "<Impression>" + trackers + "/impression?ad=[AD_ID]</Impression><Creatives><Creative><Linear>"
        + "<Duration>00:00:05</Duration><TrackingEvents>"
        + "<Tracking event=\"firstQuartile\">" + trackers + "/firstQuartile?ad=[AD_ID]</Tracking>"
        + "<Tracking event=\"midpoint\">" + trackers + "/midpoint?ad=[AD_ID]</Tracking>"
        + "<Tracking event=\"thirdQuartile\">" + trackers + "/thirdQuartile?ad=[AD_ID]</Tracking>"
        + "</TrackingEvents><MediaFiles>"
        + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">http://m/" + sequence
        + ".mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
  }

  /** A pod of three ads listed out of order, parsed and shown in the ad view for podSeconds. */
  private InstreamAdHandler pod(int podSeconds) {
    // Given the proxy controller, so nothing outside the handler reacts to the pod's calls.
    VastAdController vast = new VastAdController(adController);
    // The ads go in as 3, 1, 2, so playback in order 1, 2, 3 shows the handler sorts by the
    // sequence attribute and not by document order.
    vast.startAd("<VAST version=\"3.0\">" + ad(3) + ad(1) + ad(2) + "</VAST>",
        result -> ((VastModel) result).getMediaFiles(app, adSpot, false), adSpot, app);
    Bundle params = new Bundle();
    // The handler reads adSpotId from the bundle; "spot" matches the ad view's own spot id.
    params.putString("adSpotId", "spot");
    InstreamAdHandler handler = new InstreamAdHandler(app, params, vast, adController, "id");
    handler.start();
    // podSeconds sets the pod timer; the tests that pass 0 end the pod only by ending its ads.
    handler.loadAd(podSeconds, AdInterfaceCallback.INSTREAM_VIDEO, adSpot);
    return handler;
  }

  /**
   * The handler names the playing renderer FIRST or SECOND; SECOND maps to the odd renderer and
   * anything else to the even one, so with FIRST the first ad plays on the even renderer.
   */
  private static InstreamAdHandler.RendererUtility current(InstreamAdHandler handler) {
    return "SECOND".equals(handler.getCurrentRendererUtility())
        ? handler.getOddAdRenderer() : handler.getEvenAdRenderer();
  }

  /** The playing ad's media ends (the player's end-of-media callback). */
  private static void mediaEnds(InstreamAdHandler handler) {
    // onPlay is what the renderer's end-of-media callback calls. Idling the main looper lets the
    // handler's main-thread work after that end run before the next assertion.
    current(handler).onPlay();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void podPlaysItsAdsInSequenceOrderThenReportsMediaEndOnce() {
    InstreamAdHandler handler = pod(0);
    assertEquals(3, handler.getAdPodCount());
    List<String> played = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      // Each round checks the ad on screen, records its media URL, checks the standby renderer and
      // then ends the media.
      assertTrue(current(handler).isMediaPlaying());
      played.add(current(handler).getCurrentAdIdOrNull());
      // The other renderer already holds the next ad.
      if (i < 2) assertEquals("http://m/" + (i + 2) + ".mp4",
          ("FIRST".equals(handler.getCurrentRendererUtility()) ? handler.getOddAdRenderer()
              : handler.getEvenAdRenderer()).getCurrentAdIdOrNull());
      mediaEnds(handler);
    }
    // The order is 1, 2, 3 even though the XML lists 3, 1, 2.
    assertEquals(List.of("http://m/1.mp4", "http://m/2.mp4", "http://m/3.mp4"), played);
    // One mediaEnd for the whole pod, not one per ad.
    assertEquals(List.of("mediaEnd"), events);
    assertTrue(handler.isFinished());
  }

  /** The playing ad's quartile trackers fire as its playback passes 25, 50 and 75 %, once each, with its own ad id. */
  @Test
  public void quartileTrackersFireOnceAsPlaybackPassesThem() throws Exception {
    try (LoopbackServer server = new LoopbackServer()) {
      // Set before pod(0), because ad() writes the tracker base into each ad's XML when the XML is
      // built.
      trackers = server.getUrl();
      InstreamAdHandler.RendererUtility renderer = current(pod(0));
      // The impression fires on start and carries the id of the first ad in sequence order.
      assertEquals("/impression ad=a1", hit(server));
      // On 10 000 ms of media, 25 % is 2 500 ms. At 2 499 ms nothing fires, and at exactly 2 500
      // ms firstQuartile fires, so the threshold is inclusive.
      renderer.onTimeUpdate(10_000, 2_499);
      renderer.onTimeUpdate(10_000, 2_500);
      assertEquals("/firstQuartile ad=a1", hit(server));
      renderer.onTimeUpdate(10_000, 2_600);
      // Jumping from 2 600 ms to 7 500 ms passes both 50 % and 75 % in one update, so midpoint and
      // thirdQuartile both fire; their order is not fixed, hence the set comparison.
      renderer.onTimeUpdate(10_000, 7_500);
      assertEquals(Set.of("/midpoint ad=a1", "/thirdQuartile ad=a1"), Set.of(hit(server), hit(server)));
      renderer.onTimeUpdate(10_000, 9_000);
      // 9 000 ms crosses no quartile that has not fired already; a 500 ms poll that finds no
      // request shows that no tracker fires twice.
      assertNull(server.getHits().poll(500, TimeUnit.MILLISECONDS));
    }
  }

  /**
   * Formats the next request as path, space, raw query, for example "/firstQuartile ad=a1".
   */
  private static String hit(LoopbackServer server) {
    LoopbackServer.Hit hit = server.next();
    return hit.getPath() + " " + hit.getRawQuery();
  }

  @Test
  public void podTimerEndsThePodAfterItsDurationAcrossAds() {
    // A 10 s pod timer over ads of 5 s each, as the XML Duration and the media info provider both
    // give.
    InstreamAdHandler handler = pod(10);
    // At 4 s the first ad is ended early, so ad 2 starts about 4 s into the pod.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    mediaEnds(handler);
    assertEquals("http://m/2.mp4", current(handler).getCurrentAdIdOrNull());
    // At 9 s the pod is still running, so the timer counts pod time across ads and does not
    // restart for each ad.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertFalse(handler.isFinished());

    // At 11 s the 10 s timer has run out while ad 2 plays. The pod finishes, playback stops, and
    // media end is still reported only once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(handler.isFinished());
    assertFalse(current(handler).isMediaPlaying());
    assertEquals(List.of("mediaEnd"), events);
  }
}
