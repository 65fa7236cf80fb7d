package viewcompat;

/** A received payload, as passed to and returned from ReceiveContentHelper. */
public final class ContentInfoCompat {
    public final ContentInfoImpl impl;

    public ContentInfoCompat(ContentInfoImpl impl) {
        this.impl = impl;
    }
}
