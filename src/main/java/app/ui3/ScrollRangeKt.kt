/*
 * Index checks for list ranges, plus three scrollbar estimates for a list that lays out only some
 * of its children. Each estimate returns 0 when the layout manager's v() or the state's b() is
 * zero, or when either edge child is missing. Otherwise, with smooth scrolling off the estimates
 * work in counts taken from the children's H values. With smooth scrolling on, they scale by the
 * span orientation.b(end) minus orientation.e(start).
 */
package app.ui3

import android.app.Activity
import android.view.View
import androidx.compose.runtime.Composable
import kotlin.math.abs
import kotlin.math.min
import l5.i0_2
import l5.t0_2
import l5.w_2

@Composable
internal fun ActivityUnavailableEffect(activity: Activity?, onUnavailable: () -> Unit) {
    // Renders nothing.
}
internal fun checkRangeIndexes(from: Int, toExclusive: Int, size: Int) {
    // Bounds are checked before order, so from -1 with to 0 throws IndexOutOfBounds, while from 5
    // with to 3 in size 10 throws IllegalArgument.
    if (from < 0 || toExclusive > size) {
        throw IndexOutOfBoundsException(
            "fromIndex: $from, toIndex: $toExclusive, size: $size"
        )
    }
    if (from > toExclusive) {
        throw IllegalArgumentException("fromIndex: $from > toIndex: $toExclusive")
    }
}
internal fun checkElementIndex(index: Int, size: Int) {
    if (index < 0 || index >= size) {
        throw IndexOutOfBoundsException("index: $index, size: $size")
    }
}
/**
 * Unlike checkElementIndex, an index equal to size is allowed: with size 3, positions 0 to 3 pass
 * but elements only 0 to 2.
 */
internal fun checkPositionIndex(index: Int, size: Int) {
    if (index < 0 || index > size) {
        throw IndexOutOfBoundsException("index: $index, size: $size")
    }
}
/**
 * Size of the visible part for the scrollbar; item count when smooth scrolling is off.
 */
internal fun computeScrollExtent(
    state: t0_2,
    orientation: w_2,
    startChild: View?,
    endChild: View?,
    layoutManager: i0_2,
    smoothScrollbarEnabled: Boolean
): Int {
    if (layoutManager.v() == 0 || state.b() == 0 || startChild == null || endChild == null) {
        return 0
    }
    return if (smoothScrollbarEnabled) {
        min(
            orientation.l(),
            orientation.b(endChild) - orientation.e(startChild)
        )
    } else {
        // H values 3 and 7 give 5.
        abs(i0_2.H(startChild) - i0_2.H(endChild)) + 1
    }
}
/**
 * Scrollbar offset, estimated from the items before the visible range.
 */
internal fun computeScrollOffset(
    state: t0_2,
    orientation: w_2,
    startChild: View?,
    endChild: View?,
    layoutManager: i0_2,
    smoothScrollbarEnabled: Boolean,
    reverseLayout: Boolean
): Int {
    if (layoutManager.v() == 0 || state.b() == 0 || startChild == null || endChild == null) {
        return 0
    }
    val minPosition = min(i0_2.H(startChild), i0_2.H(endChild))
    val maxPosition = Math.max(i0_2.H(startChild), i0_2.H(endChild))
    val itemsBefore: Int =
        if (reverseLayout) {
            // With b() at 50 and H values 10 and 14, a reversed layout counts 50 - 14 - 1 = 35,
            // and a normal one counts 10.
            Math.max(0, state.b() - maxPosition - 1)
        } else {
            Math.max(0, minPosition)
        }
    if (!smoothScrollbarEnabled) {
        return itemsBefore
    }
    val itemsVisible = abs(i0_2.H(startChild) - i0_2.H(endChild)) + 1
    val laidOutAreaSize = abs(orientation
        .b(endChild) - orientation.e(startChild))

    // With ten items before and a span of 500 over 5 visible items, each item is 100, so the
    // result is 1000 plus k() minus e(start).
    return Math.round(
        (itemsBefore * (laidOutAreaSize.toFloat() / itemsVisible.toFloat()) +
            (orientation.k() - orientation.e(startChild)))
    )
}
/**
 * Total scroll range for the scrollbar, estimated from the average item size.
 */
internal fun computeScrollRange(
    state: t0_2,
    orientation: w_2,
    startChild: View?,
    endChild: View?,
    layoutManager: i0_2,
    smoothScrollbarEnabled: Boolean
): Int {
    if (layoutManager.v() == 0 || state.b() == 0 || startChild == null || endChild == null) {
        return 0
    }
    if (!smoothScrollbarEnabled) {
        return state.b()
    }
    // A span of 500 over H values 2 and 6 is 100 per item; times b() at 40, that gives 4000,
    // truncated toward zero.
    return ((orientation.b(endChild) - orientation.e(startChild)).toFloat() / (abs(
        i0_2.H(
            startChild
        )
            - i0_2.H(endChild)
    ) + 1) * state.b()).toInt()
}
