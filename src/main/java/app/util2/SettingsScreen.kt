/*
 * Builds the configuration settings screen as one column node holding a basic section followed by
 * six more sections, each section's content wrapped by c1.k_2.d. The later sections read the
 * shared draft and the onOpen callback. It folds its eight arguments into a bitmask, skips drawing
 * when every check is false and the composer permits it, and registers a lambda holding the
 * arguments afterwards. getQuantityText is a separate helper for plural strings.
 */
package app.util2

import app.chute.core.ChuteConfigurationDocument
import app.converter.StructuredConfigurationDraft
import app.ui.SettingsDraftLambda
import app.settings.SettingsPanelLambda
import app.ui.SettingsRecomposeLambda
import app.settings.SettingsSectionContent
import app.settings.SettingsSections
import com.calreza.chute.R

object SettingsScreen {

    @JvmField
    var settingsDialogState: s1.f_2? = null

    @JvmStatic
    fun getQuantityText(value: Int, pluralResourceId: Int, composer: u0.p_2): String {
        composer.Z(-1581239626)
        val context = b9.q_2.b(composer)
        // value both picks the plural form and fills the format argument, so 3 selects the form
        // for 3 and writes 3 into it.
        val text = context.getQuantityString(pluralResourceId, value, value)
        composer.p(false)
        return text
    }

    @JvmStatic
    fun showSettings(
        latestTextSnapshot: ChuteConfigurationDocument?,
        draft: StructuredConfigurationDraft,
        fileName: String,
        onFileNameChange: ci.c_2,
        canUseTextMode: Boolean,
        editEnabled: Boolean,
        onTextMode: ci.a_2,
        onOpen: ci.c_2,
        composer: u0.p_2,
        token: Int
    ) {
        composer.b0(-2089124181)
        // There are eight two-way checks, each in its own three-bit slot, from 4 or 2 for
        // latestTextSnapshot up to 8388608 or 4194304 for onOpen.
        val changed = token or (if (composer.h(latestTextSnapshot)) 4 else 2) or (if (composer.h(draft)) 32 else 16) or
            (if (composer.f(fileName)) 256 else 128) or (if (composer.h(onFileNameChange)) 2048 else 1024) or
            (if (composer.g(canUseTextMode)) 16384 else 8192) or (if (composer.g(editEnabled)) 131072 else 65536) or
            (if (composer.h(onTextMode)) 1048576 else 524288) or (if (composer.h(onOpen)) 8388608 else 4194304)
        // Skip when no parameter changed and the composer allows skipping
        if ((changed and 0x492493) == 4793490 && composer.C()) {
            composer.T()
        } else {
            // The inverse of editEnabled goes only to the three sections built with
            // SettingsSectionContent; the other four sections never receive it.
            val sectionEnabled = !editEnabled

            // Column layout node holding the sections
            val topArrangement = z.k_2.a
            val measurePolicy = z.q_2.a(z.h_2(10), g1.c_2.n, composer, 6)
            val keyHash = composer.S.hashCode()
            val localMap = composer.l()
            val modifier = g1.a_2.c(g1.o_2.a, composer)
            val nodeFactory = e2.j.b
            composer.d0()
            // composer.R decides between creating the node from nodeFactory and calling n0. The
            // measure policy, local map and modifier are set in both cases.
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(e2.j.f, measurePolicy, composer)
            u0.b_2.z(e2.j.e, localMap, composer)
            val setKeyHash = e2.j.g
            // keyHash is written only when R is set or the stored value differs from it.
            if (composer.R || composer.N() != keyHash) {
                q.f0_2.v(keyHash, composer, keyHash, setKeyHash)
            }
            u0.b_2.z(e2.j.d, modifier, composer)

            // The basic section is the only one passed false and a trailing 2. Its content uses
            // fileName, the text-mode flag and the text snapshot rather than the draft.
            SettingsSections.section(
                b9.r_2.b(R.string.el_section_basic, composer),
                false,
                c1.k_2.d(
                    -1498549831,
                    SettingsPanelLambda(canUseTextMode, fileName, onFileNameChange, onTextMode, latestTextSnapshot),
                    composer
                ),
                composer,
                384,
                2
            )

            SettingsSections.section(
                b9.r_2.b(R.string.el_screen_general, composer),
                true,
                c1.k_2.d(1000362544, SettingsDraftLambda(16, onOpen, draft), composer),
                composer,
                432,
                0
            )

            SettingsSections.section(
                b9.r_2.b(R.string.el_screen_policy, composer),
                true,
                c1.k_2.d(886752049, SettingsDraftLambda(17, onOpen, draft), composer),
                composer,
                432,
                0
            )

            SettingsSections.section(
                b9.r_2.b(R.string.el_screen_rule, composer),
                true,
                c1.k_2.d(773141554, SettingsSectionContent(draft, onOpen, sectionEnabled, 3), composer),
                composer,
                432,
                0
            )

            SettingsSections.section(
                b9.r_2.b(R.string.el_screen_mitm, composer),
                true,
                c1.k_2.d(659531059, SettingsSectionContent(draft, sectionEnabled, onOpen, 4), composer),
                composer,
                432,
                0
            )

            SettingsSections.section(
                b9.r_2.b(R.string.el_screen_tailscale, composer),
                true,
                c1.k_2.d(545920564, SettingsDraftLambda(18, onOpen, draft), composer),
                composer,
                432,
                0
            )

            SettingsSections.section(
                b9.r_2.b(R.string.el_section_other, composer),
                true,
                c1.k_2.d(432310069, SettingsSectionContent(draft, sectionEnabled, onOpen, 5), composer),
                composer,
                432,
                0
            )

            // Every section is emitted between d0 and this p(true) call, so a new section belongs
            // above it.
            composer.p(true)
        }

        val scope = composer.t()
        if (scope != null) {
            // The lambda captures the caller's token rather than the computed mask.
            scope.d = SettingsRecomposeLambda(
                latestTextSnapshot,
                draft,
                fileName,
                onFileNameChange,
                canUseTextMode,
                editEnabled,
                onTextMode,
                onOpen,
                token
            )
        }
    }
}
