/*
 * Provides two shared drag constants and a helper that resets masked flags and appends a
 * DraggableElement to the given modifier.
 */
package gestures;

import androidx.compose.foundation.gestures.DraggableElement;

public abstract class DraggableDefaults {
    public static final of.l0_2 DEFAULT_DRAG_ORIENTATION = new of.l0_2(3, null, 1);
    public static final of.l0_2 NO_START_DRAG = new of.l0_2(3, null, 2);

    public static g1.r_2 draggable$default(g1.r_2 modifier, j6.c_2 state, t0_2 orientation, boolean enabled, boolean startImmediately, di.f_2 onDragStopped, boolean reverseDirection, int mask) {
        // Bits in the mask select the default for each optional argument
        if ((mask & 4) != 0) {
            enabled = true;
        }
        if ((mask & 16) != 0) {
            startImmediately = false;
        }
        if ((mask & 128) != 0) {
            reverseDirection = false;
        }
        // The element always gets null as its fourth argument and DEFAULT_DRAG_ORIENTATION as its
        // sixth; e.g. mask 20 forces enabled true and startImmediately false but keeps
        // reverseDirection as passed.
        return modifier.e(new DraggableElement(state, orientation, enabled, null, startImmediately, DEFAULT_DRAG_ORIENTATION, onDragStopped, reverseDirection));
    }
}
