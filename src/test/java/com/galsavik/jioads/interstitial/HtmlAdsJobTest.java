/*
 * Runs the HTML ad path end to end against AdServerStandIn serving the files under
 * stubs/server/ads. setUp starts the server and points PlayerConfig at it, and cache builds an ad
 * view for a spot, waits until it is prepared and returns it. The interstitial test catches the
 * activity that showAd starts, builds it from that intent, and checks its page and close
 * countdown; the display test checks that the page renders inside the ad view at the chosen banner
 * size. tearDown stops the server and resets AdSessionRegistry so that no session carries into the
 * next test.
 */
package com.galsavik.jioads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.view.AdSessionRegistry;
import ads.player.AdUtils;
import ads.player.PlayerConfig;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;
import com.galsavik.jiogamestore.DeviceWebView;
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
import server.AdServerStandIn;

/** HTML ads from the ad server stand-in, cached (cacheAd) and shown (showAd) through the ad view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DeviceWebView.class)
public class HtmlAdsJobTest {
  private final AdServerStandIn server = new AdServerStandIn();
  private final List<String> events = new ArrayList<>();
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    server.start(0, new File("stubs/server/ads"));
    // Ad requests go to the server's base URL, so this must be set before any ad view is cached.
    PlayerConfig.setServerUrl(server.baseUrl());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    server.stop();
    // AdSessionRegistry is static state; resetting it keeps one test's session out of the next
    // test.
    AdSessionRegistry.Companion.reset();
  }

  /**
   * With no sizes the ad view stays unattached, as for the interstitial; with sizes it is laid out
   * in a parent the way a publisher's display ad would be.
   */
  private AdInterfaceHost cache(String spot, AdInterfaceCallback type, PlayerConfig.BannerSize... sizes) throws Exception {
    AdInterfaceHost host = new AdInterfaceHost(activity, spot, type);
    if (sizes.length > 0) {
      // A publisher's display ad: in a 360x300 dp parent, with the banner sizes it takes.
      FrameLayout parent = new FrameLayout(activity);
      activity.setContentView(parent, new ViewGroup.LayoutParams(AdUtils.dpToPx(360), AdUtils.dpToPx(300)));
      parent.addView(host);
      host.setDynamicSizes(List.of(sizes));
    }
    host.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void onAdRendered(AdInterfaceHost adHost) { events.add("rendered"); }
      @Override public void onAdClosed(AdInterfaceHost adHost, boolean completed, boolean rewarded) { events.add("closed"); }
    });
    host.cacheAd();
    // Waits up to 1000 rounds of 10 ms real sleep plus 10 ms of looper time for the first
    // callback, which must then be exactly prepared.
    for (int i = 0; i < 1000 && events.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    assertEquals(List.of("prepared"), events);
    return host;
  }

  @Test
  public void htmlInterstitialShowsItsPageAndClosesAfterTheCountdown() throws Exception {
    AdInterfaceHost host = cache("htmlint1", AdInterfaceCallback.INTERSTITIAL);
    host.showAd();
    // Robolectric records the intent from showAd instead of launching it, so the test builds the
    // activity from that intent itself.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(JioInterstitalAdActivity.class.getName(), intent.getComponent().getClassName());
    // The intent carries close_delay 3, which drives the 3 s countdown checked below.
    assertEquals(3, intent.getIntExtra("close_delay", 0));
    JioInterstitalAdActivity shown = Robolectric.buildActivity(JioInterstitalAdActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    WebView web = findWebView((ViewGroup) shown.getWindow().getDecorView());
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("https://shop.example/offer"));
    // rendered arrives once the activity is up and the looper has been idled.
    assertEquals(List.of("prepared", "rendered"), events);

    TextView close = shown.getWindow().getDecorView().findViewWithTag("NativeAdSkipElement");
    // Halfway through the 3 s countdown, the close control's label reads Close in 1s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals("Close in 1s", close.getText().toString());
    // At 3.5 s the countdown is over and the control is still visible; clicking it finishes the
    // activity and reports one close.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.VISIBLE, close.getVisibility());
    close.performClick();
    assertTrue(shown.isFinishing());
    assertEquals(List.of("prepared", "rendered", "closed"), events);
  }

  @Test
  public void htmlDisplayRendersItsPageInTheAdViewAtTheLargestBannerSizeThatFits() throws Exception {
    // Offers 300x250 and 300x600 in a 360x300 dp parent. 300x600 is taller than 300 dp, so 300x250
    // is the largest size that fits and is the one chosen.
    AdInterfaceHost host = cache("htmldsp1", AdInterfaceCallback.DYNAMIC_DISPLAY,
        PlayerConfig.BannerSize.SIZE_300x250, PlayerConfig.BannerSize.SIZE_300x600);
    host.showAd();
    shadowOf(Looper.getMainLooper()).idle();
    WebView web = findWebView(host);
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("https://shop.example/offer"));
    assertEquals(View.VISIBLE, web.getVisibility());
    // Laid out at its banner size (Robolectric's web view keeps no frame: its measured size is the one it was given).
    assertEquals(AdUtils.dpToPx(300), web.getMeasuredWidth());
    assertEquals(AdUtils.dpToPx(250), web.getMeasuredHeight());
    assertEquals(List.of("prepared", "rendered"), events);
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
