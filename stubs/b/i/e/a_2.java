// Stand-in for androidx.core's ContextCompat.checkSelfPermission (androidx.core is not served as a jar).
package b.i.e;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
