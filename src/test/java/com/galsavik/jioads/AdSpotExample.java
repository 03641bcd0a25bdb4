/*
 * Works as a runnable example, not an assertion. run starts the ad server and device through
 * AppStart, places one ad view of the requested type in a sized slot on a Robolectric activity,
 * and drives it by turning the main looper in real time. Each listener callback goes through
 * heard, which appends it to state and prints it, and each wait in turn polls state for the
 * callback that ends its phase. The order is fixed: cacheAd, then for PRISM the paused-content
 * update, then a wait for prepared or failed, then showAd, printViews, the optional tap, and a
 * wait for media end or close.
 */
package com.galsavik.jioads;

import static org.robolectric.Shadows.shadowOf;

import ads.player.AdUtils;
import ads.player.PlayerConfig;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;
import com.galsavik.jiogamestore.AppStart;
import com.galsavik.jiogamestore.DeviceWebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import server.AdServerStandIn;

/**
 * Plays a publisher app's part for the ad types the app never creates: on one activity's screen, one SDK ad view
 * of -Dtype and -Dspot in a slot of -Dsize dp (default 320x250), on the start's device and ad server. It caches
 * the ad, shows it once prepared, prints each listener callback, the texts the ad shows with their view tags and
 * each activity the SDK starts; -Dtap=TAG taps the view with that tag. PRISM is over content -Dcontent paused at
 * -Dpaused ms. Run alone:
 * {@code mvn -q test -Dtest=AdSpotExample -Dtype=TYPE -Dspot=SPOT [-Dsize=WxH] [-Dcontent=ID -Dpaused=MS] [-Dtap=TAG]}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DeviceWebView.class)
public class AdSpotExample {
  /**
   * Controllers of the activities the SDK starts, which AppStart.hostStartedActivities fills from
   * inside turn; main goes along with them.
   */
  private final List<ActivityController<?>> hosted = new ArrayList<>();
  private ActivityController<Activity> main;
  /**
   * Every callback heard so far, one per line. The waits search it with contains, so a callback
   * once heard counts for the rest of the run.
   */
  private String state = "";

  @Test
  public void run() throws Exception {
    AdServerStandIn adServer = AppStart.startAdServer();
    AppStart.setUpDevice();
    // valueOf throws NullPointerException when -Dtype is missing and IllegalArgumentException when
    // it names no constant.
    AdInterfaceCallback type = AdInterfaceCallback.valueOf(System.getProperty("type"));
    String size = System.getProperty("size", "320x250");
    // -Dsize is WxH in dp, so 320x250 gives a width of 320 and a height of 250; a value with no x
    // fails at index 1.
    int width = Integer.parseInt(size.split("x")[0]);
    int height = Integer.parseInt(size.split("x")[1]);
    main = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = main.get();
    FrameLayout slot = new FrameLayout(activity);
    // The slot gets the dp size converted to pixels, so the ad view's room matches -Dsize.
    activity.setContentView(slot, new ViewGroup.LayoutParams(AdUtils.dpToPx(width), AdUtils.dpToPx(height)));
    AdInterfaceHost adSpot = new AdInterfaceHost(activity, System.getProperty("spot"), type);
    slot.addView(adSpot);
    if (type == AdInterfaceCallback.DYNAMIC_DISPLAY) {
      // The banner size is the constant named SIZE_ plus -Dsize, for example SIZE_320x250; a size
      // with no such constant throws.
      adSpot.setDynamicSizes(List.of(PlayerConfig.BannerSize.valueOf("SIZE_" + size)));
    }
    adSpot.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost host) { heard("prepared"); }
      @Override public void onAdRendered(AdInterfaceHost host) { heard("rendered"); }
      @Override public void onAdFailed(AdInterfaceHost host, AdError error) {
        heard("failed " + error.getErrorType() + ": " + error.getMessage());
      }
      @Override public void onAdMediaEnd(AdInterfaceHost host) { heard("media end"); }
      @Override public void onAdClosed(AdInterfaceHost host, boolean completed, boolean rewarded) {
        heard("closed, completed " + completed + ", rewarded " + rewarded);
      }
      @Override public void onAdRefreshed(AdInterfaceHost host) { heard("refreshed"); }
      @Override public void onAdClicked(AdInterfaceHost host) { heard("clicked"); }
      // The listener's one-letter callbacks are printed under their own names.
      @Override public void f(AdInterfaceHost host) { heard("f"); }
      @Override public void h(AdInterfaceHost host) { heard("h"); }
      @Override public void j(AdInterfaceHost host) { heard("j"); }
      @Override public void l(AdInterfaceHost host) { heard("l"); }
      @Override public void o(AdInterfaceHost host) { heard("o"); }
    });
    if (type == AdInterfaceCallback.PRISM) {
      // For PRISM, the content id and the slot size as image size are set before caching.
      adSpot.setContentID(System.getProperty("content"));
      adSpot.setCustomImageSize(width, height);
    }
    adSpot.cacheAd();
    if (type == AdInterfaceCallback.PRISM) {
      // Two seconds of looper time with no exit condition, then the pause position from -Dpaused
      // (0 when unset) is passed to updatePrismData.
      turn(2000, () -> false); // the content plays, then the viewer pauses it
      adSpot.updatePrismData(0, Long.getLong("paused", 0), false, null);
    }
    // Waits up to 15 s. Checking for failed as well ends the wait early when no ad can be served.
    turn(15_000, () -> state.contains("prepared") || state.contains("failed"));
    if (!state.contains("prepared")) {
      System.out.println("example: " + (state.contains("failed") ? "not shown" : "not prepared within 15 s"));
    } else {
      adSpot.showAd();
      // Waits up to 3 s for rendered; the views are printed whether or not it arrives.
      turn(3000, () -> state.contains("rendered"));
      printViews(adSpot);
      String tap = System.getProperty("tap");
      if (tap != null) {
        // findViewWithTag searches the ad view and all its children; a tag that matches nothing is
        // printed and is not treated as an error.
        View view = adSpot.findViewWithTag(tap);
        System.out.println("example: tap " + tap + (view == null ? ": no such view" : ""));
        if (view != null) view.performClick();
      }
      boolean media = type == AdInterfaceCallback.INSTREAM_VIDEO || type == AdInterfaceCallback.INSTREAM_AUDIO;
      // In-stream video and audio get 25 s to reach media end and other types get 3 s; the extra
      // 1.5 s afterwards lets late callbacks and started activities show up.
      turn(media ? 25_000 : 3000, () -> state.contains("media end") || state.contains("closed"));
      turn(1500, () -> false);
    }
    adServer.stop();
  }

  private void heard(String callback) {
    state += callback + "\n";
    System.out.println("listener: " + callback);
  }

  /** Turns the main looper in real time, hosting each activity started, until done or ms have passed. */
  private void turn(long ms, BooleanSupplier done) throws Exception {
    // done is checked before each pass, so a condition that is already true returns at once. Each
    // pass runs 10 ms of looper time and sleeps 10 ms of real time, so work on other threads can
    // finish and the results it posts can run.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
      // Hosts any activity started during this pass, so screens the ad opens get built and
      // resumed.
      AppStart.hostStartedActivities(hosted, main);
    }
  }

  /** The texts shown, each with its view's tag (and the web page's size). */
  private static void printViews(View view) {
    // An invisible view's whole subtree is skipped.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      System.out.println("view " + view.getTag() + ": \"" + ((TextView) view).getText() + "\"");
    } else if (view instanceof WebView) {
      System.out.println("view " + view.getTag() + ": web page " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight() + " px");
    }
    // Depth first over the children; for a view that is not a ViewGroup the loop condition fails
    // at once.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      printViews(((ViewGroup) view).getChildAt(i));
    }
  }
}
