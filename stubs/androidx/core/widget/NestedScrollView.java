// Stand-in for androidx.core.widget.NestedScrollView (androidx.core is not served here): a small
// vertical scroll container over one child, with the members NestedScrollViewAccessibilityDelegate
// calls. smoothScrollBy moves at once instead of animating; no nested scrolling, no fling.
package androidx.core.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.touchscroll.NestedScrollViewAccessibilityDelegate;

public class NestedScrollView extends FrameLayout {
    private static final NestedScrollViewAccessibilityDelegate ACCESSIBILITY_DELEGATE =
            new NestedScrollViewAccessibilityDelegate();

    public NestedScrollView(Context context) {
        super(context);
        setAccessibilityDelegate(ACCESSIBILITY_DELEGATE.getBridge());
    }

    /** How far the child reaches below the space inside the paddings; 0 without a child. */
    public int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int childSize = child.getHeight() + lp.topMargin + lp.bottomMargin;
        int parentSpace = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, childSize - parentSpace);
    }

    /** Scrolls by dx, and by dy kept within 0..getScrollRange(). */
    public void smoothScrollBy(int dx, int dy, boolean withNestedScrolling) {
        if (getChildCount() == 0) {
            return;
        }
        int scrollY = getScrollY();
        int targetY = Math.max(0, Math.min(scrollY + dy, getScrollRange()));
        scrollTo(getScrollX() + dx, targetY);
    }
}
