// Stand-in for media3 (a renderer not served here): MIME type names and the track type of a sample type.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";
    public static final String APPLICATION_RTSP = "application/x-rtsp";

    private MimeTypes() {
    }

    /** video/ and audio/ by their prefix; the text/ and application/ sample types are subtitles. */
    public static int getTrackType(String sampleMimeType) {
        if (sampleMimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (sampleMimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (sampleMimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        // Every application/ type counts as text in this stub, unlike media3, which gives text
        // only to known subtitle types.
        return sampleMimeType.startsWith("text/") || sampleMimeType.startsWith("application/")
                ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
    }
}
