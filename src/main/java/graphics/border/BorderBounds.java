/*
 * Mutable holder pairing a rectangle with an integer style code, initially zero.
 */
package graphics.border;

import android.graphics.RectF;

public final class BorderBounds {
    public final RectF bounds = new RectF();
    public int style = 0;
}
