// Stand-in for media3 (a renderer not served here): a media item keeps its URI, MIME type and live configuration.
package androidx.media3.common;

import android.net.Uri;

/**
 * Keeps only the local and live configuration, unlike media3, whose MediaItem also carries a media
 * ID, metadata and clipping settings, and compares by value.
 */
public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(LocalConfiguration localConfiguration, LiveConfiguration liveConfiguration) {
        this.localConfiguration = localConfiguration;
        this.liveConfiguration = liveConfiguration;
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private LiveConfiguration liveConfiguration = LiveConfiguration.UNSET;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setLiveConfiguration(LiveConfiguration liveConfiguration) {
            this.liveConfiguration = liveConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType), liveConfiguration);
        }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        private LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    /** Offsets behind the live edge and the speed range; unset values are C.TIME_UNSET and -Float.MAX_VALUE. */
    public static final class LiveConfiguration {
        /**
         * There is no equals here, so two configurations built from the same values are different
         * objects, unlike media3, which compares them field by field.
         */
        public static final LiveConfiguration UNSET = new Builder().build();
        public final long targetOffsetMs;
        public final long minOffsetMs;
        public final long maxOffsetMs;
        public final float minPlaybackSpeed;
        public final float maxPlaybackSpeed;

        private LiveConfiguration(Builder b) {
            targetOffsetMs = b.targetOffsetMs;
            minOffsetMs = b.minOffsetMs;
            maxOffsetMs = b.maxOffsetMs;
            minPlaybackSpeed = b.minPlaybackSpeed;
            maxPlaybackSpeed = b.maxPlaybackSpeed;
        }

        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET;
            private long minOffsetMs = C.TIME_UNSET;
            private long maxOffsetMs = C.TIME_UNSET;
            private float minPlaybackSpeed = -Float.MAX_VALUE;
            private float maxPlaybackSpeed = -Float.MAX_VALUE;

            public Builder setTargetOffsetMs(long v) {
                targetOffsetMs = v;
                return this;
            }

            public Builder setMinOffsetMs(long v) {
                minOffsetMs = v;
                return this;
            }

            public Builder setMaxOffsetMs(long v) {
                maxOffsetMs = v;
                return this;
            }

            public Builder setMinPlaybackSpeed(float v) {
                minPlaybackSpeed = v;
                return this;
            }

            public Builder setMaxPlaybackSpeed(float v) {
                maxPlaybackSpeed = v;
                return this;
            }

            public LiveConfiguration build() {
                return new LiveConfiguration(this);
            }
        }
    }
}
