/*
 * Builds 29 static c1.f_2 values once at class initialization. Each one takes an int constant, a
 * shared content lambda from TypeScale, ActionButtonContent, ColorScheme2 or ComposeContentLambda,
 * and false. The field names do not describe what is drawn. Where the lambda is a
 * ComposeContentLambda, its index decides the content, as noted on those fields, so look at the
 * wrapped lambda before reusing a field by its name.
 */
package app.ui5;

/**
 * Composable lambdas built from the content lambdas of this package.
 */
public abstract class ComposableRegistry {

    public static final c1.f_2 primaryText =
            new c1.f_2(596381767,  TypeScale.D, false);

    public static final c1.f_2 secondaryText =
            new c1.f_2(-1322540214, ActionButtonContent.d, false);

    public static final c1.f_2 subtitleText =
            new c1.f_2(-638579508, ActionButtonContent.k, false);

    /**
     * Wraps ComposeContentLambda index 7, which draws the lic_inactive_title string as text, not a
     * surface.
     */
    public static final c1.f_2 accentSurface =
            new c1.f_2(-1177689839, ComposeContentLambda.inactiveLicenseTitle, false);

    public static final c1.f_2 errorSurface =
            new c1.f_2(-28121367,  ActionButtonContent.l, false);

    public static final c1.f_2 dividerColor =
            new c1.f_2(655839339,  ActionButtonContent.m, false);

    /**
     * Index 8 draws the main_vpn_lockdown_title string as text.
     */
    public static final c1.f_2 iconTint =
            new c1.f_2(116729008,  ComposeContentLambda.vpnLockdownTitle, false);

    /**
     * Index 9 draws the main_vpn_lockdown_message string as text.
     */
    public static final c1.f_2 buttonLabel =
            new c1.f_2(-1688774287, ComposeContentLambda.vpnLockdownMessage, false);

    public static final c1.f_2 listItemText =
            new c1.f_2(1835977464, ActionButtonContent.n, false);

    public static final c1.f_2 warningText =
            new c1.f_2(-445627338, TypeScale.E, false);

    public static final c1.f_2 headerText =
            new c1.f_2(-294758703, ColorScheme2.G, false);

    public static final c1.f_2 footerText =
            new c1.f_2(193958965,  TypeScale.F, false);

    public static final c1.f_2 tooltipText =
            new c1.f_2(-1257536063, TypeScale.G, false);

    public static final c1.f_2 captionText =
            new c1.f_2(1075314785, ColorScheme2.H, false);

    public static final c1.f_2 badgeText =
            new c1.f_2(580291674,  TypeScale.H, false);

    public static final c1.f_2 linkText =
            new c1.f_2(-458292900, ActionButtonContent.b, false);

    /**
     * Index 0 draws the main_download_configuration_title string as text.
     */
    public static final c1.f_2 hintText =
            new c1.f_2(126800481,  ComposeContentLambda.downloadConfigTitle, false);

    /**
     * Index 1 draws the main_url string as text.
     */
    public static final c1.f_2 codeText =
            new c1.f_2(406432124,  ComposeContentLambda.urlPanel, false);

    public static final c1.f_2 chipText =
            new c1.f_2(-899634622, ActionButtonContent.c, false);

    /**
     * Index 2 draws the main_repository_url string as text.
     */
    public static final c1.f_2 toggleText =
            new c1.f_2(1541910380, ComposeContentLambda.repositoryUrlPanel, false);

    /**
     * Index 3 draws nothing; its branch only evaluates the skip test.
     */
    public static final c1.f_2 tabText =
            new c1.f_2(1346675795, ComposeContentLambda.emptyPanel, false);

    public static final c1.f_2 menuText =
            new c1.f_2(-204978700, ActionButtonContent.e, false);

    /**
     * Index 4 draws the main_wifi_upload_title string as text.
     */
    public static final c1.f_2 dialogText =
            new c1.f_2(-838594609, ComposeContentLambda.wifiUploadTitle, false);

    /**
     * Index 5 draws nothing, the same as the lambda behind tabText.
     */
    public static final c1.f_2 snackbarText =
            new c1.f_2(2068502845, ComposeContentLambda.blankPanel, false);

    public static final c1.f_2 switchText =
            new c1.f_2(1621103676, ActionButtonContent.f, false);

    /**
     * Index 6 draws the main_search_policies string as text.
     */
    public static final c1.f_2 sliderText =
            new c1.f_2(-113507758, ComposeContentLambda.searchPolicies, false);

    public static final c1.f_2 pickerText =
            new c1.f_2(1127100809, ActionButtonContent.g, false);

    public static final c1.f_2 stepperText =
            new c1.f_2(1831810884, ActionButtonContent.h, false);

    public static final c1.f_2 progressText =
            new c1.f_2(350104888,  ActionButtonContent.j, false);
}
