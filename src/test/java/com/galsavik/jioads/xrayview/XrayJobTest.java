/*
 * Runs a PRISM spot end to end against an AdServerStandIn on a 320x480 dp portrait screen.
 * prismSpot attaches the host as the activity's content view, names the content and a 300x250
 * image size, and caches, which fetches the content's slot files. updatePrismData with a paused
 * time then picks the slot covering that time and requests the slot's ad. Tests wait with waitFor,
 * which turns the main looper and sleeps so network replies land, and check requests through hit,
 * a prefix match on the recorded GET lines. Listener callbacks land in events and errors, which
 * the assertions read after each step.
 */
package com.galsavik.jioads.xrayview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import ads.player.PlayerConfig;
import androidx.recyclerview.widget.RecyclerView;
import com.galsavik.jioads.adinterfaces.AdError;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost;
import com.galsavik.jioads.adinterfaces.AdInterfaceHost.AdInterfaceCallback;
import com.galsavik.jioads.adinterfaces.AdListener;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.AdServerStandIn;

/**
 * PRISM (xray) ads through the SDK's host (no app path creates a PRISM spot): the content's slot file, the ad for the
 * slot of the paused time, the item list over the video, its impressions and CTA clicks, against the ad server
 * stand-in (stubs/server/ads: prism/…/show42.json, spot xray001).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w320dp-h480dp-port")
public class XrayJobTest {
  private final AdServerStandIn server = new AdServerStandIn();
  private final List<String> events = new ArrayList<>();
  /**
   * Errors from onAdFailed, matching the "failed" entries in events.
   */
  private final List<AdError> errors = new ArrayList<>();
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    server.start(0, new File("stubs/server/ads"));
    PlayerConfig.setServerUrl(server.baseUrl());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Lets the main looper and the network run until done, for at most 5 s. */
  private void waitFor(BooleanSupplier done) throws Exception {
    // At most 500 rounds of 10 ms looper time plus a 10 ms sleep; it returns quietly on timeout,
    // so the assertion that follows reports the failure.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  private boolean hit(String prefix) {
    // A prefix match, so a query can be checked by its start alone and anything after it is
    // ignored.
    return server.hits().stream().anyMatch(h -> h.startsWith("GET " + prefix));
  }

  /** A PRISM spot over content show42 on the activity's screen, the slot file asked for. */
  private AdInterfaceHost prismSpot(String spot, String contentId) throws Exception {
    AdInterfaceHost host = new AdInterfaceHost(activity, spot, AdInterfaceCallback.PRISM);
    host.setAdListener(new AdListener() {
      @Override public void onAdPrepared(AdInterfaceHost adHost) { events.add("prepared"); }
      @Override public void onAdFailed(AdInterfaceHost adHost, AdError error) { events.add("failed"); errors.add(error); }
    });
    // As the content view, the host is laid out on the 320 dp screen, the width that the apron
    // assertion depends on.
    activity.setContentView(host);
    host.setContentID(contentId);
    // Sent in the ad request as wh=300x250.
    host.setCustomImageSize(300, 250);
    host.cacheAd();
    return host;
  }

  private String text(View item, String tag) {
    TextView view = item.findViewWithTag(tag);
    // A hidden view gives null, which is how a missing discount shows.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void pausedVideoShowsTheItemsOfItsSlotWhoseCtaOpensTheLinkAndFiresTheClickTracker() throws Exception {
    AdInterfaceHost host = prismSpot("xray001", "show42");
    // The test waits for the warmup file; the main slot file's hit is already recorded by then.
    waitFor(() -> hit("/prism/com.galsavik.jiogameslite/show42_warmup.json"));
    assertTrue(hit("/prism/com.galsavik.jiogameslite/show42.json"));

    // 75 000 ms falls in the kitchen slot, whose request also carries pausedTime and the slot
    // file's primaryContentId.
    host.updatePrismData(0, 75_000L, false, null);
    waitFor(() -> hit("/track/imp/kettle"));
    assertTrue(server.hits().toString(),
        hit("/ad?adspot=xray001&pkg=com.galsavik.jiogameslite&at=PRISM&ac=1&wh=300x250&slotId=kitchen&pausedTime=75000&primaryContentId=series7"));
    assertEquals(List.of("prepared"), events);
    RecyclerView list = (RecyclerView) host.getChildAt(0);
    // Both items of the kitchen ad are laid out.
    assertEquals(2, list.getChildCount());
    View kettle = list.getChildAt(0);
    assertEquals("Steel kettle", text(kettle, "NativeTitle"));
    assertEquals("Rs. 1,299", text(kettle, "Price"));
    assertEquals("Rs. 1,999 (35% Off)", text(kettle, "Discount"));
    assertEquals("Buy now", text(kettle, "NativeCTA"));
    // Both the item image and the xray icon were fetched and decoded into bitmaps.
    assertTrue(((ImageView) kettle.findViewWithTag("NativeIconLayout")).getDrawable() instanceof BitmapDrawable);
    ViewGroup icon = kettle.findViewWithTag("XrayIconLayout");
    assertTrue(((ImageView) icon.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    assertEquals("Rs. 499", text(list.getChildAt(1), "Price"));
    assertEquals(null, text(list.getChildAt(1), "Discount"));

    // Registers a browser for the kettle's link, so the CTA click resolves to an activity.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.browser";
    browser.activityInfo.name = "com.browser.Main";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "/shop/kettle")), browser);
    // The CTA click both opens the link and hits the click tracker; the test waits for the tracker
    // before it reads the started intent.
    kettle.findViewWithTag("NativeCTA").performClick();
    waitFor(() -> hit("/track/click/kettle"));
    assertTrue(hit("/track/click/kettle"));
    assertEquals(server.baseUrl() + "/shop/kettle", shadowOf(activity).getNextStartedActivity().getDataString());
    // The apron, 20 of its 300 pixels on the 320-pixel screen, was not seen.
    assertFalse(hit("/track/imp/apron"));
  }

  @Test
  public void theSlotCoveringThePausedTimeIsAskedForAndATimeOutsideAllSlotsIsANoFill() throws Exception {
    AdInterfaceHost host = prismSpot("xray001", "show42");
    waitFor(() -> hit("/prism/com.galsavik.jiogameslite/show42_warmup.json"));
    // 59 999 ms falls in the opening slot; the prefix ends at the & after slotId, so later
    // parameters are not checked.
    host.updatePrismData(0, 59_999L, false, null);
    String opening = "/ad?adspot=xray001&pkg=com.galsavik.jiogameslite&at=PRISM&ac=1&wh=300x250&slotId=opening&";
    waitFor(() -> !events.isEmpty());
    assertTrue(server.hits().toString(), hit(opening));
    assertEquals(List.of("prepared"), events);

    events.clear();
    // 120 001 ms is past every slot, which gives a no-fill without any ad request.
    host.updatePrismData(0, 120_001L, false, null);
    waitFor(() -> !events.isEmpty());
    assertEquals(List.of("failed"), events);
    assertEquals(AdError.AdErrorType.ERROR_NOFILL, errors.get(0).getErrorType());
    // Only the opening slot's request was ever made.
    assertEquals(1, server.hits().stream().filter(h -> h.startsWith("GET /ad?")).count());
  }

  @Test
  public void contentWithoutASlotFileIsNotLinked() throws Exception {
    // No cacheAd and no content view: the unknown content has no slot file, so updatePrismData
    // alone fails the spot.
    AdInterfaceHost host = new AdInterfaceHost(activity, "xray001", AdInterfaceCallback.PRISM);
    host.setAdListener(new AdListener() {
      @Override public void onAdFailed(AdInterfaceHost adHost, AdError error) { errors.add(error); }
    });
    host.setContentID("unknown");
    host.updatePrismData(0, 75_000L, false, null);
    waitFor(() -> !errors.isEmpty());
    assertEquals(AdError.AdErrorType.ERROR_ADSPOT_NOT_LINKED, errors.get(0).getErrorType());
    // The failure comes before any ad request is made.
    assertFalse(hit("/ad?"));
  }
}
