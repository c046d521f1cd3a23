/*
 * Supplies the content of one settings group, with the selector choosing which items appear.
 * Selector 0 shows the manual item and the mail support item, selector 1 shows one license item,
 * and any other value shows the clean-logs item. Each item's click handler is an ActivityAction
 * kept in the composer's slot table and rebuilt only when the activity instance changes. The scope
 * argument is never read.
 */
package app.ui

import androidx.compose.runtime.Composer
import app.components.SettingsItems
import update.UpdateUtils
import app.tools.ChuteTools
import com.calreza.chute.AboutActivity
import com.calreza.chute.R

@Suppress("UNCHECKED_CAST")
class SettingsGroupContent(
    private val selector: Int,
    private val activity: AboutActivity
) : Function3<z.t_2, Composer, Int, Unit> {

    override fun invoke(scope: z.t_2, composer: Composer, intValue: Int) {
        when (selector) {
            0 -> {
                // The whole body is skipped only when the masked bits equal 16 and the composer is
                // skipping. For example, 0x12 masks to 16 and can skip, while 0x11 masks to 17 and
                // always recomposes.
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val title = UpdateUtils.getStringRes(R.string.manual_title, composer)
                    // Each remembered handler sits in its own replaceable group with a fixed key,
                    // so the slot holding it stays stable across recompositions.
                    composer.startReplaceableGroup(1029512721)
                    val b = activity
                    val changed = composer.changed(b)
                    var remembered = composer.rememberedValue()
                    val empty = Composer.Empty
                    // On first composition rememberedValue is Composer.Empty, so a handler is
                    // created then. After that it is replaced only when changed reports a
                    // different activity.
                    if (changed || remembered == empty) {
                        // The integer picks which activity action the click runs, and each item in
                        // this class uses a different one.
                        remembered = ActivityAction(b, 8)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as () -> Unit
                    composer.endReplaceableGroup()
                    SettingsItems.settingsItem(title, true, true, null, onClick, composer, 432, 8)

                    val mailTitle = UpdateUtils.getStringRes(R.string.set_mail_support, composer)
                    composer.startReplaceableGroup(1029520687)
                    val mailChanged = composer.changed(b)
                    var rememberedMail = composer.rememberedValue()
                    // The same remember pattern is repeated for the mail item, under its own group
                    // key, so it keeps a separate slot.
                    if (mailChanged || rememberedMail == empty) {
                        rememberedMail = ActivityAction(b, 9)
                        composer.updateRememberedValue(rememberedMail)
                    }
                    val onMailClick = rememberedMail as () -> Unit
                    composer.endReplaceableGroup()
                    SettingsItems.settingsItem(mailTitle, true, true, null, onMailClick, composer, 432, 8)
                }
            }
            1 -> {
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val b = activity
                    // The title depends on whether the license is active, and each branch passes
                    // its own integer key to groupedString.
                    val title: String = if (b.licenseActive.value as Boolean) {
                        ChuteTools.groupedString(composer, 1835712435, R.string.lic_view_license, composer, false)
                    } else {
                        ChuteTools.groupedString(composer, 1835830607, R.string.lic_purchase_license, composer, false)
                    }
                    composer.startReplaceableGroup(1029059183)
                    val changed = composer.changed(b)
                    var remembered = composer.rememberedValue()
                    if (changed || remembered == Composer.Empty) {
                        remembered = ActivityAction(b, 16)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as () -> Unit
                    composer.endReplaceableGroup()
                    // Unlike the items in selector 0, the third argument here is false.
                    SettingsItems.settingsItem(title, true, false, null, onClick, composer, 432, 8)
                }
            }
            else -> {
                // Uses the same skip rule as the other two branches.
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val title = UpdateUtils.getStringRes(R.string.set_clean_local_logs, composer)
                    composer.startReplaceableGroup(1029408813)
                    val b = activity
                    val changed = composer.changed(b)
                    var remembered = composer.rememberedValue()
                    if (changed || remembered == Composer.Empty) {
                        remembered = ActivityAction(b, 23)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as () -> Unit
                    composer.endReplaceableGroup()
                    // This item passes false for both flags and uses different trailing integers
                    // from the other items.
                    SettingsItems.settingsItem(title, false, false, null, onClick, composer, 0, 14)
                }
            }
        }
    }
}
