/*
 * Puts fifteen composable content bodies into one Function2 class, and each invoke picks one by
 * the index fixed in the constructor. The public static instances cover indices 0 to 14 and are
 * shared by ComposableHolder and ComposableRegistry. Every branch casts the first argument to
 * u0.p_2 and reads the second as a Number, then either calls composer.T() or draws its content.
 * The content is one of these: a string resource as text (0–2, 4, 6–9), nothing (3, 5), the side
 * panel (10), themedSurface with headerSlot (11), or a back element built from a string, a value
 * read from the composer and a ModifierFactory result (12–14).
 */
package app.ui5;

import app.ui2.ThemeDefaults;
import app.util2.ModifierFactory;
import app.util2.StringResources;
import com.calreza.chute.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Composable content lambdas, one shared instance per index.
 * {@link #invoke} selects the content by {@link #index}.
 */
public final class ComposeContentLambda implements Function2 {

    /** Text of {@code R.string.main_download_configuration_title}. */
    public static final ComposeContentLambda downloadConfigTitle  = new ComposeContentLambda(0);

    /** Text of {@code R.string.main_url}. */
    public static final ComposeContentLambda urlPanel             = new ComposeContentLambda(1);

    /** Text of {@code R.string.main_repository_url}. */
    public static final ComposeContentLambda repositoryUrlPanel   = new ComposeContentLambda(2);

    /** Empty content. */
    public static final ComposeContentLambda emptyPanel           = new ComposeContentLambda(3);

    /** Text of {@code R.string.main_wifi_upload_title}. */
    public static final ComposeContentLambda wifiUploadTitle      = new ComposeContentLambda(4);

    /** Empty content. */
    public static final ComposeContentLambda blankPanel           = new ComposeContentLambda(5);

    /** Text of {@code R.string.main_search_policies}. */
    public static final ComposeContentLambda searchPolicies       = new ComposeContentLambda(6);

    /** Text of {@code R.string.lic_inactive_title}. */
    public static final ComposeContentLambda inactiveLicenseTitle  = new ComposeContentLambda(7);

    /** Text of {@code R.string.main_vpn_lockdown_title}. */
    public static final ComposeContentLambda vpnLockdownTitle       = new ComposeContentLambda(8);

    /** Text of {@code R.string.main_vpn_lockdown_message}. */
    public static final ComposeContentLambda vpnLockdownMessage     = new ComposeContentLambda(9);

    /** Renders the side panel. */
    public static final ComposeContentLambda settingsPanel          = new ComposeContentLambda(10);

    /** Shows {@link ComposableHolder#headerSlot} through the app theme. */
    public static final ComposeContentLambda licenseDialog          = new ComposeContentLambda(11);

    /** Back-navigation element described by {@code R.string.set_back}. */
    public static final ComposeContentLambda setBackButton          = new ComposeContentLambda(12);

    /** Back-navigation element described by {@code R.string.set_back}. */
    public static final ComposeContentLambda setBackButtonAlt       = new ComposeContentLambda(13);

    /** Back-navigation element described by {@code R.string.wifi_back}. */
    public static final ComposeContentLambda wifiBackButton         = new ComposeContentLambda(14);

    /** Index selecting the content. */
    public final int index;

    /** Constructs a lambda bound to the given index. */
    public ComposeContentLambda(int index) {
        // Any int is accepted. An index outside 0–13, including a negative one, falls to the
        // default branch and draws the wifi_back element.
        this.index = index;
    }

    /**
     * In every branch the first argument must be a u0.p_2 and the second a Number; otherwise the
     * cast throws before anything is drawn.
     */
    @Override
    public Object invoke(Object composerRaw, Object changedRaw) {
        // Every branch skips its content when nothing changed and the composer allows skipping.
        switch (index) {
            case 0: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                // The mask keeps the low two bits of changed: 2 and 6 both give 2, so composer.C()
                // is consulted. For 0, 1 or 3 the test fails and the text is drawn without calling
                // C(), because && stops at the first false operand.
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // Only the label and the composer differ between the text branches. The other
                    // sixteen arguments to r0.x5_2.b are the same constants, so a change to them
                    // must be repeated in every text branch.
                    String label = StringResources.stringResource(R.string.main_download_configuration_title, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            case 1: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String label = StringResources.stringResource(R.string.main_url, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            case 2: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String label = StringResources.stringResource(R.string.main_repository_url, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            // Index 3 has no else part: when the skip test fails it draws nothing and still
            // returns Unit.
            case 3: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                }
                return Unit.INSTANCE;
            }

            case 4: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String label = StringResources.stringResource(R.string.main_wifi_upload_title, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            // Same empty body as index 3.
            case 5: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                }
                return Unit.INSTANCE;
            }

            case 6: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String label = StringResources.stringResource(R.string.main_search_policies, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            case 7: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String label = StringResources.stringResource(R.string.lic_inactive_title, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            case 8: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String label = StringResources.stringResource(R.string.main_vpn_lockdown_title, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            case 9: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String label = StringResources.stringResource(R.string.main_vpn_lockdown_message, composer);
                    r0.x5_2.b(label, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return Unit.INSTANCE;
            }

            case 10: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // Passes 0 as the first argument of SidePanel and the composer as the second.
                    SidePanelKt.SidePanel(0, composer);
                }
                return Unit.INSTANCE;
            }

            case 11: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // headerSlot was built from settingsPanel (index 10), so this branch hands the
                    // side-panel lambda, wrapped in c1.f_2, to themedSurface.
                    ThemeDefaults.themedSurface(ComposableHolder.headerSlot, composer, 6);
                }
                return Unit.INSTANCE;
            }

            case 12: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String title = StringResources.stringResource(R.string.set_back, composer);
                    // composer.j is read with the key r0.b1_2.a and cast to r0.z0_2, so a value of
                    // another type throws ClassCastException here. Its field o becomes the fourth
                    // argument of r0.v1_2.b.
                    r0.z0_2 colors = (r0.z0_2) composer.j(r0.b1_2.a);
                    r0.v1_2.b(ModifierFactory.create(), title, null, colors.o, composer, 0, 4);
                }
                return Unit.INSTANCE;
            }

            // Identical to index 12; both draw the set_back element.
            case 13: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String title = StringResources.stringResource(R.string.set_back, composer);
                    r0.z0_2 colors = (r0.z0_2) composer.j(r0.b1_2.a);
                    r0.v1_2.b(ModifierFactory.create(), title, null, colors.o, composer, 0, 4);
                }
                return Unit.INSTANCE;
            }

            // Reached by index 14 and by any index not matched above.
            default: {
                u0.p_2 composer = (u0.p_2) composerRaw;
                if ((((Number) changedRaw).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    String title = StringResources.stringResource(R.string.wifi_back, composer);
                    r0.z0_2 colors = (r0.z0_2) composer.j(r0.b1_2.a);
                    r0.v1_2.b(ModifierFactory.create(), title, null, colors.o, composer, 0, 4);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
