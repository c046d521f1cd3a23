/*
 * Mutable holder pairing a RenderNode and an id with a dirty flag.
 */
package ui.render;

import android.graphics.RenderNode;

public final class RenderEntry {

    public RenderNode node;
    public int id;

    public boolean dirty;
}
