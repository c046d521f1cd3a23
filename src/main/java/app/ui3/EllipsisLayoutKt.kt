/*
 * Wraps a string as a single-entry autofill content type and unwraps one back into a string array.
 * It also computes how far an ellipsized line must shift horizontally so the ellipsis stays
 * visible. The start variant handles left-to-right lines that overflow the left edge, the end
 * variant right-to-left lines that overflow the right edge; both return 0 otherwise.
 */
package app.ui3

import android.graphics.Paint
import android.text.Layout
import androidx.compose.ui.autofill.AndroidContentType
import kotlin.math.abs

public fun String.toContentType(): AndroidContentType =
    AndroidContentType(setOf(element = this))

/** Returns the strings carried by this content type as an array. */
public fun h1.k_2.toStringArray(): Array<String> =
    (this as AndroidContentType).b.toTypedArray()

public fun startEllipsisOffset(layout: Layout, line: Int, paint: Paint): Float {
    val lineLeft = layout.getLineLeft(line)
    if (layout.getEllipsisCount(line) <= 0 ||
        layout.getParagraphDirection(line) != Layout.DIR_LEFT_TO_RIGHT ||
        lineLeft >= 0f
    ) {
        // Lines that are not ellipsized, not left-to-right, or start at or right of zero need no
        // shift.
        return 0f
    }

    val lineStart = layout.getLineStart(line)
    val ellipsisStart = layout.getEllipsisStart(line)
    val beforeCursorOffset = layout.getPrimaryHorizontal(lineStart + ellipsisStart) - lineLeft
    val afterCursorOffset = beforeCursorOffset + paint.measureText("…")

    return when (layout.getParagraphAlignment(line)) {
        // Example: lineLeft -20, width 100, ellipsis starting 80 past lineLeft and 10 wide gives
        // afterCursorOffset 90. That returns 20 + 10 = 30 normally, or 20 + 5 = 25 when centered.
        Layout.Alignment.ALIGN_CENTER -> abs(lineLeft) + (layout.width - afterCursorOffset) / 2
        else -> abs(lineLeft) + (layout.width - afterCursorOffset)
    }
}

public fun endEllipsisOffset(layout: Layout, line: Int, paint: Paint): Float {
    if (layout.getEllipsisCount(line) <= 0 ||
        layout.getParagraphDirection(line) != Layout.DIR_RIGHT_TO_LEFT ||
        layout.width >= layout.getLineRight(line)
    ) {
        return 0f
    }

    val lineStart = layout.getLineStart(line)
    val ellipsisStart = layout.getEllipsisStart(line)
    val beforeCursorOffset = layout.getPrimaryHorizontal(lineStart + ellipsisStart)
    // This is the distance from the ellipsis position back to the line's right edge, plus the
    // ellipsis width.
    val afterCursorOffset = (layout.getLineRight(line) - beforeCursorOffset) +
        paint.measureText("…")

    return when (layout.getParagraphAlignment(line)) {
        // Example: width 100, lineRight 120, ellipsis at x 40 and 10 wide gives afterCursorOffset
        // 90. That returns -20 - 10 = -30 normally, or -20 - 5 = -25 when centered, a shift to the
        // left.
        Layout.Alignment.ALIGN_CENTER ->
            layout.width - layout.getLineRight(line) - (layout.width - afterCursorOffset) / 2
        else -> layout.width - layout.getLineRight(line) - (layout.width - afterCursorOffset)
    }
}
