// Stand-in for android.support.v7.widget.RecyclerView: a vertical LinearLayout with one row per adapter item,
// each at its own height, scrolled by a vertical drag as rows held in a ScrollView are.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private float downY;
    private float lastY;
    private boolean dragging;
    private boolean rangeChanged;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // A null layout manager throws here, while the library accepts null.
        layoutManager.recyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // A null adapter throws here, while the library accepts null to clear the list.
        adapter.recyclerView = this;
        holders.clear();
        redraw();
    }

    // addOnScrollListener
    public void a(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    // Binds every item into a row; holders are made only when the list grows.
    @SuppressWarnings("unchecked")
    void redraw() {
        int count = adapter.getItemCount();
        int before = getChildCount();
        removeAllViews();
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // Every holder is created with view type 0, while the library asks
                // getItemViewType. Holders are kept when the count shrinks.
                holders.add(adapter.onCreateViewHolder(this, 0));
            }
            // Every item is bound and added as a row on each redraw, with no recycling. The
            // library binds only the rows it lays out.
            adapter.onBindViewHolder(holders.get(i), i);
            addView(holders.get(i).itemView);
        }
        rangeChanged |= count != before;
    }

    // As the library does when the visible range changes, the scroll listeners are told once the rows are laid out.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (rangeChanged) {
            rangeChanged = false;
            scrolled(0, 0);
        }
    }

    // Rows below the bottom keep their height, as in a ScrollView.
    @Override
    protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        super.measureChildWithMargins(child, widthSpec, widthUsed, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag(ev);
        return true;
    }

    // Once a drag moves up or down past the touch slop, the rows follow the finger, kept within their height.
    private boolean drag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragging |= Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (dragging) {
                int bottom = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom();
                scrollTo(0, Math.max(0, Math.min(bottom - getHeight(), getScrollY() + (int) (lastY - ev.getY()))));
                lastY = ev.getY();
            }
        }
        return dragging;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrolled(l - oldl, t - oldt);
    }

    private void scrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.redraw();
            }
        }

        public final void b() {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        // getItemCount
        public int n() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
