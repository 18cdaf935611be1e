// Stand-in for android.support.v4.widget.SlidingPaneLayout: the second child slides aside to show the first.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingPaneLayout extends FrameLayout {
    private PanelSlideListener listener;
    private boolean open;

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

    private boolean slide(boolean toOpen) {
        if (open == toOpen) {
            return true;
        }
        open = toOpen;
        place();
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

    // The first child shows only while the second is moved aside by its width.
    private void place() {
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(open ? VISIBLE : INVISIBLE);
            getChildAt(1).setTranslationX(open ? getChildAt(0).getWidth() : 0);
        }
    }

    public interface PanelSlideListener {
        void a(View panel, float slideOffset);

        void a(View panel);

        void b(View panel);
    }
}
