/*
 * Makes a NestedScrollView look to accessibility services like a vertical ScrollView. It reports
 * its scroll position and range, offers page back and forward actions only where there is room to
 * move, and carries those actions out as smooth scrolls of one visible page. Every method casts
 * the view, so it must be a NestedScrollView.
 */
package app.touchscroll;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class NestedScrollViewAccessibilityDelegate extends AccessibilityDelegateCompat {

    @Override
    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(view, event);
        NestedScrollView scrollView = (NestedScrollView) view;
        event.setClassName(ScrollView.class.getName());
        // A range of 0 means the content fits, so the event reports the view as not scrollable.
        boolean canScroll = scrollView.getScrollRange() > 0;
        event.setScrollable(canScroll);
        event.setScrollX(scrollView.getScrollX());
        event.setScrollY(scrollView.getScrollY());
        event.setMaxScrollX(scrollView.getScrollX());
        event.setMaxScrollY(scrollView.getScrollRange());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat compatInfo) {
        AccessibilityNodeInfo info = compatInfo.info;
        this.originalDelegate.onInitializeAccessibilityNodeInfo(view, info);
        NestedScrollView scrollView = (NestedScrollView) view;
        info.setClassName(ScrollView.class.getName());
        int scrollRange = 0;
        // Scroll actions are offered only when the view is enabled and its range is above 0.
        // Backward/up needs scrollY above 0, and forward/down needs scrollY below the range.
        if (scrollView.isEnabled() && (scrollRange = scrollView.getScrollRange()) > 0) {
            info.setScrollable(true);
            int scrollY = scrollView.getScrollY();
            if (scrollY > 0) {
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionCompat.ACTION_SCROLL_BACKWARD.action);
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionCompat.ACTION_SCROLL_UP.action);
            }
            if (scrollView.getScrollY() < scrollRange) {
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionCompat.ACTION_SCROLL_FORWARD.action);
                info.addAction((AccessibilityNodeInfo.AccessibilityAction) AccessibilityActionCompat.ACTION_SCROLL_DOWN.action);
            }
        }
    }

    @Override
    public boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        // Actions already handled by the base delegate return true here and are not paged again.
        if (super.performAccessibilityAction(view, action, bundle)) {
            return true;
        }
        NestedScrollView scrollView = (NestedScrollView) view;
        if (!scrollView.isEnabled()) {
            return false;
        }
        int viewHeight = scrollView.getHeight();
        Rect rect = new Rect();
        // With no transform, a page uses the on-screen visible height, so a partly clipped view
        // moves by what is actually shown.
        if (scrollView.getMatrix().isIdentity() && scrollView.getGlobalVisibleRect(rect)) {
            viewHeight = rect.height();
        }
        // One page is the height minus the top and bottom padding. For example, 800 minus 30 and
        // 20 gives 750; from scrollY 1000 with range 1200, forward clamps to 1200, so dy is 200.
        int padding = viewHeight - scrollView.getPaddingBottom();
        int visibleHeight = padding - scrollView.getPaddingTop();
        int targetScrollY = 0;
        if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && action != android.R.id.accessibilityActionScrollDown) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD || action == android.R.id.accessibilityActionScrollUp) {
                targetScrollY = Math.max(scrollView.getScrollY() - visibleHeight, 0);
            } else {
                return false;
            }
        } else {
            targetScrollY = Math.min(scrollView.getScrollY() + visibleHeight, scrollView.getScrollRange());
        }
        // At either end the target equals the current offset, so nothing scrolls and false tells
        // the caller the action had no effect.
        if (targetScrollY == scrollView.getScrollY()) {
            return false;
        }
        // dx brings any horizontal offset back to 0 while the page moves vertically.
        int dx = 0 - scrollView.getScrollX();
        int dy = targetScrollY - scrollView.getScrollY();
        scrollView.smoothScrollBy(dx, dy, true);
        return true;
    }
}
