/*
 * Produces licence notice text for a captured LicenseVariant when invoked with a composer and an
 * int of change bits. Mode 0 picks a title string and any other mode picks a message string.
 * Either way, the string is looked up through b9.r_2.b with the composer and passed to r0.x5_2.b
 * with null, zero and false for the other arguments and the mask 131070. When the low two bits of
 * the int equal 2 and composer.C() returns true, only composer.T() is called and no text is looked
 * up.
 */
package app.ui5;

import app.license.LicenseVariant;

import com.calreza.chute.R;

public final class LicenseNoticeContent implements ci.e_2 {
    public final int mode;
    public final LicenseVariant variant;

    public LicenseNoticeContent(LicenseVariant licenseVariant, int i) {
        this.mode = i;
        this.variant = licenseVariant;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        int titleRes;
        int messageRes;
        switch (this.mode) {
            case 0:
                u0.p_2 composer = (u0.p_2) obj;
                int changed = ((Number) obj2).intValue();
                // Worked example: changed = 6 gives 6 & 3 = 2, so the title is skipped whenever
                // composer.C() is true. changed = 3 gives 3, so the title is always built.
                if ((changed & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    LicenseVariant licenseVariant = this.variant;
                    // Only CLOCK gets its own title. Every other variant, and also a null variant
                    // because the == test is then false, gets the generic notice title.
                    if (licenseVariant == LicenseVariant.CLOCK) {
                        titleRes = R.string.lic_banner_clock_title;
                    } else {
                        titleRes = R.string.lic_notice_title;
                    }
                    r0.x5_2.b(b9.r_2.b(titleRes, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070);
                }
                return nh.x_2.a;
            default:
                u0.p_2 composer2 = (u0.p_2) obj;
                int changed2 = ((Number) obj2).intValue();
                if ((changed2 & 3) == 2 && composer2.C()) {
                    composer2.T();
                } else {
                    // The message is chosen by ordinal, so the cases follow the declaration order
                    // of the LicenseVariant constants, and reordering the enum changes which
                    // message each variant shows. Ordinals 0 to 8 each have a message and any
                    // other ordinal throws a7.k0_2. A null variant throws NullPointerException
                    // here, unlike in the title branch.
                    switch (this.variant.ordinal()) {
                        case 0:
                            messageRes = R.string.lic_notice_revoked_message;
                            break;
                        case 1:
                            messageRes = R.string.lic_notice_trial_ended_message;
                            break;
                        case 2:
                            messageRes = R.string.lic_notice_seats_full_message;
                            break;
                        case 3:
                            messageRes = R.string.lic_notice_other_device_message;
                            break;
                        case 4:
                            messageRes = R.string.lic_notice_invalid_message;
                            break;
                        case 5:
                            messageRes = R.string.lic_banner_expired_message;
                            break;
                        case 6:
                            messageRes = R.string.lic_banner_upgrade_message;
                            break;
                        case 7:
                            messageRes = R.string.lic_banner_clock_message;
                            break;
                        case 8:
                            messageRes = R.string.lic_notice_unreadable_message;
                            break;
                        default:
                            throw new a7.k0_2(false, 12);
                    }
                    r0.x5_2.b(b9.r_2.b(messageRes, composer2), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer2, 0, 0, 131070);
                }
                return nh.x_2.a;
        }
    }
}
