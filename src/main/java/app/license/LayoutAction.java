/*
 * Compose callback that redraws one of two LicenseVisuals composables using the captured scale,
 * modifier, flags and limit; mode 0 picks primary, and every other mode picks secondary.
 */
package app.license;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LayoutAction implements Function2 {

    public final int mode;
    public final float scale;
    public final Modifier target;
    public final int flags;
    public final int limit;

    public LayoutAction(float scale, Modifier target, int flags, int limit, int mode) {
        this.mode = mode;
        this.scale = scale;
        this.target = target;
        this.flags = flags;
        this.limit = limit;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // The changed argument is only unboxed and then dropped. Both branches instead pass on the
        // captured flags, with the lowest bit set and run through updateChangedFlags.
        switch (mode) {
            case 0: {
                int changed = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                LicenseVisuals.primary(this.scale, this.target, composer, changed, this.limit);
                break;
            }
            default: {
                int changed = RecomposeScopeImplKt.updateChangedFlags(this.flags | 1);
                LicenseVisuals.secondary(this.scale, this.target, composer, changed, this.limit);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
