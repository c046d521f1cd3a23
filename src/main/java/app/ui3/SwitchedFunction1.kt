/*
 * Packs five unrelated callbacks into one Function1, with kind choosing how the five untyped
 * fields are cast and used. Kind 0 registers a key and spec with a source, stores the result in
 * the holder and returns a wrapper around it. Kind 1 adds a view to its parent, and kind 2 draws a
 * vertical stroke beside a text layout rectangle. Kind 3 copies the fields onto the state passed
 * as p1, and any other kind advances a timing entry. Field roles change with kind, so the
 * secondary constructor reorders its arguments to match the casts in kind 1.
 */
package app.ui3

import android.graphics.Paint
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.rint

class SwitchedFunction1(
    val label: Any?,
    val callback: Any?,
    val state: Any?,
    val target: Any?,
    val extra: Any?,
    val kind: Int,
) : Function1<Any?, Any?> {

    constructor(
        view: f3.u_2,
        callback: () -> Unit,
        properties: f3.x_2,
        tag: String,
        direction: b3.m_2,
    ) : this(view, callback, tag, properties, direction, 1)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val holder = label as c.a_2
                val source = callback as b.m_2
                val key = state as String
                val spec = target as b9.la_2
                val onResult = extra as u0.v0_2
                // onResult reaches the source only through the ab.a_2 wrapper, and the returned
                // value is kept in holder.a.
                holder.a = source.c(key, spec, ab.a_2(2, onResult))
                return c.b_2(0, holder)
            }
            1 -> {
                val view = label as f3.u_2
                // Attach the view to its window, then apply the current settings.
                view.p.addView(view, view.q)
                view.k(callback as () -> Unit, target as f3.x_2, state as String, extra as b3.m_2)
                return c.b_2(8, view)
            }
            2 -> {
                val drawScope = p1 as e2.j0_2
                drawScope.b()
                val canvasScope = drawScope.a
                val alpha = (label as i0.g_2).c.g()
                // Nothing is drawn while alpha is exactly 0, and Unit is still returned.
                if (alpha != 0.0f) {
                    val sVar = callback as u2.q_2
                    val border = (state as u2.x_2).b
                    // The high 32 bits of border give the Int passed to p, and its result picks
                    // the rectangle from the layout; without a layout result, an all-zero rect at
                    // the origin is used.
                    val gap = sVar.p((border shr 32).toInt())
                    val layoutResult = (target as g0.e1_2).d()
                    val rect = if (layoutResult != null) {
                        layoutResult.a.c(gap)
                    } else {
                        m1.c_2(0.0f, 0.0f, 0.0f, 0.0f)
                    }
                    // The stroke width is W's result for g0.r1_2.a rounded down and kept at 1 or
                    // more, so 0.6 becomes 1 and 2.7 becomes 2.
                    val cornerRadius = floor(
                        drawScope.W(g0.r1_2.a).toDouble(),
                    ).toFloat()
                    val strokeWidth2 = if ((cornerRadius < 1.0f)) {
                        1.0f
                    } else {
                        cornerRadius
                    }
                    val halfWidth = strokeWidth2 / 2
                    val top = rect.a
                    // The x position starts at rect.a plus half the stroke and is clamped between
                    // halfWidth and the canvas width minus halfWidth. The width is read as float
                    // bits from the high 32 bits of e(), and the lower bound wins when the canvas
                    // is too narrow.
                    var centerX =
                        top + halfWidth
                    val width = java.lang.Float.intBitsToFloat(
                        canvasScope.e().shr(32).toInt(),
                    ) - halfWidth
                    if (centerX > width) {
                        centerX = width
                    }
                    if ((centerX < halfWidth)) {
                        centerX = halfWidth
                    }
                    // Odd stroke widths are centred on half pixels to stay sharp.
                    val roundedStroke = if ((strokeWidth2.toInt() % 2) == 1) {
                        // For example, x = 10.7 becomes 10.5 with a width of 1 and 11.0 with a
                        // width of 2.
                        floor(
                            centerX.toDouble(),
                        ).toFloat() + 0.5f
                    } else {
                        rint(
                            centerX.toDouble(),
                        ).toFloat()
                    }
                    val topBits = java.lang.Float.floatToRawIntBits(rect.b)
                    // Each endpoint packs x into the high 32 bits and y into the low 32 bits as
                    // raw float bits; masking y keeps a negative value's sign extension out of the
                    // x half.
                    val topStart = (roundedStroke.toRawBits().toLong().shl(32).or(topBits.toLong().and(0xffffffffL)))
                    val centerY = rect.d
                    val bottomBits = java.lang.Float.floatToRawIntBits(centerY)
                    val bottomStart = (roundedStroke.toRawBits().toLong().shl(32).or(bottomBits.toLong().and(0xffffffffL)))
                    val brush = extra as n1.j0_2
                    val canvas2 = canvasScope.a.c
                    // The paint is created once, set with w(1) and cached in canvasScope.d, so
                    // later draws reuse and adjust the same object.
                    var p = canvasScope.d
                    if (p == null) {
                        p = n1.d0_2.h()
                        p.w(1)
                        canvasScope.d = p
                    }
                    val paint = p.c as Paint
                    // The brush applies alpha and the canvas size from e() to the paint before the
                    // stroke settings below.
                    brush.a(
                        alpha,
                        canvasScope.e(),
                        p,
                    )
                    // Each setting is written only when the cached paint differs, so repeated
                    // draws leave an already-correct paint alone; the miter is set directly on the
                    // platform Paint.
                    if (p.e != null) {
                        p.q(null)
                    }
                    if (p.b != 3) {
                        p.o(3)
                    }
                    if ((paint.strokeWidth != strokeWidth2)) {
                        p.v(strokeWidth2)
                    }
                    if ((paint.strokeMiter != 4.0f)) {
                        paint.strokeMiter = 4.0f
                    }
                    if (p.i() != 0) {
                        p.t(0)
                    }
                    if (p.j() != 0) {
                        p.u(0)
                    }
                    if (!paint.isFilterBitmap) {
                        p.r(1)
                    }
                    canvas2.n(
                        topStart,
                        bottomStart,
                        p,
                    )
                }
                return Unit
            }
            3 -> {
                val progressState = p1 as i0.p_2
                val value = this.label as u2.x_2
                val wordRange = (this.callback as i0.c_2).a
                // The captured values are copied onto p1's state, and e, f and g all become null
                // when wordRange is null.
                progressState.h = value
                progressState.i = this.state as u2.k_2
                progressState.c = this.target as c.f_2
                progressState.d_2 = this.extra as Function1<*, *>
                progressState.e = wordRange?.r
                progressState.f = wordRange?.s
                progressState.g = if (wordRange != null) {
                    e2.f_2.i(
                        wordRange,
                        f2.k1_2.s,
                    ) as f2.r2_2
                } else {
                    null
                }
                return Unit
            }
            else -> {
                // p1 is taken as a time. When s finds a finished item in msgState.g, the entry
                // advances, total receives its converted millis, and the boolean ref stores the
                // negation of w.p0_2.a(millis - time). The result tells whether anything finished.
                val time = (p1 as Number).toFloat()
                val total = state as Ref.FloatRef
                val entry = callback as Ref.ObjectRef<Any?>
                val msgState = label as cj.k_2
                val finished = cj.k_2.s(msgState.g as oi.e_2)
                if (finished != null) {
                    msgState.t(finished)
                    val durationLine = (entry.element as w.q0_2).a(finished)
                    entry.element = durationLine
                    val converter = target as w.u1_2
                    val millis = converter.f(converter.d(durationLine.a))
                    total.element = millis
                    (extra as Ref.BooleanRef).element = (!w.p0_2.a(millis - time))
                }
                return finished != null
            }
        }
    }
}
