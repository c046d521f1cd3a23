/*
 * Renders one of two settings navigation rows, picked by kind. Kind 0 shows the DNS host rules
 * entry with a pluralized rule count, and any other kind shows the MITM certificate entry with a
 * status line. Both rows read from the draft held in branch and use onAction as the row's action.
 */
package app.settings

import com.calreza.chute.R
import groups.GroupedStrings
import runtime.UiComposer
import app.converter.StructuredConfigurationDraft
import uikit.ResourceAccess
import app.util2.StringResources

class SectionCardContent(
    val branch: StructuredConfigurationDraft,
    val onAction: Function0<Any?>,
    val kind: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(scope: Any?, composerArg: Any?, flags: Any?): Any? {
        when (kind) {
            0 -> {
                val composer = composerArg as UiComposer
                val changed = (flags as Number).toInt()
                // Skips when the bits 0x11 of flags equal 16 and the composer allows it; otherwise
                // the row is rebuilt from the current draft.
                if ((changed and 0x11) == 16 && composer.isSkipping()) {
                    composer.skipToGroupEnd()
                } else {
                    val args = arrayOfNulls<Any>(1)
                    // The count is the number of lines that SettingsParts.ruleLines returns for
                    // hostRules. It picks the plural form and also fills the single format
                    // argument, so three lines select the form for 3 and show 3.
                    val listSize = SettingsParts.ruleLines(branch.hostRules).size
                    val title = StringResources.text(R.string.ef_dns_host_rules, composer)
                    args[0] = listSize
                    SettingsParts.navigationRow(
                        title,
                        ResourceAccess.resources(composer).getQuantityString(R.plurals.ef_count_rule, listSize, *args),
                        StringResources.text(R.string.ef_dns_host_rules_detail, composer),
                        false,
                        false,
                        onAction,
                        composer,
                        0,
                        24,
                    )
                }
                return Unit
            }
            else -> {
                val composer = composerArg as UiComposer
                val changed = (flags as Number).toInt()
                if ((changed and 0x11) == 16 && composer.isSkipping()) {
                    composer.skipToGroupEnd()
                } else {
                    val title = StringResources.text(R.string.ef_mitm_configure_ca, composer)
                    val textId: Int
                    val groupKey: Int
                    // A blank mitmP12 counts as no certificate. Each branch uses its own group
                    // key, so the two string lookups sit in separate groups.
                    if (branch.mitmP12.isBlank()) {
                        textId = R.string.ef_mitm_no_ca
                        groupKey = 1902590390
                    } else {
                        textId = R.string.ef_mitm_ca_configured
                        groupKey = 1902591806
                    }
                    SettingsParts.navigationRow(
                        title,
                        GroupedStrings.string(composer, groupKey, textId, composer, false),
                        StringResources.text(R.string.ef_mitm_ca_detail, composer),
                        false,
                        false,
                        onAction,
                        composer,
                        0,
                        24,
                    )
                }
                return Unit
            }
        }
    }
}
