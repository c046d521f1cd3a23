/*
 * Three static c1.f_2 values are built once at class initialization from shared
 * ComposeContentLambda instances. The lambda behind bodySlot (index 11) passes headerSlot to
 * ThemeDefaults.themedSurface.
 */
package app.ui5;

/**
 * Composable lambdas built from {@link ComposeContentLambda} instances.
 */
public abstract class ComposableHolder {

    public static final c1.f_2 headerSlot =
            new c1.f_2(-804630371, ComposeContentLambda.settingsPanel, false);

    public static final c1.f_2 bodySlot =
            new c1.f_2(-1663473589, ComposeContentLambda.licenseDialog, false);

    public static final c1.f_2 footerSlot =
            new c1.f_2(920272833,  ComposeContentLambda.setBackButton, false);
}
