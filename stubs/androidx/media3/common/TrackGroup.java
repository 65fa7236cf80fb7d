// Stand-in for media3 (a renderer not served here): formats of one kind offered by the media.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats.clone();
        this.length = formats.length;
        // Only the sample MIME type is read here; media3 falls back to the container MIME type
        // when that gives an unknown type.
        this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
