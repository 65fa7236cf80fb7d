// Stand-in for media3 (a renderer not served here): the format of one track, as a Builder gives it.
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;
    public final String id;
    public final String label;
    public final String language;
    public final String codecs;
    public final String sampleMimeType;
    public final int selectionFlags;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int channelCount;
    public final float frameRate;

    private Format(Builder b) {
        id = b.id;
        label = b.label;
        // Kept as given, while the library's Format normalizes the language code.
        language = b.language;
        codecs = b.codecs;
        sampleMimeType = b.sampleMimeType;
        selectionFlags = b.selectionFlags;
        // Only the average bitrate; the library uses the peak bitrate when one is set, which this
        // Builder cannot take.
        bitrate = b.averageBitrate;
        width = b.width;
        height = b.height;
        channelCount = b.channelCount;
        frameRate = b.frameRate;
    }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private String codecs;
        private String sampleMimeType;
        private int selectionFlags;
        private int averageBitrate = NO_VALUE;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private int channelCount = NO_VALUE;
        private float frameRate = NO_VALUE;

        public Builder setId(String v) { id = v; return this; }

        public Builder setLabel(String v) { label = v; return this; }

        public Builder setLanguage(String v) { language = v; return this; }

        public Builder setCodecs(String v) { codecs = v; return this; }

        public Builder setSampleMimeType(String v) { sampleMimeType = v; return this; }

        public Builder setSelectionFlags(int v) { selectionFlags = v; return this; }

        public Builder setAverageBitrate(int v) { averageBitrate = v; return this; }

        public Builder setWidth(int v) { width = v; return this; }

        public Builder setHeight(int v) { height = v; return this; }

        public Builder setChannelCount(int v) { channelCount = v; return this; }

        public Builder setFrameRate(float v) { frameRate = v; return this; }

        public Format build() {
            return new Format(this);
        }
    }
}
