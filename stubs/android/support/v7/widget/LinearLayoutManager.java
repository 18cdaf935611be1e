// Stand-in for android.support.v7.widget.LinearLayoutManager: vertical rows of a RecyclerView.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    // findLastVisibleItemPosition: the last row that starts inside the scrolled window, -1 when none.
    public int F() {
        int last = -1;
        for (int i = 0; recyclerView != null && i < recyclerView.getChildCount(); i++) {
            if (recyclerView.getChildAt(i).getTop() < recyclerView.getScrollY() + recyclerView.getHeight()) {
                last = i;
            }
        }
        return last;
    }
}
