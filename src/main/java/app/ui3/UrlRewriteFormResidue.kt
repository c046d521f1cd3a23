package app.ui3

import android.view.ViewGroup

/**
 * Reuses the first existing q0.h_2 child, so repeated calls on one group do not add more overlays.
 */
fun ensureOverlayChild(group: ViewGroup): q0.h_2 { for (i in 0 until group.childCount) { val c = group.getChildAt(i); if (c is q0.h_2) return c }; val overlay = q0.h_2(group.context); group.addView(overlay); return overlay }
