/*
 * Renders one line of settings text inside a composition. The active flag chooses between two
 * string resources, and the variant picks which pair.
 */
package app.settings;

import app.util2.StringResources;
import com.calreza.chute.R;
import core.Unit;
import functions.Function2;
import runtime.Composer;
import widgets.SettingsText;

public final class TunnelMessageContent implements Function2 {
    public final boolean active;
    public final int variant;

    /**
     * The flag comes first and the variant second in the constructor.
     */
    public TunnelMessageContent(boolean z, int i) {
        this.variant = i;
        this.active = z;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                // Compose skip check: when the low two bits of the change flags equal 2 (for
                // example 6 & 3 = 2) and the composer allows skipping, the previous output is
                // kept. A value such as 3 forces the text to be emitted again.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                // Variant 0 shows the tunnel-running text when active and the verify-configuration
                // text otherwise.
                SettingsText.Text(StringResources.getString(this.active ? R.string.ef_tailscale_tunnel_running : R.string.ef_tailscale_verify_configuration, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                // Variant 1 pairs the running warning with the registration warning.
                SettingsText.Text(StringResources.getString(this.active ? R.string.ef_tailscale_running_warning : R.string.ef_tailscale_registration_warning, composer2), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                return Unit.INSTANCE;
            default:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                // Any other variant switches between the code-reset title and the code title.
                SettingsText.Text(StringResources.getString(this.active ? R.string.lic_code_reset_title : R.string.lic_code_title, composer3), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer3, 0, 0, 131070);
                return Unit.INSTANCE;
        }
    }
}
