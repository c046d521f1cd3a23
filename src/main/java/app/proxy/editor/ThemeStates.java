/*
 * Creates two shared static instances when the class loads, each from its own constants.
 */
package app.proxy.editor;

public abstract class ThemeStates {
    public static final c1.f_2 lightTheme = new c1.f_2(-266542951, SettingKey.b, false);
    public static final c1.f_2 darkTheme = new c1.f_2(241740304, SettingKey.c, false);
}
