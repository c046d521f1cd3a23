/*
 * Owns a render context, a gf_2 built with 7, and a Session created from that context.
 * markAllDirty walks the RenderEntry list held as the session's data and sets every entry's dirty
 * flag.
 */
package ui.render;

import com.google.android.gms.internal.measurement.gf_2;

import entries.RenderEntries;

import java.util.ArrayList;

import scene.RenderContext;

import app.diagnostics2.Session;

public final class RenderTree {

    public final RenderContext context;
    public final gf_2 buffer;
    public final Session session;

    public RenderTree(RenderContext context) {
        this.context = context;
        this.buffer = new gf_2(7);
        this.session = new Session(context);
    }

    public final void markAllDirty() {
        Session current = session;
        if (current != null) {
            ArrayList entries = (RenderEntries) current.data;
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                ((RenderEntry) entries.get(i)).dirty = true;
            }
        }
    }

}
