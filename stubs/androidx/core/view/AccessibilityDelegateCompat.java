// Stand-in for androidx.core.view.AccessibilityDelegateCompat (androidx.core is not served here):
// the members NestedScrollViewAccessibilityDelegate and NestedScrollView use.
package androidx.core.view;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * An accessibility delegate whose methods default to the view's own behaviour (originalDelegate).
 * A View uses it through getBridge(), passed to View.setAccessibilityDelegate.
 */
public class AccessibilityDelegateCompat {
    public final View.AccessibilityDelegate originalDelegate = new View.AccessibilityDelegate();
    /**
     * Only these three calls reach the overridable methods; the library's bridge also forwards
     * event population, event sending, the node provider and the other delegate calls.
     */
    private final View.AccessibilityDelegate bridge = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            AccessibilityDelegateCompat.this.onInitializeAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            AccessibilityDelegateCompat.this.onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoCompat(info));
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            return AccessibilityDelegateCompat.this.performAccessibilityAction(host, action, args);
        }
    };

    public View.AccessibilityDelegate getBridge() {
        return bridge;
    }

    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
        originalDelegate.onInitializeAccessibilityEvent(view, event);
    }

    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat compatInfo) {
        originalDelegate.onInitializeAccessibilityNodeInfo(view, compatInfo.info);
    }

    public boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        return originalDelegate.performAccessibilityAction(view, action, bundle);
    }
}
