/*
 * Draws the three mode buttons inside a single-choice segmented row, taking labels and colors from
 * the variant. Index 0, 1 and 2 stand for direct, rule and global. The button whose index equals
 * selectedIndex is marked selected. A tap only reports its index through onSelect, so the caller
 * must pass the new index back as selectedIndex.
 */
package app.ui5

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R

/**
 * Direct / Rule / Global を [SegmentedButton] で切り替えるモード選択行。
 */
@Composable
fun SingleChoiceSegmentedButtonRowScope.ModeSelectorRow(selectedIndex: Int, variant: ModeSelectorVariant, onSelect: (Int) -> Unit) {
    val labels = when (variant) {
        ModeSelectorVariant.DEFAULT -> listOf(
            stringResource(R.string.cp_mode_direct),
            stringResource(R.string.cp_mode_rule),
            stringResource(R.string.cp_mode_global)
        )
        ModeSelectorVariant.MAIN_ACCENT -> listOf(
            stringResource(R.string.main_mode_direct),
            stringResource(R.string.main_mode_rule),
            stringResource(R.string.main_mode_global)
        )
    }
    // itemShape(index, labels.size) gives the first and last buttons the row's end shapes; a
    // selectedIndex outside 0..2 leaves no button selected.
    labels.forEachIndexed { index, label ->
        SegmentedButton(
            selected = index == selectedIndex,
            onClick = { onSelect(index) },
            shape = SegmentedButtonDefaults.itemShape(index, labels.size),
            colors = when (variant) {
                ModeSelectorVariant.DEFAULT -> SegmentedButtonDefaults.colors()
                // Arguments are positional, following the constructor's order of active, inactive,
                // disabled-active and disabled-inactive groups, each giving container, content and
                // border colors.
                ModeSelectorVariant.MAIN_ACCENT -> SegmentedButtonColors(
                    Color(n1.n_2.d_2.toULong()),
                    Color(0xFF082E52),
                    Color(0x44FFFFFF),
                    Color(0x24FFFFFF),
                    Color(n1.n_2.d_2.toULong()),
                    Color(0x33FFFFFF),
                    Color(n1.n_2.d_2.toULong()),
                    Color(n1.n_2.b.toULong()),
                    Color(n1.n_2.c.toULong()),
                    Color(n1.n_2.d_2.toULong()),
                    Color(n1.n_2.b.toULong()),
                    Color(n1.n_2.c.toULong()),
                )
            },
            label = { Text(label) }
        )
    }
}
