// Stand-in for androidx.core's ContextCompat (androidx.core is not served as a jar): the colour look-up the
// web view uses.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
