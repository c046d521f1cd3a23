/*
 * Draws the body of a dropdown menu in a column: an optional header, an optional first item, and a
 * second item that is shown whenever composition is not skipped. Each click callback is kept in
 * the composer's remembered slots and rebuilt only when its captured values change. Group start
 * and end calls must stay paired and in this order, because the composer matches slots by
 * position.
 */
package app.proxy.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import app.material.MenuItems

// ===== Dropdown Components =====
// ===== 下拉菜单组件 =====
class DropdownMenuContent(
    private val headerContent: ((Int, String, () -> Unit, Composer, Int) -> Unit)?,
    private val selectedIndex: Int,
    private val label: String,
    private val selectedState: androidx.compose.runtime.MutableState<Any?>,
    private val leadingContent: ((Int) -> Unit)?,
    private val trailingContent: (Int) -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
        val composer = p2
        // Nothing changed and the composer may skip: keep the previous content
        if ((p3 and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Opened even when headerContent is null, so later groups keep the same slot positions
            // whether or not a header is shown.
            composer.startReplaceableGroup(1460885271)
            if (headerContent != null) {
                composer.startReplaceableGroup(1460885891)
                val changed = composer.changed(selectedState)
                var action = composer.rememberedValue()
                // Composer.Empty marks a slot that has never been written, as on the first
                // composition; a changed selectedState also forces a new callback.
                if (changed || action === Composer.Empty) {
                    action = ListGrouperAction(2, selectedState)
                    composer.updateRememberedValue(action)
                }
                composer.endReplaceableGroup()
                headerContent.invoke(selectedIndex, label, action as () -> Unit, composer, 0)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1460887836)
            if (leadingContent != null) {
                composer.startReplaceableGroup(1460893918)
                // Plain or, not ||, keeps all three changed() calls running; each one stores its
                // argument in a slot, and skipping one would shift the slots after it.
                val changed = composer.changed(selectedState) or composer.changed(leadingContent) or
                    composer.changed(selectedIndex)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = FlagResetInvoker(leadingContent, selectedIndex, selectedState, 0)
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceableGroup()
                MenuItems.item(ConfigSettings.configSettingEight, onClick as () -> Unit, null, false, null, null, composer, 6)
            }
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1460906895)
            val changed = composer.changed(selectedState) or composer.changed(trailingContent) or
                composer.changed(selectedIndex)
            var onClick = composer.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                // Same as the leading item, but with trailingContent and a last argument of 1
                // instead of 0.
                onClick = FlagResetInvoker(trailingContent, selectedIndex, selectedState, 1)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceableGroup()
            MenuItems.item(ConfigSettings.configSettingNine, onClick as () -> Unit, null, false, null, null, composer, 6)
        }
    }
}
