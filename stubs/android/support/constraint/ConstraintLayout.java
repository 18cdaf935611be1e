// Stand-in for android.support.constraint.ConstraintLayout: a FrameLayout (children placed by gravity and margins).
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lays children out as a FrameLayout, ignoring the constraints the library's layout uses.
 */
public class ConstraintLayout extends FrameLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
