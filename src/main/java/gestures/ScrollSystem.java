/*
 * Creates two shared scroll objects once at class load, the first seeded with d.b.
 */
package gestures;

public abstract class ScrollSystem {
    public static final u0.z_2 SCROLL_STATE;
    public static final e_2 SCROLL_CONFIG;

    static {
        d defaultValue = d.b;
        SCROLL_STATE = new u0.z_2(defaultValue);
        SCROLL_CONFIG = new e_2();
    }
}
