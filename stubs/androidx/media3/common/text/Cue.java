// Stand-in for media3 (a renderer not served here): one subtitle cue, text or bitmap, and where it goes.
package androidx.media3.common.text;

import android.graphics.Bitmap;
import android.text.Layout;

public final class Cue {
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;
    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final float size;

    private Cue(Builder b) {
        text = b.text;
        textAlignment = b.textAlignment;
        bitmap = b.bitmap;
        line = b.line;
        lineType = b.lineType;
        lineAnchor = b.lineAnchor;
        position = b.position;
        size = b.size;
    }

    public static final class Builder {
        private CharSequence text;
        private Layout.Alignment textAlignment;
        private Bitmap bitmap;
        private float line = DIMEN_UNSET;
        private int lineType = TYPE_UNSET;
        private int lineAnchor = TYPE_UNSET;
        private float position = DIMEN_UNSET;
        private float size = DIMEN_UNSET;

        public Builder setText(CharSequence v) { text = v; return this; }

        public Builder setTextAlignment(Layout.Alignment v) { textAlignment = v; return this; }

        public Builder setBitmap(Bitmap v) { bitmap = v; return this; }

        public Builder setLine(float v, int lineType) { line = v; this.lineType = lineType; return this; }

        public Builder setLineAnchor(int v) { lineAnchor = v; return this; }

        public Builder setPosition(float v) { position = v; return this; }

        public Builder setSize(float v) { size = v; return this; }

        public Cue build() {
            // Any mix of text and bitmap is accepted here; media3's Cue throws unless exactly one
            // of text and bitmap is set.
            return new Cue(this);
        }
    }
}
