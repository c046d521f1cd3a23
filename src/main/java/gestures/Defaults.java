/*
 * Holds a shared singleton, one options value built once, and an empty a_2.
 */
package gestures;

public final class Defaults {
    public static final Defaults INSTANCE = new Defaults();
    public static final t.r0_2 defaultOptions = t.d.m(7, null);
    public static final a_2 emptyInstance = new a_2();
}
