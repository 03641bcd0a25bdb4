// Stand-in for androidx.browser's CustomTabsIntent (androidx.browser is not served as a jar): a custom tab
// is opened as a plain view intent of the page.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    public final Intent intent;

    public CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        // The androidx launchUrl adds no FLAG_ACTIVITY_NEW_TASK for a non-activity context.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
