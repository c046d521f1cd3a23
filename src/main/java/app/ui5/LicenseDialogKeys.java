/*
 * Holds three shared c1.f_2 instances. Each one pairs a fixed int with a lambda from
 * SettingsComposables and false, and is created once when the class is initialised.
 */
package app.ui5;

public abstract class LicenseDialogKeys {
    public static final c1.f_2 primaryKey = new c1.f_2(402206269, SettingsComposables.configErrorLambda, false);
    public static final c1.f_2 secondaryKey = new c1.f_2(-1253203221, SettingsComposables.imageLambda, false);
    public static final c1.f_2 tertiaryKey = new c1.f_2(986934369, SettingsComposables.backIconLambda, false);
}
