/*
 * Drives in-stream ad flows end to end. A local HTTP ad server serves files from stubs/server/ads,
 * the player config points at it, and every MediaPlayer source reports 10 seconds of media. What
 * the page sends to JavaScript is read from JsBundle.printed(), which the helpers scan for an
 * event name plus its adspot. Tracker requests are counted from server.hits(). Downloads and
 * trackers run on real threads while UI work waits on Robolectric's paused main looper, so the
 * waits alternate Thread.sleep with idling the looper.
 */
package com.galsavik.jiogamestore.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import ads.player.PlayerConfig;
import com.facebook.react.JsBundle;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdListener;
import com.galsavik.jioads.interstitial.JioVastInterstitialActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import server.AdServerStandIn;

/**
 * A game page's in-stream requests through JioAdView (and its cache requests before an activity is attached),
 * and a publisher's in-stream pod in the SDK's ad view, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InStreamAdsTest {
  private final AdServerStandIn server = new AdServerStandIn();
  private Activity activity;
  private JioAdView page;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the server choose a free port, so baseUrl() is read only after start.
    server.start(0, new File("stubs/server/ads"));
    PlayerConfig.setServerUrl(server.baseUrl());
    // Every source lasts 10,000 ms with no preparation delay. A 20-second idle while paused
    // therefore proves the pause, and an 11-second idle after resuming passes the end.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
    // The React context is given the activity on the next line; the detached test below builds one
    // without it.
    ReactApplicationContext react = new ReactApplicationContext(activity.getApplication());
    react.setCurrentActivity(activity);
    page = new JioAdView(new ThemedReactContext(react, activity));
    activity.setContentView(page);
    // The printed list is cleared so that assertions, including the empty checks, see only this
    // test's lines.
    JsBundle.printed().clear();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static boolean emitted(String event, String spot) {
    // The list is locked while it is streamed, so the scan does not run while another thread
    // holding the same lock writes to it.
    synchronized (JsBundle.printed()) {
      // Matches the printed call form: onAdPrepared for instrm01 must appear as "onAdPrepared",
      // {"adspot": "instrm01", so the spot has to be the first key of the payload.
      return JsBundle.printed().stream().anyMatch(l -> l.contains("\"" + event + "\", {\"adspot\": \"" + spot + "\""));
    }
  }

  /** Lets the ad's downloads (real time) and the main thread run until the event reaches the page. */
  private static void await(String event, String spot) throws InterruptedException {
    // Up to 1000 rounds of a 10 ms sleep plus 10 ms of looper time, which is about 10 seconds of
    // real time. The assertion then fails with every printed line in its message.
    for (int i = 0; i < 1000 && !emitted(event, spot); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    assertTrue(event + " " + JsBundle.printed(), emitted(event, spot));
  }

  private static void idle(int seconds) {
    // idle(0) runs only the tasks that are due now, without moving the clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private long hits(String path) {
    // The second space-separated token of a request line is the path with its query. The match is
    // exact, so "/track/start" does not count "/track/start?ad=instream-ad-1".
    return server.hits().stream().filter(h -> h.split(" ")[1].equals(path)).count();
  }

  /** Waits (real time: trackers go out on other threads) for each VAST event of the ad, then asserts each hit once. */
  private void assertTrackedOnce(String query) throws InterruptedException {
    List<String> paths = new ArrayList<>();
    // The six VAST tracker paths for one ad, each with the same query appended.
    for (String event : List.of("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")) {
      paths.add("/track/" + event + query);
    }
    // Waits up to 5 seconds until every path has at least one hit.
    for (int i = 0; i < 500 && paths.stream().anyMatch(p -> hits(p) == 0); i++) Thread.sleep(10);
    // The extra 200 ms lets a late duplicate hit arrive, so that it is counted before exactly one
    // hit is asserted.
    Thread.sleep(200);
    for (String path : paths) assertEquals(path + " " + server.hits(), 1, hits(path));
  }

  @SuppressWarnings("unchecked")
  private AdInterfaceHost host(String spot) throws Exception {
    // Reads JioAdView's private map of hosts by spot through reflection to inspect the host's
    // orientation.
    Field field = JioAdView.class.getDeclaredField("inStreamAds");
    field.setAccessible(true);
    return ((Map<String, AdInterfaceHost>) field.get(page)).get(spot);
  }

  /** Cache, show (full screen), pause, a rotation, resume, media end, close: each event carries the spot. */
  @Test
  public void videoInStreamAdPlaysPausesFollowsTheRotationAndCloses() throws Exception {
    // The ad is cached and must report prepared before it is shown.
    page.cacheInStreamAds("instrm01", "com.example.game");
    await("onAdPrepared", "instrm01");
    page.showInStreamVideoAds("instrm01", "com.example.game");
    // Running the posted work starts the player activity. Robolectric only records the intent, so
    // the activity is built from that intent on the next lines.
    idle(0);
    Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
    Activity player = Robolectric.buildActivity(JioVastInterstitialActivity.class, intent).setup().get();
    await("onAdRender", "instrm01");

    // false pauses playback. Twenty seconds past the 10-second media without a media end shows the
    // pause held.
    page.playPauseInStream("instrm01", false);
    idle(20);
    assertFalse(emitted("onAdMediaEnd", "instrm01"));

    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // The rotation is dispatched through the decor view, and the host must follow it with
    // HORIZONTAL.
    activity.getWindow().getDecorView().dispatchConfigurationChanged(landscape);
    assertEquals(PlayerConfig.Orientation.HORIZONTAL, host("instrm01").getOrientationType());

    // true resumes playback, and 11 seconds is more than the 10-second media.
    page.playPauseInStream("instrm01", true);
    idle(11);
    assertTrue(emitted("onAdMediaEnd", "instrm01"));
    // Pressing back on the player closes the ad, which must report that the video completed.
    player.onBackPressed();
    assertTrue(JsBundle.printed().toString(), JsBundle.printed().stream().anyMatch(l -> l.contains(
        "[\"onAdClosed\", {\"adspot\": \"instrm01\", \"isVideoCompleted\": true")));
  }

  /** Play/pause for a spot the page never cached, while another in-stream spot is cached, does nothing. */
  @Test
  public void playPauseForASpotNotCachedDoesNothing() {
    // Caching instrm01 is not awaited, so nothing it prints has arrived yet when the empty check
    // runs.
    page.cacheInStreamAds("instrm01", "com.example.game");
    page.playPauseInStream("audio001", false);
    // An empty list shows that pausing an uncached spot printed nothing.
    assertTrue(JsBundle.printed().isEmpty());
  }

  /** A page's first interstitial and rewarded cache requests while the React context has no activity do nothing. */
  @Test
  public void cacheRequestsBeforeAnActivityIsAttachedDoNothing() {
    // This context never gets setCurrentActivity, so it has no activity even though the themed
    // context wraps one.
    JioAdView detached = new JioAdView(new ThemedReactContext(new ReactApplicationContext(activity.getApplication()), activity));
    detached.cacheAd("qdfj0s51", "com.example.game");
    detached.cacheAdRewardedVideo("rwd00001", "com.example.game");
    // One second of looper time lets any posted work run before the empty check.
    idle(1);
    assertTrue(JsBundle.printed().isEmpty());
  }

  /** An audio ad on the page's in-stream spot plays through the audio AdRequest, pauses, resumes, ends and closes. */
  @Test
  public void audioInStreamAdPlaysPausesAndClosesAtItsEnd() throws Exception {
    page.cacheInStreamAds("audio001", "com.example.game");
    await("onAdPrepared", "audio001");
    page.showInStreamVideoAds("audio001", "com.example.game");
    await("onAdRender", "audio001");
    // The audio media must have been fetched from the ad server.
    assertTrue(server.hits().stream().anyMatch(h -> h.startsWith("GET /media/ad.mp3")));

    page.playPauseInStream("audio001", false);
    idle(20);
    assertFalse(emitted("onAdMediaEnd", "audio001"));
    // The ad was paused right after render, before the 2.5-second first quartile of its 10
    // seconds, so no quartile tracker fired.
    assertEquals(0, hits("/track/firstQuartile"));

    page.playPauseInStream("audio001", true);
    idle(11);
    assertTrue(emitted("onAdMediaEnd", "audio001"));
    assertTrue(emitted("onAdClosed", "audio001"));
    // This ad's trackers carry no query, so the bare paths are counted.
    assertTrackedOnce("");
  }

  /**
   * A publisher's INSTREAM_VIDEO spot on its screen, a pod of two ads: prepared once the first ad's media is, shown in
   * the ad view, paused and resumed; each ad fires its own trackers once, and the pod's end is the media end.
   */
  @Test
  public void videoPodPlaysInThePublishersAdViewFiringEachAdsTrackers() throws Exception {
    // Records callbacks in order, so a missing, repeated or reordered event fails the list
    // comparison.
    List<String> heard = new ArrayList<>();
    // The SDK's ad view is built directly, with no JioAdView or React involved.
    AdInterfaceHost spot = new AdInterfaceHost(activity, "instrm01", AdInterfaceHost.AdInterfaceCallback.INSTREAM_VIDEO);
    activity.setContentView(spot);
    spot.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost host) { heard.add("prepared"); }
      @Override public void onAdRendered(AdInterfaceHost host) { heard.add("rendered"); }
      @Override public void onAdMediaEnd(AdInterfaceHost host) { heard.add("mediaEnd"); }
    });
    spot.cacheAd();
    // Waits until the first callback, prepared, arrives.
    for (int i = 0; i < 1000 && heard.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    spot.showAd();
    idle(1);
    assertEquals(List.of("prepared", "rendered"), heard);
    // While the ad shows, the first child of the ad view is the in-stream handler.
    assertTrue(spot.getChildAt(0) instanceof app.video.InstreamAdHandler);

    spot.pauseAd();
    // Paused for 20 seconds, which is longer than the whole pod, so no media end may arrive.
    idle(20);
    assertEquals(List.of("prepared", "rendered"), heard);
    spot.resumeAd();
    // Twenty-five seconds covers both 10-second ads, and the media end arrives once, for the whole
    // pod.
    idle(25);
    assertEquals(List.of("prepared", "rendered", "mediaEnd"), heard);
    // Each ad's trackers are told apart by their ad query, and each must fire exactly once.
    assertTrackedOnce("?ad=instream-ad-1");
    assertTrackedOnce("?ad=instream-ad-2");
  }
}
