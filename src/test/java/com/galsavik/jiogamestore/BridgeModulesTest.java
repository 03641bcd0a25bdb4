/*
 * Checks three React Native bridge modules on a Robolectric device. The SIM info module turns
 * active subscriptions into one map, keyed by slot, that it resolves inside a one-element array.
 * The JioAds module's constructor hands the application to the JioAds singleton. The analytics
 * module answers version and device through callbacks and cancels notifications by a numeric
 * string id. Every test builds its module over the shared ReactApplicationContext and catches the
 * callback's argument in an array slot, because a lambda cannot assign to a local variable.
 */
package com.galsavik.jiogamestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.galsavik.jioads.adinterfaces.JioAds;
import com.galsavik.jiogamestore.ads.JioAdsModule;
import com.galsavik.jiogamestore.analytics.AnalyticsSDKModule;
import com.galsavik.jiogamestore.simInfo.SimInfoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class BridgeModulesTest {

    /**
     * Wraps the Robolectric application, so getSystemService here returns the same shadowed
     * managers that the tests configure.
     */
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    /**
     * Subscription ids are slot + 1, so the two slots never share an id. For example, sim(1, ...)
     * gets id 2 and slot index 1.
     */
    private static SubscriptionInfo sim(int slot, String number, String name) {
        return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                .setNumber(number).setDisplayName(name).buildSubscriptionInfo();
    }

    @Test
    public void getSimInfoResolvesBothActiveSlots() {
        // The permission is granted first: the third test shows that without it the module
        // resolves an empty map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
        // Slot 0 and slot 1 are both active, so each maps onto its own key prefix, simOne or
        // simTwo.
        shadowOf(subscriptions).setActiveSubscriptionInfos(sim(0, "9000000001", "Jio 4G"), sim(1, "9000000002", "Airtel"));
        Object[] resolved = new Object[1];

        new SimInfoModule(context).getSimInfo(value -> resolved[0] = value);

        // The resolved value is an array whose first element is one map holding both SIMs, not one
        // map per SIM.
        WritableNativeMap sims = (WritableNativeMap) ((WritableNativeArray) resolved[0]).get(0);
        assertEquals("9000000001", sims.get("simOneNumber"));
        assertEquals("Jio 4G", sims.get("simOneName"));
        assertEquals("9000000002", sims.get("simTwoNumber"));
        assertEquals("Airtel", sims.get("simTwoName"));
        // Confirms that both slots went into that single map rather than adding a second element.
        assertEquals(1, ((WritableNativeArray) resolved[0]).size());
    }

    @Test
    public void getSimInfoLeavesAnEmptySlotOut() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Only slot 1 is active, so the simOne keys have nothing to come from.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim(1, "9000000002", "Airtel"));
        Object[] resolved = new Object[1];

        new SimInfoModule(context).getSimInfo(value -> resolved[0] = value);

        WritableNativeMap sims = (WritableNativeMap) ((WritableNativeArray) resolved[0]).get(0);
        // The slot-0 name reads as null because no active subscription has slot index 0.
        assertNull(sims.get("simOneName"));
        assertEquals("Airtel", sims.get("simTwoName"));
    }

    @Test
    public void getSimInfoWithoutThePhoneStatePermissionResolvesNoSlots() {
        // Both the application permission and the shadow SubscriptionManager's own permission
        // check are turned off, so no path yields subscriptions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setReadPhoneStatePermission(false);
        Object[] resolved = new Object[1];

        new SimInfoModule(context).getSimInfo(value -> resolved[0] = value);

        // Compares the printed form: one empty map inside the array, not an empty array and not
        // null.
        assertEquals("[{}]", String.valueOf(resolved[0]));
    }

    /** The module is built with the React context, before any activity is attached to it. */
    @Test
    public void jioAdsModuleGivesTheAdSdkTheAppContextBeforeAnyActivity() {
        // The instance is discarded; only the constructor's effect on the JioAds singleton is
        // checked.
        new JioAdsModule(context);
        // assertSame requires the application object itself, not the React context that wraps it.
        assertSame(RuntimeEnvironment.getApplication(), JioAds.getInstance().getContext());
    }

    @Test
    public void analyticsAnswersVersionAndDeviceAndCancelsNotifications() {
        AnalyticsSDKModule analytics = new AnalyticsSDKModule(context);
        // One row per callback, each holding the full argument array that callback received.
        Object[][] answers = new Object[2][];
        analytics.getAppVersion(args -> answers[0] = args);
        analytics.getDeviceModelId(args -> answers[1] = args);
        // The version name and version code arrive as two arguments in this order.
        assertArrayEquals(new Object[]{"2.5.12", 202050322}, answers[0]);
        assertArrayEquals(new Object[]{Build.MODEL, Build.MANUFACTURER}, answers[1]);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are posted so the cancel can be shown to remove only the matching id.
        notifications.notify(12, new Notification());
        notifications.notify(13, new Notification());
        // The string id is parsed to the int 12, which leaves id 13 as the one remaining
        // notification.
        analytics.cancelNotification("12");
        assertEquals(1, shadowOf(notifications).size());
        // A non-numeric id fails the parse, and the NumberFormatException propagates out of the
        // module unchanged.
        assertThrows(NumberFormatException.class, () -> analytics.cancelNotification("twelve"));
        // Called only to show that it returns without throwing.
        analytics.freeMemory();
    }
}
