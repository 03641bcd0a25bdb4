/*
 * Covers the two full-screen interstitial activities. showVideo prepares a video interstitial the
 * way the ad view controller does, with onVideoPrepared starting the activity. It then rewrites
 * close_delay and rewardAmount on the recorded intent, builds the activity and gives the
 * registry's player its media, so skip timing and close reports can be driven by looper time and
 * mediaEnds. AdSessionRegistry and the player create listener are static, so tearDown resets both,
 * and the tests also call it between the cases inside one method.
 */
package com.galsavik.jioads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import ad.view.AdSessionRegistry;
import ad.view.AdViewController;
import app.video.VideoPlayerView;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The full-screen interstitials: video skip/close delay and close report, HTML back press during the countdown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterstitialActivitiesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();
  private final AdInterfaceHost adSpot = new AdInterfaceHost(app, "spot", AdInterfaceCallback.INTERSTITIAL);
  /**
   * Shadows of every MediaPlayer created after showVideo sets its create listener; the last one
   * belongs to the current video.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();

  {
    adSpot.setAdListener(new AdListener() {
      @Override public void onAdMediaEnd(AdInterfaceHost host) { events.add("mediaEnd"); }
      @Override public void onAdClosed(AdInterfaceHost host, boolean completed, boolean rewarded) {
        // Records closed followed by the completed and rewarded flags, so each case can tell which
        // close report it got.
        events.add("closed " + completed + " " + rewarded);
      }
    });
  }

  @After
  public void tearDown() {
    AdSessionRegistry.Companion.reset();
    ShadowMediaPlayer.setCreateListener(null);
  }

  /** A video interstitial as the ad view controller prepares it: its intent with closeDelay, the activity up. */
  private ActivityController<JioVastInterstitialActivity> showVideo(int closeDelay, boolean rewarded) {
    AdViewController controller = new AdViewController(adSpot, app, AdInterfaceCallback.INTERSTITIAL);
    // Built with one media URL and a value of 30. Its onVideoPrepared(-1, -1) starts the video
    // activity, which Robolectric records on the application instead of launching.
    InterstitialAdView view = new InterstitialAdView(app, "spot", InterstitialAdView.InterstitialType.VIDEO,
        controller, null, null, Collections.singletonList(new Object[] {"https://cdn/ad.mp4"}), 30L, "ccb");
    view.setAdSpot(adSpot);
    view.onVideoPrepared(-1, -1);
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(JioVastInterstitialActivity.class.getName(), intent.getComponent().getClassName());
    intent.putExtra("close_delay", closeDelay);
    // close_delay becomes the value under test; rewardAmount 30 is put for rewarded cases and
    // removed otherwise, so the activity sees a reward only when one is asked for.
    if (rewarded) intent.putExtra("rewardAmount", 30L); else intent.removeExtra("rewardAmount");
    // Set before the activity is built so its player gets caught; every source opens as 10 s of
    // media.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, -1));
    ActivityController<JioVastInterstitialActivity> activity =
        Robolectric.buildActivity(JioVastInterstitialActivity.class, intent).setup();
    // The prepared player plays the creative; its MediaPlayer comes with the media.
    ((VideoPlayerView) AdSessionRegistry.getInstance().getEventTracker()).setVideoURI("file:///sdcard/ad.mp4");
    return activity;
  }

  private TextView skip(Activity activity) {
    // Looks the skip control up by its id resource name in the app's package.
    return activity.findViewById(activity.getResources().getIdentifier("jio_vast_skip", "id", app.getPackageName()));
  }

  private void mediaEnds() {
    // Completes the newest player, the one the last showVideo set up, then idles so the activity
    // can react to the end.
    players.get(players.size() - 1).invokeCompletionListener();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void videoSkipFollowsTheCloseDelay() {
    // 0: skip at once.
    JioVastInterstitialActivity now = showVideo(0, false).get();
    // A close delay of 0 shows the skip control at once, and clicking it finishes the activity.
    assertEquals(View.VISIBLE, skip(now).getVisibility());
    skip(now).performClick();
    assertTrue(now.isFinishing());
    // Resets the registry and the create listener before the next case builds its own activity.
    tearDown();

    // 3: a countdown first; neither the control nor back closes the ad before it ends.
    JioVastInterstitialActivity later = showVideo(3, false).get();
    // With a delay of 3 the control starts disabled; at 1.5 s it reads Skip in 2s, and a back
    // press or a click at that point is ignored.
    assertFalse(skip(later).isEnabled());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals("Skip in 2s", skip(later).getText().toString());
    later.onBackPressed();
    skip(later).performClick();
    assertFalse(later.isFinishing());
    // At 3.5 s the countdown has ended, the control is enabled, and back now finishes the
    // activity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(skip(later).isEnabled());
    later.onBackPressed();
    assertTrue(later.isFinishing());
    tearDown();

    // Negative: no skip at all; the close control comes when the media ends.
    JioVastInterstitialActivity never = showVideo(-1, false).get();
    // A delay of -1 hides the skip control. Even after 60 s, back does nothing until the media
    // ends and the control appears as a close.
    assertEquals(View.GONE, skip(never).getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    never.onBackPressed();
    assertFalse(never.isFinishing());
    mediaEnds();
    assertEquals(View.VISIBLE, skip(never).getVisibility());
    skip(never).performClick();
    assertTrue(never.isFinishing());
  }

  @Test
  public void closeReportsCompletionAndRewardOnce() {
    // Skipped before the end: not completed, so no reward either.
    ActivityController<JioVastInterstitialActivity> skipped = showVideo(0, true);
    skip(skipped.get()).performClick();
    // The activity is taken through pause, stop and destroy before events is read; still only one
    // close report appears.
    skipped.pause().stop().destroy();
    assertEquals(Collections.singletonList("closed false false"), events);
    tearDown();
    events.clear();

    // Played to its end: media end, then one close report with the reward.
    ActivityController<JioVastInterstitialActivity> watched = showVideo(5, true);
    mediaEnds();
    skip(watched.get()).performClick();
    watched.get().onBackPressed();
    watched.pause().stop().destroy();
    assertEquals(List.of("mediaEnd", "closed true true"), events);
  }

  @Test
  public void htmlBackPressIsBlockedUntilTheCountdownEnds() {
    // The HTML activity reports through the listener set on the session registry, so adSpot is
    // registered there first.
    AdSessionRegistry.Companion.obtainInstance().setAdInterfaceListener(adSpot);
    Intent intent = new Intent(app, JioInterstitalAdActivity.class)
        .putExtra("adType", "html").putExtra("adData", "<html><body>ad</body></html>").putExtra("close_delay", 3);
    JioInterstitalAdActivity activity = Robolectric.buildActivity(JioInterstitalAdActivity.class, intent).setup().get();
    WebView web = findWebView((ViewGroup) activity.getWindow().getDecorView());
    // The page-finished callback is fired by hand with about:blank before any back press is tried.
    shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");

    // A back press at 0 s and another 2 s into the 3 s countdown neither finish the activity nor
    // report a close.
    activity.onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    assertTrue(events.isEmpty());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // At 4 s the countdown is over; back finishes the activity and reports one close, not
    // completed and not rewarded.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(Collections.singletonList("closed false false"), events);
  }

  /**
   * Depth-first search that returns the first WebView in the tree, or null when the tree has none.
   */
  private static WebView findWebView(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof WebView) return (WebView) child;
      if (child instanceof ViewGroup) {
        WebView found = findWebView((ViewGroup) child);
        if (found != null) return found;
      }
    }
    return null;
  }
}
