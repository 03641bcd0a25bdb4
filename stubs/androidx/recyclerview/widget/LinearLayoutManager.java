// Stand-in for androidx.recyclerview's LinearLayoutManager (androidx.recyclerview is not served as a jar):
// the stand-in RecyclerView lays its items in a row (HORIZONTAL) or a column (VERTICAL) and asks it which
// item positions show.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // reverseLayout is ignored, so items always run from the start, while androidx lays them
        // out from the end when it is true.
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    /** The first position with any part showing, -1 when none shows. */
    public int findFirstVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                if (recyclerView.isChildShown(recyclerView.getChildAt(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The last position with any part showing, -1 when none shows. */
    public int findLastVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
                if (recyclerView.isChildShown(recyclerView.getChildAt(i))) {
                    return i;
                }
            }
        }
        return -1;
    }
}
