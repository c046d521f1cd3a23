/*
 * Builds the per-index callback for the config list. For an index it draws the matching
 * ConfigListItem, marked selected when its fileName equals selectedId. It then draws an indented
 * divider after every item except the last.
 */
package app.ui

import app.chute.core.ChuteConfigurationDocument
import app.ui3.ConfigScreensKt

/**
 * List item content - displays config list item and divider
 */
fun ListItemContent(
    items: List<ChuteConfigurationDocument>,
    selectedId: String?,
    onSelect: (Int) -> Unit,
    onLongPress: (Int) -> Unit,
    onExpand: (Int) -> Unit
): (Any?, Any?, Any?, Any?) -> Any? {
    return { _, index, composerArg, changedArg ->
        val intValue = (index as Number).toInt()
        val composer = composerArg as u0.p_2
        val changed = (changedArg as Number).toInt()
        // When bits 0x30 of changed are clear, 32 or 16 is added depending on composer.d(index).
        // For example, changed 0 with d false gives 16, and 16 and 0x91 is 16, not 144, so the
        // item is drawn.
        val dirty = if ((changed and 0x30) == 0) {
            changed or (if (composer.d(intValue)) 32 else 16)
        } else {
            changed
        }
        if ((dirty and 0x91) == 144 && composer.C()) {
            composer.T()
        } else {
            // The index is used without a bounds check, so it must lie within items.
            val item = items[intValue]
            ConfigScreensKt.ConfigListItem(
                item,
                item.fileName == selectedId,
                onSelect,
                onLongPress,
                onExpand,
                composer,
                0
            )
            // Divider between items, not after the last one
            if (intValue < items.lastIndex) {
                r0.s3_2.e(
                    androidx.compose.foundation.layout.b_2.m(
                        g1.o_2.a,
                        56.0f,
                        0.0f,
                        16.0f,
                        0.0f,
                        10
                    ),
                    0.0f,
                    n1.n_2.b((composer.j(r0.a1_2.a) as r0.y0_2).B, 0.5f),
                    composer,
                    6,
                    2
                )
            }
        }
        Unit
    }
}
