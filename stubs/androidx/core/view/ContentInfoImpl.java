// Stand-in for the data behind androidx.core.view.ContentInfoCompat (androidx.core is not served
// here): clip, source and flags.
package androidx.core.view;

import android.content.ClipData;

/** A received payload: the clip, where it came from, and its flags. */
public final class ContentInfoImpl {
    private final ClipData clip;
    private final int source;
    private final int flags;

    /**
     * Source and flags are stored without the argument checks the library applies to them.
     */
    public ContentInfoImpl(ClipData clip, int source, int flags) {
        this.clip = clip;
        this.source = source;
        this.flags = flags;
    }

    public ClipData getClip() {
        return clip;
    }

    public int getSource() {
        return source;
    }

    public int getFlags() {
        return flags;
    }
}
