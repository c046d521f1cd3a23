package app.ui3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import shimmer.ShimmerAction
import app.ui.DispatchFunction

/**
 * Hosts two Android views stacked in a [Box], each filling the available space and
 * updated from the same [u0.i2] value.
 */
abstract class TailscaleNativeViewHost {
    constructor()

    constructor(unused: Int)

    companion object {
        @JvmStatic
        @Composable
        fun TailscaleNativeView(modifier: Modifier, state: u0.i2) {
            Box(modifier) {
                AndroidView(
                    factory = DispatchFunction(18),
                    modifier = Modifier.fillMaxSize(),
                    update = ShimmerAction(state, 0),
                )

                AndroidView(
                    factory = DispatchFunction(19),
                    modifier = Modifier.fillMaxSize(),
                    update = ShimmerAction(state, 1),
                )
            }
        }

        /**
         * Checks whether [value] falls into one of the inclusive ranges stored in [table] at [offset].
         * The entry at [offset] holds the number of ranges; it is followed by (start, end) pairs
         * sorted by their end, which are searched with a binary search.
         */
        @JvmStatic
        fun isInRangeTable(offset: Int, value: Int, table: IntArray): Boolean {
            var high = table[offset]
            val count = high
            var low = 0
            while (low < high) {
                val mid = (low + high) shr 1
                // The end of pair mid sits at offset + 2 + 2 * mid, so the search stops at the
                // first pair whose end is not below value.
                if (value > table[(mid shl 1) + 2 + offset]) {
                    low = mid + 1
                    continue
                }
                high = mid
            }
            // low equal to count means value is past every end, and a count of zero always gives
            // false. With [2, 1, 3, 7, 9] at offset 0, value 8 is found and 5 is not.
            return low < count && value >= table[(low shl 1) + 1 + offset]
        }
    }
}
