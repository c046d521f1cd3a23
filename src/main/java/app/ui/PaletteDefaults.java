/*
 * Holds three shared f_2 instances built once at class initialization from a fixed int, a
 * SettingsScreenContent member and false.
 */
package app.ui;

import app.composition.f_2;

/**
 * Keyed composable lambda singletons.
 */
public abstract class PaletteDefaults {
    public static final f_2 primaryKey =
            new f_2(402206269, SettingsScreenContent.ScreenPlaceholder, false);

    public static final f_2 secondaryKey =
            new f_2(-1253203221, SettingsScreenContent.IconButtonBar, false);

    public static final f_2 tertiaryKey =
            new f_2(986934369, SettingsScreenContent.SetBackTopBarSecondary, false);

}
