// Stand-in for android.support.constraint.ConstraintSet: the placement (layout params) of a layout's children by id.
package android.support.constraint;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ConstraintSet {
    private final SparseArray<FrameLayout.LayoutParams> params = new SparseArray<>();

    public void clone(Context context, int layoutId) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null);
        params.clear();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getId() != View.NO_ID) {
                // Copies whole FrameLayout params (size, margins, gravity), where the library's
                // ConstraintSet copies constraints.
                params.put(child.getId(), (FrameLayout.LayoutParams) child.getLayoutParams());
            }
        }
    }

    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            FrameLayout.LayoutParams p = params.get(child.getId());
            if (p != null) {
                child.setLayoutParams(new FrameLayout.LayoutParams(p));
            }
        }
    }
}
