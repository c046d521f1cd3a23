/*
 * Holds two shared c1.f_2 values, built once when the class loads, each wrapping another class's
 * default content.
 */
package app.tunnel;

public abstract class ComposableConstants {
   public static final c1.f_2 primary = new c1.f_2(719317559, DashActionContent.BACK_FALLBACK, false);
   public static final c1.f_2 secondary = new c1.f_2(992352471, FlushRunnable.DEFAULT, false);
}
