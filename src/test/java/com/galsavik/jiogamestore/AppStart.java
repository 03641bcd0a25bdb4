/*
 * Boots the whole app under Robolectric on a prepared device and keeps the main thread turning
 * while the React Native bundle runs. start starts the ad server first, so PlayerConfig names it
 * before MainActivity is built. It then sets up the device, builds MainActivity and loops: each
 * pass idles the main looper 10 ms, sleeps 10 ms of real time for network and bundle threads, and
 * hosts any activities started or finished since the last pass. The loop ends 1.5 s after the
 * bundle stops or is absent. isMedia decides from a file's first bytes whether the shadow media
 * player will ever prepare it.
 */
package com.galsavik.jiogamestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.JsBundle;
import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ads.player.PlayerConfig;
import server.AdServerStandIn;

/**
 * The start: runs the app under Robolectric, its Android host, with the ad server stand-in on
 * loopback as the SDK's ad server. MainApplication starts, then
 * MainActivity, whose React Native stand-in runs the bundle named by -Dbundle=FILE; the main
 * thread turns while the bundle runs, then a little longer so that late callbacks arrive. Each
 * activity the app starts is created, and ended when it finishes, as the device would.
 * Run it with: mvn -q test -Dtest=AppStart -Dbundle=examples/start.bundle
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before any app code runs, so PlayerConfig already names its URL.
        AdServerStandIn adServer = startAdServer();
        setUpDevice();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        List<ActivityController<?>> hosted = new ArrayList<>();
        // Null when the app has no bundle; the loop then starts settling on its first pass.
        JsBundle bundle = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager().getBundle();
        // Long.MAX_VALUE marks that settling has not begun; the loop runs until the deadline set
        // below.
        long settleUntil = Long.MAX_VALUE;
        while (System.currentTimeMillis() < settleUntil) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            hostStartedActivities(hosted, main);
            // Set once, on the first pass where the bundle is missing or done, giving 1500 ms more
            // real time for late callbacks; while the bundle keeps running, the loop keeps going.
            if (settleUntil == Long.MAX_VALUE && (bundle == null || !bundle.isRunning())) {
                settleUntil = System.currentTimeMillis() + 1500;
            }
        }
        // Only the latest toast is printed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            JsBundle.print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        adServer.stop();
    }

    /** The ad server: -Djioads.server=URL names another; else the stand-in serves stubs/server/ads (stop it at the end). */
    public static AdServerStandIn startAdServer() throws IOException {
        AdServerStandIn adServer = new AdServerStandIn();
        if (System.getProperty("jioads.server") == null) {
            adServer.start(0, new File("stubs/server/ads"));
            PlayerConfig.setServerUrl(adServer.baseUrl());
        }
        return adServer;
    }

    /** The device the app runs on: its SIM and network, media player, media volume and web browser. */
    public static void setUpDevice() {
        // The device is a phone with a SIM on the operator's own network (the UID service answers there only).
        android.telephony.TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("405857");
        shadowOf(telephony).setNetworkOperatorName("Jionet");
        // The host's media player takes an MP4 or MP3 file as a 10 s clip; a file that is neither never prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, isMedia(source) ? 0 : -1));
        // A device's media volume is up (Robolectric's starts at 0, where audio ads are not played).
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // The device has a web browser (another app's, not hosted here): web links open in it.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // View intents in the DEFAULT and BROWSABLE categories for http and https.
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addCategory(Intent.CATEGORY_BROWSABLE);
        webLinks.addDataScheme("http");
        webLinks.addDataScheme("https");
        // The activity is added first, so that the filter can then be attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, webLinks);
    }

    /** Whether the media at the player's URL or path starts as an MP4 ("ftyp" box) or MP3 (frame sync) file does. */
    private static boolean isMedia(DataSource dataSource) {
        try {
            // DataSource keeps the player's source in a private field, which is read by
            // reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String source = (String) field.get(dataSource);
            // A path starting with / becomes a file: URL; other sources are opened as URLs as they
            // are.
            try (InputStream in = new URL(source.startsWith("/") ? "file:" + source : source).openStream()) {
                byte[] head = in.readNBytes(8);
                // MP4 has "ftyp" at bytes 4 to 7; MP3 frame sync is 0xFF followed by a byte with
                // its top three bits set, such as 0xFF 0xFB. Fewer than 8 bytes is not media.
                return head.length == 8 && (new String(head, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")
                        || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0));
            }
        } catch (IOException | ReflectiveOperationException e) {
            // Sources that cannot be read or opened count as not media, so the provider gives them
            // a preparation delay of -1 and the shadow player never prepares them.
            return false;
        }
    }

    /**
     * As the device would: creates each activity the app started over the one in front (which pauses), and
     * ends each that finished (the one then in front resumes).
     */
    public static void hostStartedActivities(List<ActivityController<?>> hosted, ActivityController<?> main)
            throws ClassNotFoundException {
        Intent intent;
        // Drains every intent started since the last call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents with no component, such as web links meant for the browser, are only logged.
            if (intent.getComponent() == null) {
                JsBundle.print("host: no activity of this app for " + intent
                        + (intent.getData() == null ? "" : " (" + intent.getDataString() + ")"));
                continue;
            }
            Class<? extends Activity> activity =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            JsBundle.print("host: starting " + activity.getSimpleName());
            (hosted.isEmpty() ? main : hosted.get(hosted.size() - 1)).pause();
            // The previous top, the last hosted activity or MainActivity when none, was just
            // paused; the new activity is set up and becomes the top.
            hosted.add(Robolectric.buildActivity(activity, intent).setup());
        }
        for (Iterator<ActivityController<?>> it = hosted.iterator(); it.hasNext(); ) {
            ActivityController<?> controller = it.next();
            // The check runs on every pass, so an activity is ended on the pass after it calls
            // finish.
            if (controller.get().isFinishing()) {
                JsBundle.print("host: " + controller.get().getClass().getSimpleName() + " finished");
                // Checked before removal, because only ending the top activity resumes the one
                // below it.
                boolean inFront = controller == hosted.get(hosted.size() - 1);
                controller.pause().stop().destroy();
                it.remove();
                // The new top is the last hosted activity left, or MainActivity once none remain.
                if (inFront) {
                    (hosted.isEmpty() ? main : hosted.get(hosted.size() - 1)).resume();
                }
            }
        }
    }
}
