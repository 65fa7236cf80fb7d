package accessibility;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

/** Accessibility actions; each holds the platform AccessibilityAction in action. */
public final class AccessibilityActionCompat {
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
