// Stand-in for android.support.v4.widget.SlidingPaneLayout: the second child slides aside to show the first,
// by a call or by a horizontal drag that starts on it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingPaneLayout extends FrameLayout {
    private PanelSlideListener listener;
    private boolean open;
    private float downX = -1;
    private float downY;
    private boolean dragging;

    public SlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean openPane() {
        return slide(true);
    }

    public boolean closePane() {
        return slide(false);
    }

    /**
     * Moves the pane at once and gives the listener one offset, 1 or 0; the library animates the
     * pane and reports offsets along the way.
     */
    private boolean slide(boolean toOpen) {
        boolean was = open;
        open = toOpen;
        place();
        if (was == toOpen) {
            return true;
        }
        View panel = getChildAt(1);
        if (listener != null && panel != null) {
            listener.a(panel, open ? 1f : 0f);
            if (open) {
                listener.a(panel);
            } else {
                listener.b(panel);
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    // The first child shows only while the second is moved aside, as far as the first is wide but
    // leaving a strip of the second (the library's 32dp overhang) at the edge.
    private void place() {
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(open ? VISIBLE : INVISIBLE);
            getChildAt(1).setTranslationX(open ? range() : 0);
        }
    }

    private float range() {
        return Math.min(getChildAt(0).getWidth(), getWidth() - 32 * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        drag(ev);
        return downX >= 0;
    }

    // Follows a drag that starts on the second child: once it moves sideways past the touch slop,
    // the child follows the finger, and on release it opens (left to right) or closes (right to left).
    private boolean drag(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = false;
            downX = getChildCount() > 1 && ev.getX() >= getChildAt(1).getX() ? ev.getX() : -1;
            downY = ev.getY();
        } else if (downX >= 0 && action == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            if (!dragging && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                dragging = true;
                getChildAt(0).setVisibility(VISIBLE);
            }
            if (dragging) {
                float x = Math.max(0, Math.min(range(), (open ? range() : 0) + dx));
                getChildAt(1).setTranslationX(x);
                if (listener != null) {
                    listener.a(getChildAt(1), x / range());
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                // Any net rightward drag opens the pane; the library weighs fling velocity, and
                // otherwise whether the pane has slid past half its range.
                slide(ev.getX() > downX);
            }
            downX = -1;
            dragging = false;
        }
        return dragging;
    }

    public interface PanelSlideListener {
        void a(View panel, float slideOffset);

        void a(View panel);

        void b(View panel);
    }
}
