/*
 * Exercises the WebView targeting checker, the script store behind it and the once-a-day script
 * download. A check is answered either through the JavaScript interface registered as
 * "tvjsInterface" or by a failure after about two seconds without an answer. idle interleaves real
 * sleeps with main-looper time, because the checker's work crosses background threads and the UI
 * thread. The listener appends each outcome to answers in order, so every test can assert exactly
 * what arrived and how many times.
 */
package ads.targeting.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.galsavik.jioads.adinterfaces.AdError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.player.PlayerConfig;
import ads.player.TargetingJs;
import app.adcallback.AdEventListener;
import server.AdServerStandIn;

/**
 * The targeting check. Under Robolectric a WebView runs no JavaScript, so the script's answer is
 * given by calling the interface the checker registered, as the script would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TargetingJobTest {
  /**
   * The local ad server used by the download test; stopServer stops it after every test.
   */
  private final AdServerStandIn server = new AdServerStandIn();
  private final List<Object> answers = new ArrayList<>();
  private Activity activity;
  private final AdEventListener listener = new AdEventListener() {
    // Records the marker "failed" when onAdLoaded is called, which is the entry the timeout test
    // expects.
    @Override public void onAdLoaded(AdError adError) { answers.add("failed"); }
    @Override public void onAdFailed(Object response) { answers.add(response); }
  };

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Each round sleeps 10 ms of real time and then runs 10 ms of main-looper time, so background
   * threads and posted UI work both move forward; idle(100) runs ten rounds.
   */
  private void idle(long millis) throws InterruptedException {
    for (long waited = 0; waited < millis; waited += 10) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  @Test
  public void answerOfTheScriptReachesTheListener() throws Exception {
    TargetingWebChecker checker = new TargetingWebChecker(activity);
    idle(100);
    checker.checkAdLevelTargeting("spot", "age == 20", new JSONObject().put("age", "20"), listener);
    idle(100);
    // The checker's private WebView is read by reflection so that its registered bridge can be
    // reached.
    WebView webView = ReflectionHelpers.getField(checker, "webView");
    Object bridge = shadowOf(webView).getJavascriptInterface("tvjsInterface");
    ((TargetingWebChecker.JsBridge) bridge).onMatchTargetingExpression(false);
    // Waits past the two-second limit, so a timeout that also fired would leave a second entry in
    // answers.
    idle(2100);
    assertEquals(List.of(false), answers);
  }

  /** A check queued on the UI thread still runs when the checker is released before it. */
  @Test
  public void checkQueuedBeforeReleaseRunsOnTheLoadedPage() throws Exception {
    TargetingWebChecker checker = new TargetingWebChecker(activity);
    idle(100);
    WebView webView = ReflectionHelpers.getField(checker, "webView");
    // Marks the page as loaded before the check arrives.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
    // The check is made from another thread and joined before release, so it is queued for the UI
    // thread before the checker is released.
    Thread page = new Thread(() -> checker.checkAdLevelTargeting("spot", "age == 20", new JSONObject(), listener));
    page.start();
    page.join();
    checker.release();
    idle(100);
    // The queued check reaches the page as a javascript: URL calling cq.isTargetingExpressionMatch
    // with the expression as its first argument.
    assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:cq.isTargetingExpressionMatch(\"age == 20\""));
  }

  /** The saved script is handed over once, its lines kept apart. */
  @Test
  public void savedScriptIsReadOnceWithItsLines() throws Exception {
    // The script carries a line comment, so any line joining would comment out the code that
    // follows it.
    TargetingJs.INSTANCE.saveTargetingFile(activity, "var a = 1; // one\nvar b = 2;");
    List<String> scripts = new ArrayList<>();
    TargetingJs.readTargetingAsync(activity, scripts::add);
    idle(500);
    // Every line comes back followed by a newline, the last line included, and the callback runs
    // only once.
    assertEquals(List.of("var a = 1; // one\nvar b = 2;\n"), scripts);
  }

  @Test
  public void checkWithoutAnAnswerFailsAfterTwoSeconds() throws Exception {
    TargetingWebChecker checker = new TargetingWebChecker(activity);
    long start = System.currentTimeMillis();
    checker.checkAdLevelTargeting("spot", "age == 20", new JSONObject().put("age", "20"), listener);
    // Polls for up to 500 rounds of 10 ms each, stopping at the first answer.
    for (int i = 0; i < 500 && answers.isEmpty(); i++) idle(10);
    // No page answers this check, so the failure must come only after 2000 ms.
    assertTrue(System.currentTimeMillis() - start >= 2000);
    assertEquals(List.of("failed"), answers);
  }

  /** The script is fetched and saved once; a second fetch within a day does not go out. */
  @Test
  public void scriptIsDownloadedAtMostOnceADay() throws Exception {
    // Port 0 lets the server pick any free port, and the files it serves come from
    // stubs/server/ads.
    server.start(0, new File("stubs/server/ads"));
    PlayerConfig.setServerUrl(server.baseUrl());
    File saved = new File(activity.getFilesDir(), "jio_js/TargetingValidator.js");
    TargetingJs.INSTANCE.fetchTargetingFile(activity, false);
    for (int i = 0; i < 500 && !saved.isFile(); i++) idle(10);
    idle(100);
    TargetingJs.INSTANCE.fetchTargetingFile(activity, false);
    idle(500);
    // Only GETs of the script are counted; the message prints every hit if the count differs.
    assertEquals(server.hits().toString(), 1, server.hits().stream().filter(h -> h.startsWith("GET /mdt/TargetingValidator.js")).count());
    assertTrue(Files.readString(saved.toPath()).contains("isTargetingExpressionMatch"));
  }
}
