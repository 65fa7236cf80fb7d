package viewcompat;

import android.view.View;

import java.util.WeakHashMap;

/** Per-view values kept without holding the views alive. */
public final class ViewTagStore {
    public static final WeakHashMap<View, Object> tagMap = new WeakHashMap<>();
}
