/*
 * Starts MainActivity under Robolectric and checks what it sets up: the React packages, modules
 * and view managers it registers; the in-app update check driven by the static state of
 * AppUpdateManager; result codes that finish the activity; and a locale change that rebuilds the
 * React context. The React instance manager is reached through the application's ReactNativeHost,
 * so every test sees the same one. The update check runs after a delay on its own thread, so
 * update tests sleep in real time and then drain the main looper.
 */
package com.galsavik.jiogamestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.galsavik.jiogamestore.ads.AdsPackage;
import com.galsavik.jiogamestore.ads.VmaxAdPackage;
import com.galsavik.jiogamestore.analytics.AnalyticsPackage;
import com.galsavik.jiogamestore.contentProvider.ContentProviderPackage;
import com.galsavik.jiogamestore.simInfo.SimInfoPackage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The update state is static, so it is reset after each test to keep one test's state out of
     * the next.
     */
    @After
    public void noUpdate() {
        AppUpdateManager.setUpdateState(UpdateAvailability.UPDATE_NOT_AVAILABLE, false);
    }

    private static ReactInstanceManager instanceManager() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    /** Lets the update check's one-second delay pass on its own thread, then runs what it posted. */
    private static void waitForUpdateCheck() throws InterruptedException {
        // 1500 ms of real time covers the one-second delay with margin; the check's result is then
        // only posted, not yet run.
        Thread.sleep(1500);
        // Idling the main looper runs whatever the check posted, such as starting the update flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void startRegistersTheGeneratedAndManualPackages() {
        // setup() takes the activity through create, start and resume.
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager manager = instanceManager();

        // Indexes 1 through 5 must be exactly these classes in this order; the package at index 0
        // is not checked.
        assertEquals(Arrays.asList(ContentProviderPackage.class, VmaxAdPackage.class, AnalyticsPackage.class,
                SimInfoPackage.class, AdsPackage.class),
                manager.getPackages().subList(1, 6).stream().map(Object::getClass).collect(java.util.stream.Collectors.toList()));
        // Comparing the printed key set makes both the names and their order part of the check.
        assertEquals("[ContentProviderModule, AnalyticsSDKModule, SimInfoModule, JioAdsModule]",
                manager.getModules().keySet().toString());
        assertEquals("[RNCWebView, RCTNativeView]", manager.getViewManagers().keySet().toString());
    }

    @Test
    public void anAllowedImmediateUpdateStartsTheFlowAndAFailedFlowClosesTheApp() throws Exception {
        // The second argument marks an immediate update as allowed, which is the only case that
        // starts a flow here.
        AppUpdateManager.setUpdateState(UpdateAvailability.UPDATE_AVAILABLE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForUpdateCheck();

        // The update flow shows up as an activity started for a result, with the update action.
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppUpdateManager.ACTION_UPDATE_FLOW, flow.intent.getAction());
        // 530 is the request code the activity uses for the flow; the result calls below reuse it.
        assertEquals(530, flow.requestCode);

        // A successful result keeps the activity running, and a cancelled one finishes it.
        activity.onActivityResult(530, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(530, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUpdateWithoutImmediateAllowedStartsNoFlow() throws Exception {
        // An update is available but immediate updates are not allowed, so no flow starts.
        AppUpdateManager.setUpdateState(UpdateAvailability.UPDATE_AVAILABLE, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForUpdateCheck();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void anUpdateInProgressIsResumedOnResume() throws Exception {
        // An update that is already in progress is picked up during setup's resume and restarted
        // with the same request code.
        AppUpdateManager.setUpdateState(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForUpdateCheck();

        assertEquals(530, shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void resultCode200FromAnyRequestClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Request code 7 is arbitrary: a result code of 200 finishes the activity whatever the
        // request was.
        activity.onActivityResult(7, 200, null);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewLocaleShowsTheToastAndRecreatesTheReactContext() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext before = instanceManager().getCurrentReactContext();

        // An unchanged copy of the current configuration must not count as a new locale, so no
        // toast appears.
        Configuration sameLocale = new Configuration(activity.getResources().getConfiguration());
        activity.onConfigurationChanged(sameLocale);
        assertNull(ShadowToast.getTextOfLatestToast());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Hindi for India differs from the current locale, which triggers the toast and the
        // rebuild.
        config.setLocale(new Locale("hi", "IN"));
        activity.onConfigurationChanged(config);

        assertEquals("Applying language Settings", ShadowToast.getTextOfLatestToast());
        // The current React context must be a different object after the change.
        assertNotSame(before, instanceManager().getCurrentReactContext());
    }
}
