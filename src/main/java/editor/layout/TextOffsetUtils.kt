/*
 * Maps between a horizontal pixel position and a character offset within one row of laid-out text.
 * Each function sets up the same measurer for the row, clips each run to a content range, and adds
 * up widths run by run from the left. Each calls measurer.e() before every return.
 */
package editor.layout

import app.util2.Clamp

fun charOffsetAtX(
    editor: sg.c_2,
    state: vg.d,
    text: og.g_2,
    row: Int,
    contentStart: Int,
    contentEnd: Int,
    x: Float,
): Int {
    val runs = text.p(row)
    val runBounds = runs.a
    val startOffset = text.o(row).b
    val measurer = jg.b_2.d(editor.f1.D)
    measurer.f(text, row, 0, startOffset, state.a.K(), editor.textPaint, editor.renderContext)
    if (state is vg.p_2) {
        measurer.k = state.w(row)
    }
    var previousRun = 0
    var xOffset = 0f
    for (i in runBounds.indices) {
        // Run bounds are clipped to the content range. A run whose clipped end equals contentStart
        // lies wholly before the range, so it is skipped.
        val clampedStart = Clamp.clamp(runs.b(i), contentStart, contentEnd)
        val clampedEnd = Clamp.clamp(runs.a(i), contentStart, contentEnd)
        if (clampedEnd == contentStart) continue
        if (clampedStart == contentEnd) {
            // The run begins past the range, so answer with an edge of the run before it
            if (i > 0) {
                previousRun = i - 1
            }
            measurer.e()
            return if (runs.c(previousRun)) {
                Clamp.clamp(runs.b(previousRun), contentStart, contentEnd)
            } else {
                Clamp.clamp(runs.a(previousRun), contentStart, contentEnd)
            }
        }
        // xOffset holds the summed widths of the earlier runs, so runRight is this run's right
        // edge. The first run whose right edge reaches x holds the answer.
        val runRight = measurer.b(clampedStart, clampedEnd) + xOffset
        if (runRight >= x) {
            // When runs.c(i) holds, the distance is measured back from runRight instead of forward
            // from the run's left edge. The offset is the high 32 bits of the returned Long.
            val index = ((if (runs.c(i)) {
                measurer.a(runRight - x, clampedStart)
            } else {
                measurer.a(x - xOffset, clampedStart)
            }) shr 32).toInt()
            measurer.e()
            return index
        }
        xOffset = runRight
    }
    measurer.e()
    // When x lies past every run, the answer is an edge of the last run, chosen the same way as
    // above.
    val lastRun = runBounds.size - 1
    return if (runs.c(lastRun)) {
        Clamp.clamp(runs.b(lastRun), contentStart, contentEnd)
    } else {
        Clamp.clamp(runs.a(lastRun), contentStart, contentEnd)
    }
}

fun widthToOffset(
    editor: sg.c_2,
    state: vg.d,
    text: og.g_2,
    row: Int,
    contentStart: Int,
    limit: Int,
    index: Int,
): Float {
    val runs = text.p(row)
    val startOffset = text.o(row).b
    val measurer = jg.b_2.d(editor.f1.D)
    measurer.f(text, row, 0, startOffset, state.a.K(), editor.textPaint, editor.renderContext)
    if (state is vg.p_2) {
        measurer.k = state.w(row)
    }
    val lowerBound = Clamp.clamp(index, contentStart, limit)
    var right = 0f
    for (i in runs.a.indices) {
        val clampedStart = Clamp.clamp(runs.b(i), contentStart, limit)
        val clampedEnd = Clamp.clamp(runs.a(i), contentStart, limit)
        // The loop stops at the first run that starts past the target offset. Earlier runs add
        // their full width, and the run that holds the target adds only the part on the side that
        // runs.c(i) selects.
        if (clampedStart > lowerBound || clampedStart > clampedEnd) break
        right += if (clampedEnd < lowerBound) {
            measurer.b(clampedStart, clampedEnd)
        } else {
            val boundary = if (runs.c(i)) {
                measurer.b(lowerBound, clampedEnd)
            } else {
                measurer.b(clampedStart, lowerBound)
            }
            boundary
        }
    }
    measurer.e()
    return right
}
