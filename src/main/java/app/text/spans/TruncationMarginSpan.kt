/*
 * On the last line of a layout, when that line is ellipsized, shifts the canvas horizontally by
 * the sum of the start and end ellipsis offsets. It adds no margin width.
 */
package app.text.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan
import app.ui3.endEllipsisOffset
import app.ui3.startEllipsisOffset

class TruncationMarginSpan : LeadingMarginSpan {
    override fun getLeadingMargin(first: Boolean): Int {
        return 0
    }

    override fun drawLeadingMargin(
        canvas: Canvas?,
        paint: Paint?,
        x: Int,
        dir: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        first: Boolean,
        layout: Layout?,
    ) {
        if (layout == null || paint == null) return
        val line: Int = layout.getLineForOffset(start)
        // Only the final line is handled, and only when it has at least one ellipsized character.
        // A zero total offset skips the translate.
        if (line != layout.getLineCount() - 1) return

        if (layout.getEllipsisCount(line) <= 0) return

        val startEllipsisOffset: Float = startEllipsisOffset(layout, line, paint)
        val dx: Float = startEllipsisOffset + endEllipsisOffset(layout, line, paint)
        if (dx == 0f) return

        canvas!!.translate(dx, 0f)
    }
}
