package unnamed;

import android.graphics.Paint;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

/**
 * Holds the measured width and ascent of a string for the paint that is set. measure needs paint
 * set first for a non-null string. A null string gives zero for both values. Either way dirty is
 * cleared. Font metrics report ascent as a negative distance above the baseline, so its absolute
 * value is stored.
 */
public final class TextMeasurer {
    public MeasureListener listener;
    public TextPaint paint;
    public boolean dirty;
    public float width;
    public float ascent;
    public TextStyle textStyle;
    public WeakReference viewRef;

    public final void measure(String str) {
        if (str == null) {
            this.width = 0.0f;
        } else {
            this.width = this.paint.measureText(str, 0, str.length());
        }
        if (str != null) {
            this.ascent = Math.abs(this.paint.getFontMetrics().ascent);
        } else {
            this.ascent = 0.0f;
        }
        this.dirty = false;
    }
}
