/*
 * Extends TextPaint with cached style state, so each setter changes the underlying paint only when
 * the value differs from the last one applied. Solid colors and shader brushes exclude each other:
 * setting a color clears the shader fields, and applying a shader brush clears colorValue. Shaders
 * are cached per brush and size in shaderState. Shader, tint and stroke changes go through the
 * lazily created PaintWrapper around this paint.
 */
package app.textstyle

import a3.SettingKey
import ae.PaintWrapper
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import e2.ShaderFactory
import m1.ShaderSize
import n1.ColorConstants
import n1.ColorFactory
import n1.PaintBrush
import n1.ShaderBrush
import n1.SolidBrush
import n1.TextShadow
import p1.DrawStyle
import p1.FillStyle
import p1.StrokeStyle
import u0.ComposerUtils
import u0.ShaderState

/**
 * Wrapper around the [Paint] to handle changes to color and brush
 * Not thread-safe
 */
class StyledTextPaint(flags: Int) : TextPaint(flags) {
    /**
     * Last value passed to setTintIndex; it starts at 0, so setTintIndex(0) on a fresh paint does
     * nothing.
     */
    @JvmField
    var colorIndex = 0
    @JvmField
    var shadow: TextShadow? = null
    @JvmField
    var drawStyle: DrawStyle? = null
    @JvmField
    var textDecoration: SettingKey? = null
    @JvmField
    var colorValue: ColorConstants? = null
    @JvmField
    var shaderSpec: PaintBrush? = null
    @JvmField
    var shaderSize: ShaderSize? = null
    @JvmField
    var shaderState: ShaderState? = null
    @JvmField
    var paintWrapper: PaintWrapper? = null


    /**
     * Created on first access and then kept, so every caller shares one wrapper around this paint.
     */
    val paint: PaintWrapper
        get() = paintWrapper ?: PaintWrapper(this).also {
            paintWrapper = it
        }

    fun setTintIndex(i: Int) {
        if (i != colorIndex) {
            paint.setTint(i)
            colorIndex = i
        }
    }

    /**
     * A null brush clears the shader and its cache but leaves the current color as it is. A
     * SolidBrush color is first modulated by alpha.
     */
    fun setBrush(brush: PaintBrush?, size: Long, alpha: Float) {
        if (brush == null) {
            shaderState = null
            shaderSpec = null
            shaderSize = null
            shader = null
        } else {
            when (brush) {
                is SolidBrush -> {
                    setColorValue(ColorModulation.instance.modulate(brush.value, alpha))
                }

                is ShaderBrush -> {
                    // The shader is only rebuilt for another brush or another size
                    val currentSize = shaderSize
                    if (shaderSpec != brush || currentSize == null ||
                        !ShaderSize.matches(currentSize.packedValue, size)
                    ) {
                        // For this particular size value no new shader is made, so whatever
                        // shaderState was cached before is applied below.
                        if (size != 9205357640488583168L) {
                            shaderSpec = brush
                            shaderSize = ShaderSize(size)
                            shaderState = ComposerUtils.shaderStateOf(ShaderFactory(brush, size, 1))
                        }
                    }
                    // shaderState can still be null here, for example on a first call with the
                    // skipped size, and the shader is then cleared.
                    paint.setShader(shaderState?.value as Shader?)
                    colorValue = null
                    // With a shader no color is modulated, so alpha has to be applied to the paint
                    // separately.
                    BrushHelpers.applyAlpha(this, alpha)
                }
            }

        }
    }

    /**
     * Repeating the current color is ignored. A new color switches the paint from shader to solid
     * color by clearing every shader field.
     */
    fun setColorValue(color: Long) {
        val oldColor = colorValue
        if (oldColor == null || !ColorConstants.same(oldColor.value, color)) {
            // This one color value is ignored, leaving the previous color and any shader in place.
            if (color != 16L) {
                this.colorValue = ColorConstants(color)
                setColor(ColorFactory.toArgb(color))
                shaderState = null
                shaderSpec = null
                shaderSize = null
                shader = null
            }
        }
    }

    /**
     * Null and an unchanged style are ignored. A style that is neither FillStyle nor StrokeStyle
     * is recorded but changes nothing on the paint.
     */
    fun setDrawStyle(drawStyle: DrawStyle?) {
        if (drawStyle != null && this.drawStyle != drawStyle) {
            this.drawStyle = drawStyle
            if (drawStyle == FillStyle) {
                style = Paint.Style.FILL
            } else if (drawStyle is StrokeStyle) {
                // 1 selects stroke painting on the wrapper
                paint.setStyle(1)
                // Miter and path effect are set on the wrapper's internal Paint directly, and any
                // path effect is cleared each time.
                paint.setStrokeWidth(drawStyle.width)
                (paint.internalPaint as Paint).strokeMiter = drawStyle.miter
                paint.setStrokeJoin(drawStyle.join)
                paint.setStrokeCap(drawStyle.cap)
                (paint.internalPaint as Paint).pathEffect = null
            }
        }
    }

    fun setShadowValue(shadow: TextShadow?) {
        if (shadow != null && this.shadow != shadow) {
            this.shadow = shadow
            // A zero blur is replaced by Float.MIN_VALUE because Paint.setShadowLayer removes the
            // shadow when the radius is 0.
            if (shadow == TextShadow.NONE) {
                clearShadowLayer()
            } else {
                // The offset packs x as float bits in the high 32 bits and y in the low 32, e.g.
                // 0x3F800000_40000000 gives x 1.0 and y 2.0.
                setShadowLayer(
                    if (shadow.blurRadius == 0f) Float.MIN_VALUE else shadow.blurRadius,
                    Float.fromBits((shadow.offset shr 32).toInt()),
                    Float.fromBits((shadow.offset and 0xffffffffL).toInt()),
                   ColorFactory.toArgb(shadow.color)
                )
            }
        }
    }

    /**
     * Null and an unchanged decoration are ignored.
     */
    fun setTextDecoration(textDecoration: SettingKey?) {
        if (textDecoration != null && this.textDecoration != textDecoration) {
            this.textDecoration = textDecoration

            // Bit 1 marks underline, bit 2 marks line-through
            isUnderlineText =
                (textDecoration.mask or 1) == textDecoration.mask
            // OR-ing a bit into the mask leaves it unchanged only when that bit is set. Mask 3
            // turns on underline and strike-through, and mask 2 turns on strike-through only.
            isStrikeThruText =
                (textDecoration.mask or 2) == textDecoration.mask
        }
    }

}
