/*
 * Keeps a process-wide table of integer colors keyed 1 to 66 and a list of weakly held
 * RenderContext listeners. Whenever a color actually changes, each live listener is refreshed: a
 * RenderObserver is queued on its pendingTasks, its layout state is reset and it is invalidated. A
 * context registered through addListener gets the same refresh at once.
 */
package themecolors;

import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import sg.RenderContext;

public final class ThemeColorRegistry {
    /**
     * The colors and listeners field initializers run before the constructor body. So the seeding
     * loop can call setColor, and it notifies no one because the list is still empty.
     */
    public static final ThemeColorRegistry INSTANCE = new ThemeColorRegistry();
    public final SparseIntArray colors = new SparseIntArray();
    /**
     * Weak references let a RenderContext be collected while still listed. Cleared entries are
     * pruned during setColor, not in addListener.
     */
    public final ArrayList<WeakReference<RenderContext>> listeners = new ArrayList<>();

    public ThemeColorRegistry() {
        // Keys run from 1 to 66 inclusive. Starting from colors.get(i), which returns 0 for a key
        // not yet present, leaves 0 for keys no case names, such as 32 to 34 and 61.
        for (int i = 1; i <= 66; i++) {
            int color = colors.get(i);
            switch (i) {
                case 1: case 3:
                    color = -286331154;
                    break;
                case 2: case 45:
                    color = -11513776;
                    break;
                case 4: case 17: case 19: case 20: case 63:
                    color = -1;
                    break;
                case 5: case 64:
                    color = -13421773;
                    break;
                case 6: case 52:
                    color = 759124405;
                    break;
                case 7:
                    color = -581734914;
                    break;
                case 8:
                    color = -11309570;
                    break;
                case 9:
                    color = 268435456;
                    break;
                case 10: case 42: case 43: case 50: case 58:
                    color = -16777216;
                    break;
                case 11:
                    color = -2565928;
                    break;
                case 12:
                    color = -14210774;
                    break;
                case 13: case 18: case 30: case 57:
                    color = 0;
                    break;
                case 14:
                    color = -2236963;
                    break;
                case 15: case 38:
                    color = -6710887;
                    break;
                case 16: case 39:
                    color = -587202560;
                    break;
                case 21:
                    color = -14575885;
                    break;
                case 22:
                    color = -5723992;
                    break;
                case 23:
                    color = -16750890;
                    break;
                case 24:
                    color = -16744320;
                    break;
                case 25:
                    color = -11243910;
                    break;
                case 26: case 28: case 59:
                    color = -16537100;
                    break;
                case 27:
                    color = -2080517;
                    break;
                case 29:
                    color = -256;
                    break;
                case 31:
                    color = -288568116;
                    break;
                case 35:
                    color = -1426128896;
                    break;
                case 36:
                    color = -1426067200;
                    break;
                case 37:
                    color = 1711341329;
                    break;
                case 40:
                    color = -12627531;
                    break;
                case 41: case 49:
                    color = 486539264;
                    break;
                case 44: case 51:
                    color = -1118482;
                    break;
                case 46:
                    color = 1725816285;
                    break;
                case 47:
                    color = -1428300323;
                    break;
                case 48:
                    color = -3355444;
                    break;
                case 53: case 60: case 65:
                    color = -65794;
                    break;
                case 54:
                    color = -12434878;
                    break;
                case 55:
                    color = -10395295;
                    break;
                case 56:
                    color = -12409355;
                    break;
                case 62:
                    color = -1728053248;
                    break;
                case 66:
                    color = -7829368;
                    break;
            }
            // A missing key reads as 0 and setColor skips equal values. So keys seeded with 0 (13,
            // 18, 30, 57 and the unnamed ones) are never stored, yet get still returns 0 for them.
            setColor(i, color);
        }
    }

    public final void addListener(RenderContext renderContext) {
        for (int i = 0; i < this.listeners.size(); i++) {
            // References are compared by identity. A cleared reference yields null, so it never
            // matches a non-null context, and a context already listed is neither added nor
            // refreshed again.
            if (this.listeners.get(i).get() == renderContext) {
                return;
            }
        }
        this.listeners.add(new WeakReference<>(renderContext));
        // A new listener is refreshed in the same three steps setColor uses, so it picks up the
        // current table without waiting for a change.
        ig.RenderObserver renderObserver = new ig.RenderObserver(renderContext);
        renderContext.pendingTasks.add(renderObserver);
        renderContext.layoutState.reset();
        renderContext.invalidate();
    }

    public final void setColor(int i, int i2) {
        // Writing the value already held does nothing: nothing is stored and no listener is
        // touched.
        if (this.colors.get(i) != i2) {
            this.colors.put(i, i2);
            // An Iterator is used so that dead references can be dropped with it.remove() during
            // the pass without skipping entries.
            Iterator<WeakReference<RenderContext>> it = this.listeners.iterator();
            while (it.hasNext()) {
                RenderContext renderContext = it.next().get();
                if (renderContext != null) {
                    ig.RenderObserver observer = new ig.RenderObserver(renderContext);
                    renderContext.pendingTasks.add(observer);
                    renderContext.layoutState.reset();
                    renderContext.invalidate();
                } else {
                    it.remove();
                }
            }
        }
    }
}
