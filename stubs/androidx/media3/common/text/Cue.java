/*
 * Stand-in for AndroidX media3, which no registry here serves: written from this project's callers,
 * with only the members they use.
 */
package androidx.media3.common.text;

import android.graphics.Bitmap;

/** One subtitle cue: text or a bitmap, with its placement. */
public final class Cue {
    public static final float DIMEN_UNSET = -Float.MAX_VALUE;
    public static final int TYPE_UNSET = Integer.MIN_VALUE;

    public final CharSequence text;
    public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final float size;
    public final float bitmapHeight;

    /**
     * Nothing checks that exactly one of text and bitmap is set, so a cue with both or neither is
     * accepted here, while media3's Cue rejects those.
     */
    private Cue(Builder b) {
        text = b.text;
        bitmap = b.bitmap;
        line = b.line;
        lineType = b.lineType;
        lineAnchor = b.lineAnchor;
        position = b.position;
        positionAnchor = b.positionAnchor;
        size = b.size;
        bitmapHeight = b.bitmapHeight;
    }

    public static final class Builder {
        private CharSequence text;
        private Bitmap bitmap;
        private float line = DIMEN_UNSET;
        private int lineType = TYPE_UNSET;
        private int lineAnchor = TYPE_UNSET;
        private float position = DIMEN_UNSET;
        private int positionAnchor = TYPE_UNSET;
        private float size = DIMEN_UNSET;
        private float bitmapHeight = DIMEN_UNSET;

        public Builder setText(CharSequence value) { text = value; return this; }

        public Builder setBitmap(Bitmap value) { bitmap = value; return this; }

        public Builder setPosition(float value) { position = value; return this; }

        public Builder setSize(float value) { size = value; return this; }

        public Cue build() { return new Cue(this); }
    }
}
