// Stand-in for androidx.core's ResourcesCompat (androidx.core is not served as a jar): the drawable
// look-up the HTML interstitial uses; 0 (a name not found) gives null.
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        // Id 0 gives null here, while androidx throws NotFoundException for it.
        return id == 0 ? null : res.getDrawable(id, theme);
    }
}
