// Stand-in for the app store's in-app update info (Play Core's AppUpdateInfo): the update's
// availability and allowed types.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
    private final int updateAvailability;
    private final boolean immediateAllowed;

    AppUpdateInfo(int updateAvailability, boolean immediateAllowed) {
        this.updateAvailability = updateAvailability;
        this.immediateAllowed = immediateAllowed;
    }

    /** 1 no update, 2 update available, 3 an update in progress (see UpdateAvailability). */
    public int updateAvailability() {
        return updateAvailability;
    }

    /** Whether an update of this type (1 immediate, 0 flexible; see AppUpdateType) is allowed. */
    public boolean isUpdateTypeAllowed(int updateType) {
        // FLEXIBLE always gives false here, whereas Play Core answers for each type from the
        // store's info.
        return updateType == AppUpdateType.IMMEDIATE && immediateAllowed;
    }
}
