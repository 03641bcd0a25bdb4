// Stand-in for the app store's in-app update manager. The store is not reached: it answers
// "no update" unless a test's own call to setUpdateState gives another state. Starting the update
// flow starts the store's update screen for a result.
package d.d.a.d.a.a;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

public class b_2 {
    public static final String ACTION_UPDATE_FLOW = "app.store.action.UPDATE_FLOW";

    private static int updateAvailability = 1;
    private static boolean immediateAllowed;

    /** For tests only: the state the store reports. */
    public static void setUpdateState(int availability, boolean immediateUpdateAllowed) {
        updateAvailability = availability;
        immediateAllowed = immediateUpdateAllowed;
    }

    public interface Listener<T> {
        void a(T result);
    }

    /** The store's answer, handed to listeners on the main thread. */
    public static class Task<T> {
        private final T result;

        Task(T result) {
            this.result = result;
        }

        public Task<T> b(Listener<T> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.a(result));
            return this;
        }
    }

    /** The update info. */
    public Task<a_2> a() {
        return new Task<>(new a_2(updateAvailability, immediateAllowed));
    }

    /** Starts the update flow; its result comes to the activity under the request code. */
    public boolean b(a_2 info, int updateType, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!info.n(updateType) && info.r() != 3) {
            return false;
        }
        activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW), requestCode);
        return true;
    }
}
