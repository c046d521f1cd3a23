/*
 * Keeps all of its state in three loosely typed fields, and each constructor decides what they
 * mean: a window of complex values stored as interleaved doubles, a big-endian IntArray holding a
 * number that grows digit group by digit group, a growable object array, or a wrapper that
 * forwards calls to an interpolator, index mapping or node applier held in c. Every method casts c
 * to the type its layout expects, so a method used on an instance built for another layout throws
 * ClassCastException. In the complex layout, b is a double index offset and a is the element
 * count.
 */
package com.fasterxml.jackson.databind.deser.std

import android.content.Context
import android.content.res.XmlResourceParser
import android.util.Xml
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import g0.OffsetValidation
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Arrays

class f_2 : u2.IndexMapping, t.VectorInterpolator, u0.NodeApplier {

    @JvmField
    var b: Int = 0
    @JvmField
    var a: Int = 0
    @JvmField
    var c: Any? = null

    constructor(a: Int, b: Int, w: t.EasingCurve) {
        this.a = a
        this.b = b
        c = app.transport.FloatVectorInterpolator(t.FloatTween(a, b, w))
    }

    /**
     * Builds a view that shares f's DoubleArray rather than copying it, so writes through either
     * object are seen by both; elements i until i2 of f become this view's elements 0 until a, and
     * b = 2*i is their starting double index.
     */
    constructor(f: f_2, i: Int, i2: Int) {
        a = i2 - i
        c = f.c as DoubleArray
        b = i shl 1
    }

    /**
     * Allocates aThis complex elements as 2*aThis doubles, real parts at even indices and
     * imaginary parts at odd ones, with no offset.
     */
    constructor(aThis: Int) {
        c = DoubleArray(aThis shl 1)
        a = aThis
        b = 0
    }

    constructor(a: Int, b: Int, factory: () -> Any?) {
        this.a = a
        this.b = b
        c = factory as kotlin.jvm.internal.n_2<*>
    }

    constructor(c: u2.IndexMapping, a: Int, b: Int) {
        this.c = c
        this.a = a
        this.b = b
    }

    /**
     * Sizes an IntArray for l bits: for l = 100, (100+63)>>>6 = 2 longs, +1 = 3, doubled to 6
     * ints, so a = b = 6 and the number starts out empty.
     */
    constructor(l: Long) {
        require(l > 0 && l < Int.MAX_VALUE) { "numBits=$l" }
        val ints = (((l + 63) ushr 6).toInt() + 1) shl 1
        a = ints
        this.c = IntArray(ints)
        ints.also { b = it }
    }

    /**
     * Reads two attributes: index 0 sets a to a resource id, and index 1 sets b to another id; b
     * stays -1 if that attribute is absent.
     */
    constructor(context: Context, parser: XmlResourceParser?) {
        c = ArrayList<Any>()
        b = -1

        val array = context.obtainStyledAttributes(Xml.asAttributeSet(parser), m3.StyleableAttrs.ID_AND_CONSTRAINTS)
        val b0 = array.indexCount
        for (i2 in 0 until b0) {
            var attr = array.getIndex(i2)
            if (attr == 0) {
                a = array.getResourceId(attr, a)
            } else if (attr == 1) {
                attr = array.getResourceId(attr, b)
                b = attr

                val type = context.resources.getResourceTypeName(attr)
                context.resources.getResourceName(attr)
                // Only a layout resource is inflated; its constraints are copied into a fresh
                // LayoutConstraints object.
                if ("layout" == type) {
                    val lay = LayoutInflater.from(context).inflate(attr, null) as ConstraintLayout
                    m3.LayoutConstraints().copyFrom(lay)
                }
            }
        }
        // The typed array must be recycled after its last read.
        array.recycle()
    }

    constructor()

    /**
     * Squares each complex element in place.
     */
    fun K() {
        val iConj0 = b

        // Infix shl binds more loosely than +, so the loop ends at (a + b) shl 1; with b = 0 and a
        // = 3 it visits doubles 0, 2 and 4, and turns each pair (r, i) into (r² − i², 2ri).
        val iConj1 = a + iConj0 shl 1
        var i2 = iConj0
        while (i2 < iConj1) {
            val dRValue = (c as DoubleArray?)!![i2]
            val dIValue = (c as DoubleArray?)!![i2 + 1]
            (c as DoubleArray?)!![i2] = dRValue * dRValue + -dIValue * dIValue
            (c as DoubleArray?)!![i2 + 1] = dRValue * 2.0 * dIValue
            i2 += 2
        }
    }

