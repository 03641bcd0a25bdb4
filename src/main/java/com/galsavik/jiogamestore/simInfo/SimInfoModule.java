/*
 * Reports SIM phone numbers and carrier display names to JavaScript. getSimInfo resolves its
 * promise with an array holding one map. Which keys that map has depends on the API level, the
 * phone-state permission and which SIM slots are active.
 */
package com.galsavik.jiogamestore.simInfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class SimInfoModule extends ReactContextBaseJavaModule {
    public SimInfoModule(ReactApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public String getName() {
        return "SimInfoModule";
    }


    @ReactMethod
    public void getSimInfo(Promise promise) {

        // Either branch fills this same map and pushes it once, so the resolved array always has
        // exactly one element, even when the map is empty.
        WritableArray array = Arguments.createArray();
        WritableMap params = Arguments.createMap();

        // SubscriptionManager and its per-slot lookups arrived in API 22; older devices fall back
        // to the single line number from TelephonyManager.
        if (Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager localSubscriptionManager = (SubscriptionManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            boolean granted = ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            // Slot indexes start at zero. The lookup returns null when the slot has no active
            // subscription; without the permission no slot is looked up.
            SubscriptionInfo simInfo1 = granted ? localSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0) : null;
            SubscriptionInfo simInfo2 = granted ? localSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1) : null;

            // Keys are added per active slot. With the permission and a SIM only in the second
            // slot, the map holds just simTwoNumber and simTwoName; without the permission it
            // holds nothing and the result is [{}].
            if (simInfo1 != null) {
                params.putString("simOneNumber", simInfo1.getNumber());
                params.putString("simOneName", simInfo1.getDisplayName().toString());
            }

            if (simInfo2 != null) {
                params.putString("simTwoNumber", simInfo2.getNumber());
                params.putString("simTwoName", simInfo2.getDisplayName().toString());
            }

            array.pushMap(params);
        } else {
            TelephonyManager tm = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            params.putString("simOneNumber", tm.getLine1Number());
            array.pushMap(params);

        }
        promise.resolve(array);
    }
}
