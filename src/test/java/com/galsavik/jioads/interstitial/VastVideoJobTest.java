/*
 * Drives VAST video interstitial and rewarded spots end to end under Robolectric, against an
 * AdServerStandIn that serves stubs/server/ads, with every media file reported as a 10 s clip.
 * Each test caches a spot through cache, which records listener callbacks into events and waits
 * for the first one. showAndPlay then hosts the activity the host started, plays the clip out with
 * turn and presses Back. awaitHits polls the server's recorded requests for tracker paths, so
 * beacons sent from network threads are checked without fixed sleeps. Two tests make the shadow
 * player fail or never prepare, to check the failure paths.
 */
package com.galsavik.jioads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import ads.player.PlayerConfig;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import server.AdServerStandIn;

/** A VAST video interstitial (and rewarded) ad cached, shown, played, closed, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VastVideoJobTest {
  /**
   * Started before each test and stopped after it; its hits() entries are a method and a path
   * joined by a space, which awaitHits splits.
   */
  private final AdServerStandIn server = new AdServerStandIn();
  /**
   * Listener callbacks in arrival order as short strings, shared by cache and every assertion;
   * JUnit builds a new instance per test, so it starts empty each time.
   */
  private final List<String> events = new ArrayList<>();
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    // Every media source reports a 10 000 ms duration and a preparation delay of 0, so it prepares
    // at once and showAndPlay's 10.5 s of looper time outlasts it.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Serves the stub ad files; its base URL is then handed to PlayerConfig so the SDK's requests
    // reach it.
    server.start(0, new File("stubs/server/ads"));
    PlayerConfig.setServerUrl(server.baseUrl());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Lets ms of main-looper time pass, a little real time with it for the network threads. */
  private void turn(long ms) throws InterruptedException {
    // Advances in 50 ms steps, rounding up: turn(10) is one step, and turn(10_500) is 210 steps,
    // about 10.5 s of looper time against some 420 ms of real sleep that lets the network threads
    // run between steps.
    for (long t = 0; t < ms; t += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(2);
    }
  }

  private AdInterfaceHost cache(String spot) throws Exception {
    AdInterfaceHost host = new AdInterfaceHost(activity, spot, AdInterfaceCallback.INTERSTITIAL);
    host.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void onAdRendered(AdInterfaceHost adHost) { events.add("rendered"); }
      @Override public void onAdMediaEnd(AdInterfaceHost adHost) { events.add("mediaEnd"); }
      @Override public void onAdClosed(AdInterfaceHost adHost, boolean completed, boolean rewarded) { events.add("closed " + completed + " " + rewarded); }
      @Override public void onAdFailed(AdInterfaceHost adHost, AdError error) { events.add("failed " + error.getErrorType()); }
    });
    host.cacheAd();
    // Returns on the first callback, prepared or failed, or after 1000 rounds, about 10 s of
    // looper time; a timeout is left to the caller's assertions on events.
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return host;
  }

  /** Shows the prepared ad, hosts its activity, plays the whole 10 s clip, then presses Back. */
  private Activity showAndPlay(AdInterfaceHost host) throws Exception {
    host.showAd();
    // Robolectric records the intent that showAd started instead of launching it, so the activity
    // is built from that intent by hand.
    Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
    Activity shown = Robolectric.buildActivity(JioVastInterstitialActivity.class, intent).setup().get();
    // 10.5 s covers the 10 s clip, so the media-end and completion callbacks fire before Back is
    // pressed.
    turn(10_500);
    shown.onBackPressed();
    return shown;
  }

  private void awaitHits(String... hits) throws InterruptedException {
    // A hit such as "GET /track/start" is reduced to "/track/start", and paths must match exactly,
    // query included; each round is one 50 ms step of turn.
    for (int i = 0; i < 1000 && !server.hits().stream().map(h -> h.split(" ")[1]).toList().containsAll(List.of(hits)); i++) turn(10);
    // The message lists every hit, so a failure shows which requests did arrive.
    assertTrue(server.hits().toString(), server.hits().stream().map(h -> h.split(" ")[1]).toList().containsAll(List.of(hits)));
  }

  @Test
  public void interstitialPlaysToItsEndFiringItsTrackersAndCloses() throws Exception {
    Activity shown = showAndPlay(cache("qdfj0s51"));
    // The two booleans of onAdClosed are completed and rewarded: the clip played through, but a
    // plain interstitial earns no reward.
    assertEquals(List.of("prepared", "rendered", "mediaEnd", "closed true false"), events);
    assertTrue(shown.isFinishing());
    awaitHits("/track/impression?spot=qdfj0s51&ad=standin-ad-1", "/track/start", "/track/firstQuartile",
        "/track/midpoint", "/track/thirdQuartile", "/track/complete");
  }

  @Test
  public void rewardedVideoWatchedToItsEndEarnsTheReward() throws Exception {
    showAndPlay(cache("rwd00001"));
    assertEquals(List.of("prepared", "rendered", "mediaEnd", "closed true true"), events);
  }

  /** The player fails while the ad is cached: the ad fails with the player's preparation error. */
  @Test
  public void playerErrorWhileCachingFailsTheAd() throws Exception {
    // The error is posted to the main looper rather than raised inside the create listener, so it
    // arrives after the player is set up, while caching; what 1 is
    // MediaPlayer.MEDIA_ERROR_UNKNOWN.
    ShadowMediaPlayer.setCreateListener((player, shadow) ->
        new Handler(Looper.getMainLooper()).post(() -> shadow.invokeErrorListener(1, 0)));
    cache("brk00001");
    assertEquals(List.of("failed " + AdError.AdErrorType.ERROR_PLAYER_PREPARATION_FAILED), events);
  }

  /** The player never prepares a broken media file: at the media timeout the VAST error beacon fires with code 402. */
  @Test
  public void mediaNotPreparedInTimeFiresTheErrorBeaconWithItsCode() throws Exception {
    // A preparation delay of -1 means the shadow player never prepares, so only the SDK's media
    // timeout ends the wait.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, -1));
    cache("brk00001");
    // The failure arrives during cache's wait; the extra 2.5 s checks that no second event follows
    // it.
    turn(2_500);
    assertEquals(List.of("failed " + AdError.AdErrorType.ERROR_TIMEOUT), events);
    // The beacon's query carries the VAST error code, 402 for this media timeout.
    awaitHits("/track/error?code=402");
  }
}
