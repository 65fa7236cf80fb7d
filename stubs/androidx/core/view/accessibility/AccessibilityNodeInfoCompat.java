// Stand-in for androidx.core.view.accessibility.AccessibilityNodeInfoCompat (androidx.core is not
// served here): the wrapped platform node info, and the four scroll actions
// NestedScrollViewAccessibilityDelegate adds.
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

/** Wraps a platform AccessibilityNodeInfo. */
public final class AccessibilityNodeInfoCompat {
    /**
     * Only the wrapped info is held; the library class's methods such as addAction are absent, so
     * callers work on info.
     */
    public final AccessibilityNodeInfo info;

    public AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        this.info = info;
    }

    /** Accessibility actions; each holds the platform AccessibilityAction in action. */
    public static final class AccessibilityActionCompat {
        public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_FORWARD);
        public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_BACKWARD);
        public static final AccessibilityActionCompat ACTION_SCROLL_UP =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_UP);
        public static final AccessibilityActionCompat ACTION_SCROLL_DOWN =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_DOWN);

        public final Object action;

        private AccessibilityActionCompat(Object action) {
            this.action = action;
        }
    }
}
