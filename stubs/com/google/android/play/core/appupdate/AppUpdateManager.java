// Stand-in for the app store's in-app update manager (Play Core's AppUpdateManager). The store is
// not reached: it answers "no update" unless a test's own call to setUpdateState gives another
// state. Starting the update flow starts the store's update screen for a result.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public static final String ACTION_UPDATE_FLOW = "app.store.action.UPDATE_FLOW";

    private static int updateAvailability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
    private static boolean immediateAllowed;

    /** For tests only: the state the store reports. */
    public static void setUpdateState(int availability, boolean immediateUpdateAllowed) {
        updateAvailability = availability;
        immediateAllowed = immediateUpdateAllowed;
    }

    /** The update info. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(updateAvailability, immediateAllowed));
    }

    /** Starts the update flow; its result comes to the activity under the request code. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(updateType)
                && info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return false;
        }
        // Starts a plain intent through startActivityForResult, where Play Core launches the
        // store's IntentSender, so the declared SendIntentException is never thrown here.
        activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW), requestCode);
        return true;
    }
}
