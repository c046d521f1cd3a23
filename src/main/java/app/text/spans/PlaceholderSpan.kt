/*
 * Reserves horizontal space in text without drawing anything. getSize reports the width field and
 * fills the line's font metrics from the paint, and draw leaves the area blank.
 */
package app.text.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import v2.Logger2

class PlaceholderSpan : ReplacementSpan() {
    /**
     * Width in pixels, which getSize returns unchanged.
     */
    @JvmField
    var width: Int = 0

    private var ascent = 0
    private var laidOut = false
    private lateinit var fontMetrics: Paint.FontMetricsInt
    fun getFontMetrics(): Paint.FontMetricsInt {
        return checkNotNull(fontMetrics)
    }

    /** Returns the ascent computed by [getSize]; reports when read before the span was laid out. */
    fun getAscent(): Int {
        if (!laidOut) {
            Logger2.invalidState("PlaceholderSpan is not laid out yet.")
        }
        return ascent
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fmi: Paint.FontMetricsInt?,
    ): Int {
        // Set first, so the laid-out checks later in this call never report.
        laidOut = true
        val size = paint.textSize
        fontMetrics = paint.fontMetricsInt

        if (getFontMetrics().descent <= getFontMetrics().ascent) {
            Logger2.invalidArgument("Invalid fontMetrics: line height can not be negative.")
        }

        val width: Int = this.width
        // ceil(0f) is 0, so the span's own ascent is always zero.
        ascent = ceil(0f).toInt()
        fmi?.let {

            fmi.ascent = getFontMetrics().ascent
            fmi.descent = getFontMetrics().descent
            fmi.leading = getFontMetrics().leading

            // With an ascent of 0, this caps fmi.ascent at 0. top and bottom are then widened to
            // cover ascent and descent; for example, a top of -30 with an ascent of -28 stays -30.
            if (fmi.ascent > -getAscent()) {
                fmi.ascent = -getAscent()
            }
            fmi.top = min(getFontMetrics().top, fmi.ascent)
            fmi.bottom = max(getFontMetrics().bottom, fmi.descent)
        }

        this.width = width
        if (!laidOut) {
            Logger2.invalidState("PlaceholderSpan is not laid out yet.")
        }
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
    }
}