    /**
     * Multiplies each complex element by the conjugate of the matching element of [f].
     */
    fun t(f: f_2) {
        // Walks f from its own offset in step with this view; with this = (1, 2) and f = (3, 4)
        // the result is (1*3 + 2*4, −1*4 + 2*3) = (11, 2).
        var i = f.b
        val aValueD: DoubleArray = f.c as DoubleArray

        var i20 = b
        val iConj1 =
            a + i20 shl 1
        while (i20 < iConj1) {
            val dRValue1: Double =
                (c as DoubleArray?)!![i20]
            val dIValue1: Double =
                (c as DoubleArray?)!![i20 + 1]
            val dRValue: Double = aValueD[i]
            val dIValue: Double = aValueD[i + 1]
            (c as DoubleArray?)!![i20] = dRValue1 * dRValue + dIValue1 * dIValue
            (c as DoubleArray?)!![i20 + 1] = -dRValue1 * dIValue + dIValue1 * dRValue
            i20 += 2
            i += 2
        }
    }

    /**
     * ByteBuffer writes each int big-endian, and BigInteger reads the bytes as a big-endian
     * two's-complement value, so a top int with its high bit set gives a negative result.
     */
    fun L(): BigInteger {
        val ints: IntArray = this.c as IntArray
        val bytes = ByteArray(ints.size shl 2)
        val intBuffer = ByteBuffer.wrap(bytes).asIntBuffer()
        for (i in ints.indices) {
            intBuffer.put(i, ints[i])
        }
        return BigInteger(bytes)
    }

    /**
     * Multiplies element i by −i·conj(c0), with real = −r·imag(c0) + im·real(c0) and imaginary =
     * −r·real(c0) − im·imag(c0).
     */
    fun C(i: Int, c0: t6.Complex) {
        val j = I(i)
        val k = y(i)
        val dRReal: Double = (c as DoubleArray?)!![j]
        val dIReal: Double = (c as DoubleArray?)!![k]
        val dRSin: Double = c0.imag
        val dRCos: Double = c0.real
        (c as DoubleArray?)!![j] = -dRReal * dRSin + dIReal * dRCos
        (c as DoubleArray?)!![k] = -dRReal * dRCos + -dIReal * dRSin
    }
    /**
     * Gives the array index of element i's real part; y gives the index just after it, for the
     * imaginary part.
     */
    fun I(i: Int): Int {
        return (i shl 1) + b
    }

    /**
     * Uses only this element's real part: x times (fr, fi) gives (x·fr, x·fi), and this element's
     * old imaginary part is discarded.
     */
    fun u(f: f_2) {
        var i = f.b
        val aValueD: DoubleArray = f.c as DoubleArray
        var i20 = b
        val iConj1 =
            a + i20 shl 1
        while (i20 < iConj1) {
            val iDX1 =
                (c as DoubleArray?)!![i20]
            ((c as DoubleArray?)!!)[i20] = iDX1 * aValueD[i]
            (c as DoubleArray?)!![i20 + 1] = iDX1 * aValueD[i + 1]
            i20 += 2
            i += 2
        }
    }

    fun x(d: Double, i: Int) {
        (c as DoubleArray?)!![(i shl 1) + b + 1] = d
    }

    /**
     * Forwards to the wrapped mapping and checks its result only when i lies in 0..b.
     */
    override fun j(i: Int): Int {
        val pos = (c as u2.IndexMapping).j(i)
        if (i in 0..b) {
            OffsetValidation.checkForward(pos, a, i)
        }
        return pos
    }

    /**
     * Multiplies element i by conj(c0): (r, im) becomes (r·cos + im·sin, −r·sin + im·cos) with cos
     * = real(c0) and sin = imag(c0).
     */
    fun B(i: Int, c0: t6.Complex) {
        val j = I(i)
        val k = y(i)
        val dRReal: Double = (c as DoubleArray?)!![j]
        val dIReal: Double = (c as DoubleArray?)!![k]
        val dRCos: Double = c0.real
        val dRSin: Double = c0.imag
        (c as DoubleArray?)!![j] = dRReal * dRCos + dIReal * dRSin
        (c as DoubleArray?)!![k] = -dRReal * dRSin + dIReal * dRCos
    }

    fun G(i: Int): Double {
        return (c as DoubleArray?)!![(i shl 1) + b]
    }

