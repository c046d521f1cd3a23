/*
 * Sets a TextPaint from a PaintStyle. Fill only switches the style. Stroke also copies width,
 * miter, join and cap, and clears the path effect.
 */
package ui.textstyle

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import drawstyle.FillStyle
import drawstyle.PaintStyle
import drawstyle.StrokeStyle

/** A [CharacterStyle] that sets paint style (fill/stroke) when applied to a [TextPaint]. */
class PaintStyleSpan(val style: PaintStyle) : CharacterStyle(), UpdateAppearance {

  override fun updateDrawState(paint: TextPaint?) {
    if (paint == null) return
    when (style) {
      FillStyle -> paint.style = Paint.Style.FILL
      is StrokeStyle -> {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = style.strokeWidth
        paint.strokeMiter = style.strokeMiter
        // Codes 0–2 map to miter, round and bevel, and any other code falls back to miter. Cap
        // codes fall back to butt the same way.
        paint.strokeJoin =
          when (style.join) {
            0 -> Paint.Join.MITER
            1 -> Paint.Join.ROUND
            2 -> Paint.Join.BEVEL
            else -> Paint.Join.MITER
          }
        paint.strokeCap =
          when (style.cap) {
            0 -> Paint.Cap.BUTT
            1 -> Paint.Cap.ROUND
            2 -> Paint.Cap.SQUARE
            else -> Paint.Cap.BUTT
          }
        // Cleared so an effect left on the shared paint does not change the stroke.
        paint.pathEffect = null
      }
    }
  }
}
