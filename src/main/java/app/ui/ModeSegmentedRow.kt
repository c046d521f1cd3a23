/*
 * Draws a row of three single-choice segmented buttons for picking a mode, with labels taken from
 * one of two string-resource sets chosen by kind. Its invoke signature matches row-scope content
 * taking a composer and change mask, so an instance is passed as the content of a single-choice
 * segmented button row. The selected button is found by comparing each position with
 * selectedIndex. A click reports that position through onModeSelected, and the caller owns
 * updating the selection.
 */
package app.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R

/**
 * Renders shared Direct/Rule/Global mode toggle row.
 * @param selectedIndex current selected mode index (0/1/2).
 * @param kind row variant: 0 for the cp mode labels, otherwise the main mode labels with custom colors.
 * @param onModeSelected callback when selected mode changes.
 */
class ModeSegmentedRow(
    private val selectedIndex: Int,
    private val kind: Int,
    private val onModeSelected: (Int) -> Unit
) : (SingleChoiceSegmentedButtonRowScope, Composer, Int) -> Unit {
    /**
     * Nothing is stored between calls: each call rebuilds the labels and buttons from the
     * constructor values, so showing a different selection needs a new instance with a new
     * selectedIndex.
     */
    override fun invoke(rowScope: SingleChoiceSegmentedButtonRowScope, composer: Composer, changed: Int) {
        // List order fixes the index mapping (0 direct, 1 rule, 2 global); reordering it changes
        // which index onModeSelected reports for each label.
        val modes = when (kind) {
            0 -> listOf(
                stringResource(R.string.cp_mode_direct),
                stringResource(R.string.cp_mode_rule),
                stringResource(R.string.cp_mode_global)
            )
            else -> listOf(
                stringResource(R.string.main_mode_direct),
                stringResource(R.string.main_mode_rule),
                stringResource(R.string.main_mode_global)
            )
        }

        // The forEachIndexed index is both the selection test and the callback argument; a
        // selectedIndex outside 0..2 leaves no button selected.
        modes.forEachIndexed { index, label ->
            with(rowScope) {
                // Kind 0 keeps the default segmented colors; any other kind uses the fixed
                // white-on-translucent palette below.
                when (kind) {
                    // The count of 3 in itemShape must match the three labels, or the end buttons
                    // get wrong corner shapes. The click lambda is remembered per callback and
                    // index, so it is reused across recompositions until onModeSelected changes.
                    0 -> SegmentedButton(
                        selected = index == selectedIndex,
                        onClick = remember(onModeSelected, index) { { onModeSelected(index) } },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = 3),
                        label = { Text(label) }
                    )
                    else -> SegmentedButton(
                        selected = index == selectedIndex,
                        onClick = remember(onModeSelected, index) { { onModeSelected(index) } },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = 3),
                        colors = SegmentedButtonColors(
                            activeContainerColor = Color.White,
                            activeContentColor = Color(0xFF082E52),
                            activeBorderColor = Color(0x44FFFFFF),
                            inactiveContainerColor = Color(0x24FFFFFF),
                            inactiveContentColor = Color.White,
                            inactiveBorderColor = Color(0x33FFFFFF),
                            disabledActiveContainerColor = Color.White,
                            disabledActiveContentColor = Color.Gray,
                            disabledActiveBorderColor = Color.DarkGray,
                            disabledInactiveContainerColor = Color.White,
                            disabledInactiveContentColor = Color.Gray,
                            disabledInactiveBorderColor = Color.DarkGray
                        ),
                        label = { Text(label) }
                    )
                }
            }
        }
    }
}
