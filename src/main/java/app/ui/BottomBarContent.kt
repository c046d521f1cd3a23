/*
 * Passes two caller-supplied click callbacks to r0.s3_2.i, each with its own ButtonLabels text, in
 * a Row when mode is 0 and in a Column for any other mode.
 */
package app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable

class BottomBarContent(
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val mode: Int
) {
    @Composable
    fun Content() {
        // Negative and all other nonzero mode values fall into the Column branch.
        when (mode) {
            0 -> {
                Row {
                    r0.s3_2.i(onClick = firstAction, content = ButtonLabels.rowFirst)
                    r0.s3_2.i(onClick = secondAction, content = ButtonLabels.rowSecond)
                }
            }

            else -> {
                Column {
                    r0.s3_2.i(onClick = firstAction, content = ButtonLabels.columnFirst)
                    r0.s3_2.i(onClick = secondAction, content = ButtonLabels.columnSecond)
                }
            }
        }
    }
}
