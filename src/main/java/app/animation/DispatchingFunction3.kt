/*
 * Implements a three-argument composable function over a captured TrafficBreakdown, where
 * caseIndex 0 shows a per-row traffic view and any other index shows the shared tunnel breakdown.
 */
package app.animation

import androidx.compose.runtime.Composer
import app.chute.core.TrafficBreakdown
import app.util2.showSharedTunnelBreakdown
import app.util2.showTrafficBreakdownRow

/**
 * Merged three-argument composable lambda over a [TrafficBreakdown]; [caseIndex] selects the body.
 */
class DispatchingFunction3(
    val state: TrafficBreakdown,
    val caseIndex: Int,
) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (caseIndex) {
        0 -> {
            val composer = p2 as Composer
            val changed = (p3 as Number).toInt()
            // Rendering is skipped when bit 4 of changed is set, bit 0 is clear and the composer
            // is skipping; for example, 16 skips and 17 renders.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                var total = 0L
                for (row in state.rows) {
                    total += row.uploadBytes + row.downloadBytes
                }
                showTrafficBreakdownRow(0, composer, total > state.uploadBytes + state.downloadBytes)
            }
            Unit
        }
        else -> {
            val composer = p2 as Composer
            val changed = (p3 as Number).toInt()
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                showSharedTunnelBreakdown(state, null, composer, 0)
            }
            Unit
        }
    }
}
