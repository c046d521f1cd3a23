/*
 * Holds one static c1.f_2, created at class load from BackButtonComposable.setBackAlt.
 */
package app.ui;

public abstract class DefaultThemeHolder {
    public static final c1.f_2 instance = new c1.f_2(-286079974, BackButtonComposable.setBackAlt, false);
}
