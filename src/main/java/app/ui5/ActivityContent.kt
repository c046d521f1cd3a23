/*
 * Supplies the three click callbacks that upsellSlot needs and forwards the enabled and visible
 * flags with the slot's index, width.a and modifier. invoke first folds change bits for its three
 * inputs into flags and may call T instead of rendering. Otherwise it builds or reuses each
 * callback before calling upsellSlot.
 */
package app.ui5

import com.calreza.chute.MainActivity
import app.license.upsellSlot

/**
 * Composable body that remembers three click actions of [activity] and passes them,
 * together with the slot's index, width and modifier, to [upsellSlot].
 */
internal class ActivityContent(
    val enabled: Boolean,
    val visible: Boolean,
    val activity: MainActivity
) : (Int?, b3.f_2, g1.r_2, u0.p_2, Int) -> Unit {

    override fun invoke(index: Int?, width: b3.f_2, modifier: g1.r_2, composer: u0.p_2, changed: Int) {
        // Work out which inputs changed so the body can be skipped when none did
        var flags = if ((changed and 6) == 0) {
            (if (composer.f(index)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            flags = flags or (if (composer.c(width.a)) 32 else 16)
        }
        if ((changed and 0x180) == 0) {
            flags = flags or (if (composer.f(modifier)) 256 else 128)
        }
        // Worked case: changed = 1024 with f and c all false gives flags = 2 or 16 or 128 or 1024
        // = 1170, which matches, so T runs when C() is true. With changed = 0, bit 1024 is missing
        // and the body always runs.
        if ((flags and 0x493) == 1170 && composer.C()) {
            composer.T()
        } else {
            composer.Z(1063489891)
            val internationalChanged = composer.h(activity)
            var rememberedInternational = composer.N()
            val empty = u0.l_2.a
            // A new MainActivityAction is built only when h(activity) is true or N() returns the
            // u0.l_2.a sentinel; otherwise the stored object is reused. The three actions differ
            // only by the codes 21, 22 and 23.
            if (internationalChanged || rememberedInternational === empty) {
                rememberedInternational = MainActivityAction(activity, 21)
                composer.k0(rememberedInternational)
            }
            val onInternationalClick = rememberedInternational as () -> Unit
            composer.p(false)

            composer.Z(1063492731)
            val trialChanged = composer.h(activity)
            var rememberedTrial = composer.N()
            if (trialChanged || rememberedTrial === empty) {
                rememberedTrial = MainActivityAction(activity, 22)
                composer.k0(rememberedTrial)
            }
            val onTrialClick = rememberedTrial as () -> Unit
            composer.p(false)

            composer.Z(1063494457)
            val licenseChanged = composer.h(activity)
            var rememberedLicense = composer.N()
            if (licenseChanged || rememberedLicense === empty) {
                rememberedLicense = MainActivityAction(activity, 23)
                composer.k0(rememberedLicense)
            }
            val onLicenseClick = rememberedLicense as () -> Unit
            composer.p(false)

            // The last argument moves bits 1 to 6 of flags to bits 7 to 12 and bits 7 to 9 to bits
            // 22 to 24, dropping the rest; flags 1170 becomes 1152 + 4194304 = 4195456.
            upsellSlot(
                enabled, visible, index, width.a,
                onInternationalClick,
                onTrialClick,
                onLicenseClick,
                modifier,
                composer,
                ((flags shl 6) and 0x1f80) or ((flags shl 15) and 0x1c00000)
            )
        }
    }
}
