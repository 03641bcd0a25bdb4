// Stand-in for androidx.recyclerview's RecyclerView (androidx.recyclerview is not served as a jar): a small
// working list. It makes one view per adapter item (no recycling), lays them out in a row, a column or a grid
// as its LinearLayoutManager / GridLayoutManager says, scrolls by drag or scrollBy, and tells its scroll
// listeners of each scroll and of each layout that changes which items show (then with dx = dy = 0).
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private boolean itemsChanged;
    private int contentWidth;
    private int contentHeight;
    private int shownFirst = -2;
    private int shownLast = -2;
    private float lastTouchX;
    private float lastTouchY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        itemsChanged = true;
        requestLayout();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        itemsChanged = true;
        super.scrollTo(0, 0);
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /** Makes and binds one view per item, each with params the layout manager accepts. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void populate() {
        if (!itemsChanged || adapter == null || layoutManager == null) {
            return;
        }
        itemsChanged = false;
        // Every item is created and bound at once, whether it shows or not, while androidx creates
        // and binds only the items in view plus a small cache.
        removeAllViewsInLayout();
        Adapter raw = adapter;
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = raw.onCreateViewHolder(this, raw.getItemViewType(position));
            raw.onBindViewHolder(holder, position);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            LayoutParams itemParams = params instanceof LayoutParams ? (LayoutParams) params
                    : params != null ? new LayoutParams(params) : layoutManager.generateDefaultLayoutParams();
            if (!layoutManager.checkLayoutParams(itemParams)) {
                itemParams = layoutManager.generateDefaultLayoutParams();
            }
            addViewInLayout(holder.itemView, -1, itemParams, true);
        }
        shownFirst = -2;
        shownLast = -2;
    }

    private boolean isVertical() {
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    private int spanCount() {
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        populate();
        boolean vertical = isVertical();
        int spans = spanCount();
        int crossSpec = vertical ? widthMeasureSpec : heightMeasureSpec;
        int crossSize = MeasureSpec.getSize(crossSpec);
        if (spans > 1 && MeasureSpec.getMode(crossSpec) != MeasureSpec.UNSPECIFIED) {
            crossSpec = MeasureSpec.makeMeasureSpec(crossSize / spans, MeasureSpec.EXACTLY);
        }
        int mainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int main = 0;
        int cross = 0;
        int lineMain = 0;
        int lineCross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (vertical) {
                child.measure(getChildMeasureSpec(crossSpec, 0, spans > 1 ? LayoutParams.MATCH_PARENT : params.width),
                        getChildMeasureSpec(mainSpec, 0, params.height));
            } else {
                child.measure(getChildMeasureSpec(mainSpec, 0, params.width),
                        getChildMeasureSpec(crossSpec, 0, spans > 1 ? LayoutParams.MATCH_PARENT : params.height));
            }
            int childMain = vertical ? child.getMeasuredHeight() : child.getMeasuredWidth();
            int childCross = vertical ? child.getMeasuredWidth() : child.getMeasuredHeight();
            lineMain = Math.max(lineMain, childMain);
            lineCross += childCross;
            if ((i + 1) % spans == 0 || i == getChildCount() - 1) {
                main += lineMain;
                cross = Math.max(cross, lineCross);
                lineMain = 0;
                lineCross = 0;
            }
        }
        contentWidth = (vertical ? cross : main) + getPaddingLeft() + getPaddingRight();
        contentHeight = (vertical ? main : cross) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        populate();
        boolean vertical = isVertical();
        int spans = spanCount();
        int main = vertical ? getPaddingTop() : getPaddingLeft();
        int cross = vertical ? getPaddingLeft() : getPaddingTop();
        int lineMain = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (vertical) {
                child.layout(cross, main, cross + width, main + height);
                cross += width;
                lineMain = Math.max(lineMain, height);
            } else {
                child.layout(main, cross, main + width, cross + height);
                cross += height;
                lineMain = Math.max(lineMain, width);
            }
            if ((i + 1) % spans == 0) {
                main += lineMain;
                cross = vertical ? getPaddingLeft() : getPaddingTop();
                lineMain = 0;
            }
        }
        scrollTo(getScrollX(), getScrollY());
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
            int first = linear.findFirstVisibleItemPosition();
            int last = linear.findLastVisibleItemPosition();
            if (first != shownFirst || last != shownLast) {
                shownFirst = first;
                shownLast = last;
                dispatchOnScrolled(0, 0);
            }
        }
    }

    /** Keeps the scroll inside the content and tells the listeners how far it moved. */
    @Override
    public void scrollTo(int x, int y) {
        int maxX = Math.max(0, contentWidth - getWidth());
        int maxY = Math.max(0, contentHeight - getHeight());
        int newX = isVertical() ? 0 : Math.max(0, Math.min(x, maxX));
        int newY = isVertical() ? Math.max(0, Math.min(y, maxY)) : 0;
        int dx = newX - getScrollX();
        int dy = newY - getScrollY();
        if (dx != 0 || dy != 0) {
            super.scrollTo(newX, newY);
            if (layoutManager instanceof LinearLayoutManager) {
                shownFirst = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                shownLast = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
            dispatchOnScrolled(dx, dy);
        }
    }

    private void dispatchOnScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollBy(Math.round(lastTouchX - event.getX()), Math.round(lastTouchY - event.getY()));
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }

    /** Whether any part of the child shows inside the list, given the scroll. */
    boolean isChildShown(View child) {
        return child.getRight() - getScrollX() > 0 && child.getLeft() - getScrollX() < getWidth()
                && child.getBottom() - getScrollY() > 0 && child.getTop() - getScrollY() < getHeight();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Unlike androidx, this adapter has no notify methods, so items are rebuilt only by setAdapter
     * or setLayoutManager.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /**
     * Only onScrolled exists here, while the androidx listener also has onScrollStateChanged.
     */
    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Places the items and tells which of them show. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public boolean checkLayoutParams(LayoutParams params) {
            return params != null;
        }

        public LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /** The view of the item at this adapter position, null when there is none. */
        public View findViewByPosition(int position) {
            if (recyclerView == null || position < 0 || position >= recyclerView.getChildCount()) {
                return null;
            }
            return recyclerView.getChildAt(position);
        }
    }
}
