/*
 * On each invocation, computes an indicator offset by delegating to
 * MainScreenContent2.computeIndicatorPlacement with the four states and both paddings; the density
 * argument is not used.
 */
package app.ui5

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

class OffsetCalculator(
    val startState: u0.a1_2,
    val endState: u0.a1_2,
    val leftState: u0.a1_2,
    val rightState: u0.a1_2,
    val horizontalPadding: Int,
    val verticalPadding: Int,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        val placement = MainScreenContent2.computeIndicatorPlacement(
            startState,
            endState,
            leftState,
            rightState,
            horizontalPadding,
            verticalPadding
        )
        // Only the vertical component is applied; x stays 0
        return IntOffset(0, placement.b)
    }
}
