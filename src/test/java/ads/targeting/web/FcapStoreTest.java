/*
 * Checks a per-campaign frequency cap store: each saveFcap call counts one event of a type ("i",
 * "c" or "v") against a JSON cap table, and getLimitReached reports which window's limit is met.
 * The caps map an event type to per-window limits: "m" minute, "h" hour, "d" day and "l" lifetime.
 * Robolectric's shadow clock is advanced between calls so that old events drop out of the shorter
 * windows while still counting toward the longer ones.
 */
package ads.targeting.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;
import com.galsavik.jioads.adinterfaces.AdError.AdErrorType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "ads.targeting.web")
public class FcapStoreTest {
  private static final long MINUTE = 60_000L;

  /**
   * Each call builds a new store over the same application, so the counts the tests rely on must
   * be kept in state that separate instances share.
   */
  private FcapStore store() {
    return new FcapStore(RuntimeEnvironment.getApplication());
  }

  private void count(String campaign, String caps, String type, int times) {
    for (int i = 0; i < times; i++) {
      store().saveFcap("spot", campaign, caps, type);
    }
  }

  private void pass(long millis) {
    // Moves one second past the window, so the earlier events fall strictly outside it;
    // pass(MINUTE) advances the clock by 61000 ms.
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis + 1000));
  }

  @Test
  public void eachWindowsCapIsReachedAndClearsWhenTheWindowPasses() {
    // Impression limits are 1 per minute, 3 per hour, 5 per day and 6 for the lifetime.
    String caps = "{\"i\":{\"m\":1,\"h\":3,\"d\":5,\"l\":6}}";
    count("c1", caps, "i", 1);
    assertEquals(AdErrorType.ERROR_MINUTE_IMPRESSION_LIMIT_REACHED, store().getLimitReached("c1"));

    pass(MINUTE);
    assertNull(store().getLimitReached("c1"));
    // Trace: one impression is already in the hour, two more make 3, and once the minute passes
    // only the hourly limit of 3 is still met.
    count("c1", caps, "i", 2);
    pass(MINUTE);
    assertEquals(AdErrorType.ERROR_HOUR_IMPRESSION_LIMIT_REACHED, store().getLimitReached("c1"));

    pass(60 * MINUTE);
    assertNull(store().getLimitReached("c1"));
    // The day already holds 3 impressions, and two more reach the daily limit of 5 after the hour
    // window clears.
    count("c1", caps, "i", 2);
    pass(60 * MINUTE);
    assertEquals(AdErrorType.ERROR_DAILY_IMPRESSION_LIMIT_REACHED, store().getLimitReached("c1"));

    pass(24 * 60 * MINUTE);
    assertNull(store().getLimitReached("c1"));
    // The five earlier impressions plus this one reach the lifetime limit of 6.
    count("c1", caps, "i", 1);
    pass(24 * 60 * MINUTE);
    assertEquals(AdErrorType.ERROR_LIFETIME_IMPRESSION_LIMIT_REACHED, store().getLimitReached("c1"));
  }

  @Test
  public void clicksAndViewsCountApartPerCampaign() {
    // Only clicks (2 a day) and views (1 for the lifetime) are capped, so the three impressions
    // below trip nothing.
    String caps = "{\"c\":{\"d\":2},\"v\":{\"l\":1}}";
    count("c1", caps, "c", 1);
    count("c1", caps, "i", 3);
    assertNull(store().getLimitReached("c1"));
    count("c1", caps, "c", 1);
    assertEquals(AdErrorType.ERROR_DAILY_CLICK_LIMIT_REACHED, store().getLimitReached("c1"));
    // Counts are kept per campaign, so c2 starts with none despite the clicks saved for c1.
    assertNull(store().getLimitReached("c2"));
    count("c2", caps, "v", 1);
    assertEquals(AdErrorType.ERROR_LIFETIME_VIEW_LIMIT_REACHED, store().getLimitReached("c2"));
  }
}
