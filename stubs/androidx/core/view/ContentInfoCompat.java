// Stand-in for androidx.core.view.ContentInfoCompat (androidx.core is not served here): the payload
// and the constants ReceiveContentHelper reads.
package androidx.core.view;

/** A received payload, as passed to and returned from ReceiveContentHelper. */
public final class ContentInfoCompat {
    public static final int SOURCE_INPUT_METHOD = 2;
    public static final int FLAG_CONVERT_TO_PLAIN_TEXT = 1;

    /**
     * Unlike the library class, this one has no getClip, getSource or getFlags; callers read impl.
     */
    public final ContentInfoImpl impl;

    public ContentInfoCompat(ContentInfoImpl impl) {
        this.impl = impl;
    }
}