    fun H(d: Double, i: Int) {
        (c as DoubleArray?)!![(i shl 1) + b] = d
    }

    override fun q(): Int {
        return b
    }

    /**
     * Appends [f], growing the backing array when it is full.
     */
    fun E(f: com.fasterxml.jackson.databind.node.f_2?) {
        // In this layout a is the count and b the capacity, so there is room while a < b.
        if (a < b) {
            (c as Array<com.fasterxml.jackson.databind.node.f_2?>?)!![a++] = f
            return
        }
        if (c == null) {
            b = 10
            c = arrayOfNulls<com.fasterxml.jackson.databind.node.f_2>(10)
        } else {
            // Grows by half the capacity, with at least 20 and at most 4000 more slots: 10 becomes
            // 30, then 45, then 67.
            b += Math.min(4000, Math.max(20, b shr 1))
            c = Arrays.copyOf(c as Array<com.fasterxml.jackson.databind.node.f_2?>, b)
        }
        (c as Array<com.fasterxml.jackson.databind.node.f_2?>?)!![a++] = f
    }

    /**
     * Multiplies element i by i·c0, so c0 = (1, 0) turns (r, im) into (−im, r).
     */
    fun A(i: Int, c0: t6.Complex) {
        val j = I(i)
        val k = y(i)
        val dRReal: Double = (c as DoubleArray?)!![j]
        val dIReal: Double = (c as DoubleArray?)!![k]
        val dRCos: Double = c0.imag
        val dRSin: Double = c0.real
        (c as DoubleArray?)!![j] =
            (-dRReal) * dRCos + (-dIReal) * dRSin
        val dRReal2: Double = c0.imag
        (c as DoubleArray?)!![k] = dRReal * dRSin + (-dIReal) * dRReal2
    }

    /**
     * Appends [iterator], growing the backing array when it is full.
     */
    fun F(iterator: MutableIterator<*>) {
        // Same growth rule as E, so both kinds of array start at 10 slots and grow by the same
        // steps.
        if (a < b) {
            (c as Array<MutableIterator<*>?>?)!![a++] = iterator
            return
        }
        if (c == null) {
            b = 10
            c = arrayOfNulls<MutableIterator<*>>(10)
        } else {
            b += Math.min(4000, Math.max(20, b shr 1))
            c = Arrays.copyOf(c as Array<MutableIterator<*>>, b)
        }
        (c as Array<MutableIterator<*>>?)!![a++] = iterator
    }

    /**
     * Multiplies the stored number by 100000000 and adds [i].
     */
    fun v(i: Int) {
        // Ints from b to a−1 hold the number, most significant first; each is read unsigned and
        // multiplied with carry from the least significant end.
        val iAryI = c as IntArray?
        var iLong = 100000000L and 4294967295L
        var iRemain = i.toLong()
        var iMIndex = a - 1
        while (iMIndex >= b) {
            val iLong_i1 = 4294967295L and iAryI!![iMIndex]!!.toLong()
            val iLong_l2: Long = iLong * iLong_i1 + iRemain
            iAryI[iMIndex] = iLong_l2.toInt()
            iRemain = iLong_l2 ushr 32
            iMIndex--
        }
        // A carry left after the top int is stored one slot higher and b moves to it; from empty
        // (a = b = 6), v(5) stores 5 at index 5 and sets b = 5.
        if (iRemain != 0L) {
            iAryI!![iMIndex] = iRemain.toInt()
            b = iMIndex
        }
    }

    fun w(i: Int): Double {
        return (c as DoubleArray?)!![(i shl 1) + b + 1]
    }

    /**
     * b counts nested downward steps; an up step without a matching down fails before the count
     * can go below zero.
     */
    override fun k() {
        if (b <= 0) {
            u0.RuntimeErrors.fail("OffsetApplier up called with no corresponding down")
        }
        b--
        (c as u0.NodeApplier).k()
    }

    override fun i(abjc: (Any?, Any?) -> Unit, o: Any?) {
        (c as u0.NodeApplier).i(abjc, o)
    }

    override fun m(l: Long, p0: t.ValueVector?, p1: t.ValueVector, p2: t.ValueVector): t.ValueVector {
        return (c as app.transport.FloatVectorInterpolator).m(l, p0, p1, p2)
    }

    override fun p(i: Int): Int {
        val pos = (c as u2.IndexMapping).p(i)

        if (i in 0..a) {
            OffsetValidation.checkReverse(pos, b, i)
        }
        return pos
    }

