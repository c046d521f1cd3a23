/*
 * Draws a license banner using a stored license state, a show-text flag, a click handler and a
 * horizontal padding. Each call to invoke either only calls T() on the composer or passes these
 * values to LicenseComponents.LicenseBanner.
 */
package app.ui5;

import app.util2.LicenseComponents;

import app.license.ExpiryStatus;
import app.license.LicenseState2;

public final class ExpiryChipContent implements ci.Function2 {
    public final LicenseState2 badge;
    public final boolean showText;
    public final ci.Thunk onClick;
    public final float padding;

    public ExpiryChipContent(LicenseState2 badge, boolean showText, ci.Thunk onClick, float padding) {
        this.badge = badge;
        this.showText = showText;
        this.onClick = onClick;
        this.padding = padding;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        u0.p_2 composer = (u0.p_2) composerObject;
        // The banner is skipped only when the low two bits of changed equal 2 and C() returns
        // true. Any other pattern, such as 0 or 3, builds it.
        if ((((Number) changed).intValue() & 3) == 2 && composer.C()) {
            composer.T();
        } else {
            // The status is always EXPIRES_SOON, whatever badge holds. Only the badge's
            // expiresAtMillis is read.
            ExpiryStatus expiryStatus = ExpiryStatus.EXPIRES_SOON;
            long expiresAt = this.badge.expiresAtMillis;
            // LicenseBanner takes a hide flag, so showText is negated here.
            boolean hideText = !this.showText;
            composer.Z(1595415393);
            Object remembered = composer.N();
            if (remembered == u0.l_2.a) {
                remembered = new q5.IndexedThunk(12);
                composer.k0(remembered);
            }
            ci.Thunk thunk = (ci.Thunk) remembered;
            composer.p(false);
            z.z0_2 paddingValues = androidx.compose.foundation.layout.c_2.c(13, this.padding, 0.0f);
            LicenseComponents.LicenseBanner(expiryStatus, expiresAt, hideText, this.onClick, thunk, paddingValues, composer, 24582, 0);
        }
        return nh.Unit.INSTANCE;
    }
}
