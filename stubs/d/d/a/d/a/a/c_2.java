// Stand-in for the app store's in-app update manager factory.
package d.d.a.d.a.a;

import android.content.Context;

public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