    override fun s(): Int {
        return a
    }

    /**
     * The offset a is added only at depth zero, so indices inside nested nodes pass through
     * unchanged; h, n and g follow the same rule.
     */
    override fun c(i: Int, o: Any?) {
        var index = i
        index += if (b == 0) a else 0
        (c as u0.NodeApplier).c(index, o)
    }

    override fun o(): Any? {
        return (c as u0.NodeApplier).o()
    }

    override fun d(
        instance: Long,
        movableContentOf: t.ValueVector?,
        anchor: t.ValueVector,
        to: t.ValueVector
    ): t.ValueVector {
        return (c as app.transport.FloatVectorInterpolator).d(instance, movableContentOf, anchor, to)
    }

    /**
     * Adds [i] to the stored number.
     */
    fun r(i: Int) {
        // Adds i as an unsigned 32-bit value, so −1 adds 4294967295, with the carry running toward
        // lower indices until it is zero.
        if (i == 0) {
            return
        }
        var j = i.toLong() and 4294967295L
        // After the loop, i2 + 1 is the highest int written, and b moves up to it if the number
        // gained a leading int.
        var i2 = a - 1
        while (j != 0L) {
            val j2 = (c as IntArray)[i2]!!.toLong() and 4294967295L
            (c as IntArray)[i2--] = (j2 + j).toInt()
            j = (j2 + j) ushr 32
        }
        (i2 + 1).also { b = java.lang.Math.min(b, it) }
    }

    override fun e(node: Any) {
        // Each down step raises the depth that k lowers again and c, h, n and g check.
        b++
        (c as u0.NodeApplier).e(node)
    }

    override fun f() {
        (c as u0.NodeApplier).f()
    }


    override fun h(removeIndex: Int, count: Int) {
        var index = removeIndex
        val offset: Int = if (b == 0) a else 0
        index += offset
        (c as u0.NodeApplier).h(index, count)
    }
    override fun n(index: Int, instance: Any) {
        val offset = if (b == 0) a else 0
        (c as u0.NodeApplier).n(index + offset, instance)
    }

    override fun g(fromIndex: Int, toIndex: Int, count: Int) {
        var fromIndex = fromIndex
        var toIndex = toIndex
        fromIndex += if (b == 0) a else 0
        toIndex += if (b == 0) a else 0

        (c as u0.NodeApplier).g(fromIndex, toIndex, count)
    }

    /**
     * Multiplies element i by c0 itself: (r, im)·(cos, sin) gives (r·cos − im·sin, r·sin +
     * im·cos).
     */
    fun z(i: Int, c0: t6.Complex) {
        val j = I(i)
        val k = y(i)
        val dRReal: Double = (c as DoubleArray?)!![j]
        val dIReal: Double = (c as DoubleArray?)!![k]
        val dRCos: Double = c0.real
        val dRSin: Double = c0.imag
        (c as DoubleArray?)!![j] = dRReal * dRCos + -dIReal * dRSin
        val dRSin1: Double = c0.imag
        (c as DoubleArray?)!![k] = dRReal * dRSin1 + dIReal * dRCos
    }

    /**
     * Uses the same offset b as I, so it always equals I(i) + 1.
     */
    fun y(i: Int): Int {
        return (i shl 1) + b + 1
    }

    fun J(i: Int, d: Double, d2: Double) {
        val i2 = I(i)
        (c as DoubleArray?)!![i2] = d
        (c as DoubleArray?)!![i2 + 1] = d2
    }

    /**
     * Multiplies each complex element by the matching element of [f].
     */
    fun D(f: f_2) {
        // Takes ordinary complex products with f's elements, reading f from its own offset f.b;
        // for (1, 2)·(3, 4) the result is (−5, 10).
        var i = f.b
        val aValueD: DoubleArray = f.c as DoubleArray
        var i20 = b
        val iConj1 =
            a + i20 shl 1
        while (i20 < iConj1) {
            val dRValue1: Double = (c as DoubleArray?)!![i20]
            val dIValue1 = (c as DoubleArray?)!![i20 + 1]
            val dRValue: Double = aValueD[i]
            val dIValue: Double = aValueD[i + 1]
            ((c as DoubleArray?)!!)[i20] = dRValue1 * dRValue + -dIValue1 * dIValue
            ((c as DoubleArray?)!!)[i20 + 1] = dRValue1 * dIValue + dIValue1 * dRValue
            i20 += 2
            i += 2
        }
    }

}
