/*
 * Draws one of two text buttons through a two-argument callback, picking the string resource by
 * kind and running. Kind 0 shows ef_tailscale_tunnel_running when running is true and
 * ef_tailscale_verify_configuration otherwise. Any other kind shows ef_tailscale_running_warning
 * or ef_tailscale_registration_warning on the same test. Each call returns Unit.
 */
package app.proxy.editor;

import com.calreza.chute.R;

import update.UpdateUtils;
import di.Function2;
import oh.Unit;
import r0.ActionButton;
import u0.Composer;

public final class RunningWarningContent implements Function2 {
    public final boolean running;

    /**
     * The int argument becomes kind, which decides which pair of string resources invoke chooses
     * from.
     */
    public RunningWarningContent(boolean z, int i) {
        this.kind = i;
        this.running = z;
    }

    public final int kind;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0: {
                int integer = ((Number) obj2).intValue();
                Composer composer = (Composer) obj;
                // The second argument is a flag word. The body is skipped only when its low two
                // bits equal 2 and the composer reports skipping: 6 & 3 is 2, so 6 can skip, while
                // 5 & 3 is 1, so 5 always draws.
                if ((integer & 3) != 2 || !composer.getSkipping()) {
                    // Only the text varies; every other argument is a fixed literal, the same in
                    // both branches.
                    ActionButton.render(UpdateUtils.getStringRes(this.running ? R.string.ef_tailscale_tunnel_running : R.string.ef_tailscale_verify_configuration, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }

            default: {
                int integer = ((Number) obj2).intValue();
                Composer composer2 = (Composer) obj;
                if ((integer & 3) != 2 || !composer2.getSkipping()) {
                    ActionButton.render(UpdateUtils.getStringRes(this.running ? R.string.ef_tailscale_running_warning : R.string.ef_tailscale_registration_warning, composer2), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
