/*
 * Bundles many unrelated jobs in one class, chosen by the integer kind set at construction and by
 * the runtime type of target, which most methods cast to the type they need. The constructors
 * either store a given target, leave it null, or, for the kind-only form, build one from the kind.
 * The methods cover canvas transforms over packed float pairs, license record saving and loading
 * under the store's lock, Reed-Solomon error correction, HKDF extract and expand, fingerprint icon
 * changes and packet parsing. Calling a method on a holder whose target has another type fails
 * with a ClassCastException.
 */
package app.chute.license

import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.license.KeystoreHelper
import app.license.KeystoreKeyFactory
import app.license.KeystoreKeyMissingException
import app.license.LicenseDiscarded
import app.license.LicenseRecord
import app.license.LicenseRenewalException
import app.license.LicenseStore
import app.license.LicenseUnavailable
import app.license.NoLicense
import app.license.Present
import app.util2.LicenseOutcome
import com.CalreZa.KLNEKit.Manager.ManagerFunctionDispatcher
import com.google.android.material.behavior.SwipeDismissBehavior
import com.calreza.chute.R
import holder.TaggedEntry
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.ByteBuffer
import java.time.Instant
import java.util.EnumMap
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.AEADBadTagException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Multi-purpose holder. What it does depends on its [kind] tag; [target]
 * carries the object it works on.
 */
class TaggedHolder : jc.b_2<Any>, rg.h_2, k9.f_2<Any?>, k9.e_2, k9.c_2, m.z1_2, l5.f1_2, l.j, b4.r_2, c4.r_2,
    oc.m_2<Any?>, androidx.lifecycle.f0_2<Any?>, mk.a_2 {
    /**
     * Chooses the branch in b, c and v, and the starting target for the kind-only constructor. It
     * is fixed once the holder is built.
     */
    @JvmField
    val kind: Int

    /**
     * The object each method works on. Its needed type depends on the method called, and the
     * Boolean constructor leaves it null until something assigns it.
     */
    @JvmField
    var target: Any? = null

    companion object {
        /**
         * Filled on the first getInstance call. It is public and mutable, so other code can
         * replace or clear it.
         */
        @JvmField
        var INSTANCE: TaggedHolder? = null

        /** Shared HKDF holder over HmacSHA256 (kind 18). */
        @JvmStatic
        fun getInstance(): TaggedHolder {
            // Builds the holder only when none is stored, so later calls return the same object.
            if (INSTANCE == null) {
                val h = gb.a0_2("HmacSHA256", 1)
                INSTANCE = TaggedHolder(18, h)
            }
            return INSTANCE as TaggedHolder
        }

        /** Initial target for the kind-only constructor. */
        @JvmStatic
        private fun initialTarget(kind: Int): Any? = when (kind) {
            11 -> u0.b_2.u(false)

            // Kind 17 starts a counter at zero and kind 24 gets an empty 16-slot array. Every kind
            // other than 11, 17 and 24 gets a latch with count one, which any one call to h, i or
            // j releases.
            17 -> AtomicInteger(0)

            24 -> arrayOfNulls<Any?>(16)

            else -> CountDownLatch(1)
        }
    }

    /**
     * Stores target exactly as given, null included. Nothing checks that it matches kind.
     */
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Leaves target null and ignores the Boolean, so target must be assigned before any method
     * that casts it is called.
     */
    constructor(kind: Int, @Suppress("UNUSED_PARAMETER") initialHint: Boolean) {
        this.kind = kind
    }

    /**
     * Takes target from initialTarget, so the object depends only on kind.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.target = initialTarget(kind)
    }

    /** Rotates the canvas by [degrees] around the packed [pivot] point. */
    fun rotate(pivot: Long, degrees: Float) {
        // pivot packs two floats as raw IEEE bits, x in the high 32 bits and y in the low 32. For
        // x = 1.0f and y = 2.0f the long is 0x3F800000_40000000, and the shift and the mask give
        // back 0x3F800000 and 0x40000000.
        val canvas = (target as h9.l4_2).l()
        val pivotX = (pivot shr 32).toInt()
        val x = Float.fromBits(pivotX)
        val pivotY = (pivot and 0xffffffffL).toInt()
        // The angle call b sits between a q call with the pivot and a q call with the negated
        // pivot. scale uses the same bracket.
        canvas.q(x, Float.fromBits(pivotY))
        canvas.b(degrees)
        canvas.q(-Float.fromBits(pivotX), -Float.fromBits(pivotY))
    }

    /** Writes the record to storage, optionally together with its HMAC. */
    fun saveRecord(record: LicenseRecord, withHmac: Boolean) {
        // Locking the store keeps this write and the cache update from interleaving with
        // loadState, which locks the same object.
        val store = target as LicenseStore
        synchronized(store) {
            // Each value goes through store.protect with its own key name. Times and numbers are
            // written through toString, license_type is widened to Long first, and trial is stored
            // as "1" or "0". LinkedHashMap keeps this order for the write loop.
            val map = linkedMapOf(
                "status" to store.protect("status", record.status.name),
                "certificate" to store.protect("certificate", record.certificate),
                "account_id" to store.protect("account_id", record.accountId),
                "expires_at" to store.protect("expires_at", record.expiresAt.toString()),
                "last_verified_at" to store.protect("last_verified_at", record.lastVerifiedAt.toString()),
                "license_key" to store.protect("license_key", record.licenseKey),
                "license_type" to store.protect("license_type", record.licenseType.toLong().toString()),
                "created_at" to store.protect("created_at", record.createdAt),
                "license_info" to store.protect("license_info", record.licenseInfo),
                "max_seen_at" to store.protect("max_seen_at", record.maxSeenAt.toString()),
                "native_verified_at" to store.protect("native_verified_at", record.nativeVerifiedAt.toString()),
                "key_id" to store.protect("key_id", record.keyId),
                "trial" to store.protect("trial", if (record.trial) "1" else "0"),
            )
            // The key is written only when the flag is set. Because the editor clears first, a
            // record without the flag leaves no needs_upgrade key behind.
            if (record.needsUpgrade) {
                map["needs_upgrade"] = store.protect("needs_upgrade", "1")
            }
            // The HMAC is computed over LicenseStore.encode(record), the record's own encoding,
            // not over the protected strings. The key is fetched or created under a fixed alias.
            if (withHmac) {
                val encoded = LicenseStore.encode(record)
                val keystore = store.keystore
                map["record_hmac"] = KeystoreHelper.hmac(
                    encoded,
                    KeystoreHelper.getOrCreateKey("chute.license.hmac.v1", KeystoreKeyFactory(keystore, 1)),
                )
            }
            // clear() on the same editor drops every earlier key, including a stale record_hmac or
            // needs_upgrade, before the new values go in.
            val editor = store.storage.prefs.edit().clear()
            for ((key, value) in map) {
                editor.putString(key, value)
            }
            editor.apply()
            // The cache pairs a copy of the written map with the record. loadState returns the
            // record without decoding while the stored map still equals this copy.
            store.cache = TaggedEntry(map.toMap(), 17, record)
        }
    }

    /** Scales the canvas around the packed [pivot] point. */
    fun scale(scaleX: Float, scaleY: Float, pivot: Long) {
        // Uses the same pivot packing as rotate, with both factors passed to a between the two q
        // calls.
        val canvas = (target as h9.l4_2).l()
        val pivotX = (pivot shr 32).toInt()
        val x = Float.fromBits(pivotX)
        val pivotY = (pivot and 0xffffffffL).toInt()
        canvas.q(x, Float.fromBits(pivotY))
        canvas.a(scaleX, scaleY)
        canvas.q(-Float.fromBits(pivotX), -Float.fromBits(pivotY))
    }

    /**
     * A single q call with the offsets. No pivot bracket is applied.
     */
    fun translate(left: Float, top: Float) {
        (target as h9.l4_2).l().q(left, top)
    }

    /**
     * Returns whether behavior.r accepts the view. If it does, the view is shifted by one full
     * width and made transparent. Direction 0 in RTL (layoutDirection 1) or direction 1 in LTR
     * shifts it left, and any other pair shifts it right. For a 300 px view with direction 1 in
     * LTR the offset is -300.
     */
    override fun a(view: View): Boolean {
        val behavior = target as SwipeDismissBehavior<View>
        if (behavior.r(view)) {
            val rtl = view.layoutDirection == 1
            val direction = behavior.d_2
            view.offsetLeftAndRight(
                if ((direction == 0 && rtl) || (direction == 1 && !rtl)) -view.width else view.width
            )
            view.alpha = 0.0f
            return true
        }
        return false
    }

    /**
     * Kind 13 forwards the menu to the ActionMenuView's x callback when one is set. Every other
     * kind treats target as a Toolbar.
     */
    override fun b(menu: l.l_2) {
        when (kind) {
            13 -> {
                val callback = (target as ActionMenuView).x
                callback?.b(menu)
            }

            else -> {
                val toolbar = target as Toolbar
                val presenter = toolbar.a.w
                // The providers' a.t is called only when there is no presenter or its h() returns
                // false.
                if (presenter == null || !presenter.h()) {
                    for (provider in toolbar.K.c as CopyOnWriteArrayList<w4.c0_2>) {
                        provider.a.t()
                    }
                }
            }
        }
    }

    /**
     * Kind 13 returns true as soon as one provider of the toolbar behind callback C answers true
     * from a.p. It returns false when none does or when no callback is set.
     */
    override fun c(menu: l.l_2, item: MenuItem): Boolean {
        when (kind) {
            13 -> {
                val callback = (target as ActionMenuView).C
                if (callback != null) {
                    val toolbar = (callback as k0.k1_2).b as Toolbar
                    for (provider in toolbar.K.c as CopyOnWriteArrayList<*>) {
                        if ((provider as w4.c0_2).a.p()) {
                            return true
                        }
                    }
                    return false
                }
                return false
            }

            else -> {
                // For other kinds the cast still throws when target is not a Toolbar, and the
                // method then returns false.
                target as Toolbar
                return false
            }
        }
    }

    /**
     * A null target counts as an empty list and gives 0 instead of failing.
     */
    override fun d(): Int {
        val list = target as List<*>? ?: return 0
        return list.size
    }

    /**
     * Removes pending handler work posted with this menu as its token, which drops a close that n
     * scheduled for it.
     */
    override fun e(menu: l.l_2, item: MenuItem) {
        (target as l.f_2).f.removeCallbacksAndMessages(menu)
    }

    /**
     * Creates at most one logger per name. computeIfAbsent on a ConcurrentHashMap runs the
     * creation atomically for each key and returns the stored logger on later calls.
     */
    override fun f(name: String): mk.b_2? {
        val loggers = target as ConcurrentHashMap<Any?, Any?>
        return loggers.computeIfAbsent(name, ManagerFunctionDispatcher(6, this)) as mk.b_2?
    }

    /**
     * Subtracts the b.left inset and the left margin from the view's left. For left 50, b.left 8
     * and leftMargin 4 the result is 38.
     */
    override fun g(view: View): Int {
        val params: ViewGroup.MarginLayoutParams = view.layoutParams as l5.i0_2
        return view.left - (view.layoutParams as l5.i0_2).b.left - params.leftMargin
    }

    /**
     * Each call wraps the factory from the provider in a new ConnectLinkWrapper.
     */
    override fun get(): Any {
        val factory = (target as jc.c_2<*>).get() as ConnectLinkFactory
        return ConnectLinkWrapper(factory)
    }

    /**
     * h, i and j all count the latch down, so a waiter resumes on whichever callback arrives
     * first. With the default count of one, later calls change nothing.
     */
    override fun h() {
        (target as CountDownLatch).countDown()
    }

    override fun i(o: Any?) {
        (target as CountDownLatch).countDown()
    }

    override fun j(e: Exception) {
        (target as CountDownLatch).countDown()
    }

    override fun k(): Int = (target as l5.h0_2).E()

    /**
     * Unboxes the element, so an element that is not an Int throws.
     */
    override fun l(index: Int): Int = (target as List<*>)[index] as Int

    /**
     * Applies the insets only when they differ from the stored ones. Equal insets return at once
     * with no layout pass.
     */
    override fun m(view: View, insets: b4.p1_2): b4.p1_2 {
        val impl = insets.a
        val layout = target as CoordinatorLayout
        if (!Objects.equals(layout.p, insets)) {
            layout.p = insets
            val hasInset = insets.d() > 0
            layout.q = hasInset
            // Drawing stays enabled when there is a positive inset or a background, and is
            // switched off only when both are absent.
            layout.setWillNotDraw(!hasInset && layout.background == null)
            if (!impl.o()) {
                val childCount = layout.childCount
                for (index in 0 until childCount) {
                    val child = layout.getChildAt(index)
                    if (child.fitsSystemWindows && (child.layoutParams as o3.d).a != null && impl.o()) {
                        break
                    }
                }
            }
            // A relayout is requested only after the stored insets changed.
            layout.requestLayout()
        }
        return insets
    }

    /**
     * Cancels all pending handler work, then finds this menu among the showing entries and
     * schedules work for the entry after it. If the menu is not showing, index ends as -1 and
     * nothing is posted. With three entries showing and the menu at index 0, next is entry 1. At
     * the last index, next is null.
     */
    override fun n(menu: l.l_2, item: l.n_2) {
        val popup = target as l.f_2
        val handler = popup.f
        handler.removeCallbacksAndMessages(null)
        val showing = popup.h
        val size = showing.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (showing[index] as l.e_2).b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // Moving one past the match picks the following entry.
        index++
        val next = if (index < showing.size) showing[index] as l.e_2 else null
        // Close the following submenu 200 ms after hovering into this one.
        handler.postAtTime(h9.x1_2(this, next, item, menu, 9), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun o(): Int {
        val layoutManager = target as l5.h0_2
        return layoutManager.n - layoutManager.F()
    }

    /** Reed-Solomon decoding: corrects [received] in place using [twoS] check symbols. */
    @Throws(md.b_2::class)
    fun decode(twoS: Int, received: IntArray) {
        // Leading zeros are stripped from a separate copy so the first coefficient is nonzero.
        // Corrections are still written into received, which is indexed from its end, so the strip
        // does not move positions. An all-zero input becomes the single coefficient 0.
        var coefficients = received
        val galoisField = target as md.a_2
        if (received.size == 0) {
            throw IllegalArgumentException()
        }
        val length = received.size
        if (length > 1 && received[0] == 0) {
            var firstNonZero = 1
            while (firstNonZero < length && received[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == length) {
                coefficients = intArrayOf(0)
            } else {
                val newLength = length - firstNonZero
                coefficients = IntArray(newLength)
                System.arraycopy(received, firstNonZero, coefficients, 0, newLength)
            }
        }
        // Each syndrome evaluates the coefficients at galoisField.a[galoisField.g + i] in Horner
        // form and is stored in reverse order. Point 0 takes the last coefficient, and point 1
        // takes the XOR of all coefficients.
        val syndromes = IntArray(twoS)
        var noError = true
        for (i in 0 until twoS) {
            val point = galoisField.a[galoisField.g + i]
            var value: Int
            if (point == 0) {
                value = coefficients[coefficients.size - 1]
            } else if (point == 1) {
                value = 0
                for (coefficient in coefficients) {
                    value = value xor coefficient
                }
            } else {
                value = coefficients[0]
                for (j in 1 until coefficients.size) {
                    value = galoisField.b(point, value) xor coefficients[j]
                }
            }
            syndromes[twoS - 1 - i] = value
            if (value != 0) {
                noError = false
            }
        }
        // When every syndrome is zero no error is found, and received is left untouched.
        if (!noError) {
            var rLast = i0.k_2(galoisField, syndromes)
            val zero = galoisField.c
            if (twoS < 0) {
                throw IllegalArgumentException()
            }
            // Builds a leading 1 followed by twoS zeros as the second starting polynomial.
            val monomialCoefficients = IntArray(twoS + 1)
            monomialCoefficients[0] = 1
            var r = i0.k_2(galoisField, monomialCoefficients)
            // Orders the pair so that rLast's s() is at least r's before the loop starts.
            if (r.s() >= rLast.s()) {
                val swap = r
                r = rLast
                rLast = swap
            }
            var t = galoisField.d
            var tLast = zero
            // Euclidean algorithm for the error locator and evaluator.
            while (r.s() >= twoS / 2) {
                if (r.w()) {
                    throw md.b_2("r_{i-1} was zero")
                }
                val dltInverse = galoisField.a(r.r(r.s()))
                var quotient = zero
                // Reduces rLast by scaled, shifted copies of r until its s() drops below r's or
                // w() reports it empty, and collects each monomial into quotient.
                while (rLast.s() >= r.s() && !rLast.w()) {
                    val degreeDiff = rLast.s() - r.s()
                    val scale = galoisField.b(rLast.r(rLast.s()), dltInverse)
                    if (degreeDiff < 0) {
                        throw IllegalArgumentException()
                    }
                    val monomial: i0.k_2
                    if (scale == 0) {
                        monomial = zero
                    } else {
                        val monomialTerms = IntArray(degreeDiff + 1)
                        monomialTerms[0] = scale
                        monomial = i0.k_2(galoisField, monomialTerms)
                    }
                    quotient = quotient.j(monomial)
                    val rCoefficients = r.c as IntArray
                    val rField = r.b as md.a_2
                    if (degreeDiff < 0) {
                        throw IllegalArgumentException()
                    }
                    val shifted: i0.k_2
                    if (scale == 0) {
                        shifted = rField.c
                    } else {
                        val rSize = rCoefficients.size
                        // Extends r's scaled coefficients with degreeDiff trailing zeros. This
                        // shifts r up by degreeDiff places to line up with rLast's leading term.
                        val product = IntArray(degreeDiff + rSize)
                        for (j in 0 until rSize) {
                            product[j] = rField.b(rCoefficients[j], scale)
                        }
                        shifted = i0.k_2(rField, product)
                    }
                    rLast = rLast.j(shifted)
                }
                // Multiplies quotient by t term by term, XOR-accumulating the products into
                // result. If either factor is w(), the field's c stands in for the product.
                val quotientField = quotient.b as md.a_2
                if (!quotientField.equals(t.b as md.a_2)) {
                    throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
                }
                val product: i0.k_2
                if (!quotient.w() && !t.w()) {
                    val quotientCoefficients = quotient.c as IntArray
                    val quotientSize = quotientCoefficients.size
                    val tCoefficients = t.c as IntArray
                    val tSize = tCoefficients.size
                    val result = IntArray(quotientSize + tSize - 1)
                    for (i in 0 until quotientSize) {
                        val coefficient = quotientCoefficients[i]
                        for (j in 0 until tSize) {
                            result[i + j] = result[i + j] xor quotientField.b(coefficient, tCoefficients[j])
                        }
                    }
                    product = i0.k_2(quotientField, result)
                } else {
                    product = quotientField.c
                }
                // newT combines the product with tLast through j. The pairs then advance one step:
                // r takes the remainder, and t takes newT.
                val newT = product.j(tLast)
                // A remainder whose s() is not below r's would never shrink, so it stops decoding
                // with an exception.
                if (rLast.s() >= r.s()) {
                    throw IllegalStateException("Division algorithm failed to reduce polynomial?")
                }
                val swap = rLast
                rLast = r
                r = swap
                tLast = t
                t = newT
            }
            // Scaling both t and r by the inverse of t's value at 0 gives a sigma with constant
            // term 1 and the matching omega.
            val sigmaTildeAtZero = t.r(0)
            if (sigmaTildeAtZero == 0) {
                throw md.b_2("sigmaTilde(0) was zero")
            }
            val inverse = galoisField.a(sigmaTildeAtZero)
            val sigma = t.x(inverse)
            val omega = r.x(inverse)
            val numErrors = sigma.s()
            val errorLocations: IntArray
            // A single error is read directly from sigma.r(1). Otherwise every i from 1 below
            // galoisField.e where sigma.o(i) is 0 is recorded as galoisField.a(i), stopping once
            // numErrors are found.
            if (numErrors == 1) {
                errorLocations = intArrayOf(sigma.r(1))
            } else {
                errorLocations = IntArray(numErrors)
                var found = 0
                var i = 1
                while (i < galoisField.e && found < numErrors) {
                    if (sigma.o(i) == 0) {
                        errorLocations[found] = galoisField.a(i)
                        found++
                    }
                    i++
                }
                // Finding fewer roots than sigma's s() means the errors cannot be located, and
                // decoding fails with md.b_2.
                if (found != numErrors) {
                    throw md.b_2("Error locator degree does not match number of roots")
                }
            }
            val errorCount = errorLocations.size
            val errorMagnitudes = IntArray(errorCount)
            for (i in 0 until errorCount) {
                val xiInverse = galoisField.a(errorLocations[i])
                var denominator = 1
                for (j in 0 until errorCount) {
                    if (i != j) {
                        val term = galoisField.b(errorLocations[j], xiInverse)
                        denominator = galoisField.b(denominator, if ((term and 1) == 0) term or 1 else term and 1.inv())
                    }
                }
                val magnitude = galoisField.b(omega.o(xiInverse), galoisField.a(denominator))
                errorMagnitudes[i] = magnitude
                // When galoisField.g is nonzero, each magnitude is combined once more with
                // xiInverse.
                if (galoisField.g != 0) {
                    errorMagnitudes[i] = galoisField.b(magnitude, xiInverse)
                }
            }
            // Each position counts back from the last index by galoisField.b[location]. A location
            // of 0 or a position before the start throws, and otherwise the magnitude is XORed
            // into received in place.
            for (i in errorLocations.indices) {
                val lastIndex = received.size - 1
                val location = errorLocations[i]
                if (location == 0) {
                    throw IllegalArgumentException()
                }
                val position = lastIndex - galoisField.b[location]
                if (position < 0) {
                    throw md.b_2("Bad error location")
                }
                received[position] = received[position] xor errorMagnitudes[i]
            }
        }
    }

    /** HKDF expand step. */
    fun expand(pseudoRandomKey: ByteArray?, info: ByteArray?, length: Int): ByteArray {
        // The output is T(1), T(2) and so on, joined and cut to length. Each T(n) is the MAC of
        // T(n-1), info and the byte n, and T(0) is empty. With 32-byte HmacSHA256 blocks and
        // length 42, iterations = ceil(42 / 32) = 2, giving all of T(1) and the first 10 bytes of
        // T(2).
        val params = target as gb.a0_2
        // A null key and an empty key are treated alike. Either one fails below with the null-key
        // message, but only after the length check.
        val keySpec = if (pseudoRandomKey != null && pseudoRandomKey.size > 0) {
            SecretKeySpec(pseudoRandomKey, params.b)
        } else {
            null
        }
        if (length <= 0) {
            throw IllegalArgumentException("out length bytes must be at least 1")
        }
        if (keySpec == null) {
            throw IllegalArgumentException("provided pseudoRandomKey must not be null")
        }
        val mac: Mac = try {
            val hasher = params.b()
            hasher.init(keySpec)
            hasher
        } catch (e: Exception) {
            throw IllegalStateException("could not make hmac hasher in hkdf", e)
        }
        // A null info counts as empty bytes.
        val infoBytes = info ?: ByteArray(0)
        var block = ByteArray(0)
        val iterations = Math.ceil(length.toDouble() / mac.macLength).toInt()
        // The counter is a single byte, which limits output to 255 blocks. With 32-byte blocks
        // that is at most 8160 bytes.
        if (iterations > 255) {
            throw IllegalArgumentException(
                "out length must be maximal 255 * hash-length; requested: " + length + " bytes"
            )
        }
        val buffer = ByteBuffer.allocate(length)
        var remaining = length
        var counter = 0
        while (counter < iterations) {
            // doFinal resets the Mac, so each block starts fresh under the same key and chains
            // only through the block variable.
            mac.update(block)
            mac.update(infoBytes)
            // The counter is raised before it is fed in, so the first block uses 1.
            counter++
            mac.update(counter.toByte())
            block = mac.doFinal()
            // Only the last block can be cut short, and remaining reaches zero exactly when the
            // buffer is full.
            val count = Math.min(remaining, block.size)
            buffer.put(block, 0, count)
            remaining -= count
        }
        return buffer.array()
    }

    override fun r(index: Int): View? = (target as l5.h0_2).u(index)

    /** HKDF extract step; a missing salt becomes a zero key of the MAC's length. */
    fun extract(salt: ByteArray?, inputKeyingMaterial: ByteArray?): ByteArray {
        // The result is one MAC output long, for example 32 bytes for the HmacSHA256 holder from
        // getInstance, and is meant to be the pseudoRandomKey passed to expand.
        val params = target as gb.a0_2
        val algorithm = params.b
        var keySpec: SecretKeySpec? = if (salt != null && salt.size > 0) {
            SecretKeySpec(salt, algorithm)
        } else {
            null
        }
        if (keySpec == null) {
            val macLength = params.b().macLength
            val zeroKey = ByteArray(macLength)
            keySpec = if (macLength > 0) SecretKeySpec(zeroKey, algorithm) else null
        }
        // The input keying material is checked only after the salt step. Null or empty input
        // throws IllegalArgumentException.
        if (inputKeyingMaterial == null || inputKeyingMaterial.size <= 0) {
            throw IllegalArgumentException("provided inputKeyingMaterial must be at least of size 1 and not null")
        }
        val mac: Mac = try {
            val hasher = params.b()
            hasher.init(keySpec)
            hasher
        } catch (e: Exception) {
            throw IllegalStateException("could not make hmac hasher in hkdf", e)
        }
        return mac.doFinal(inputKeyingMaterial)
    }

    /**
     * Adds the b.right inset and the right margin to the view's right. For right 200, b.right 8
     * and rightMargin 4 the result is 212.
     */
    override fun t(view: View): Int {
        val params: ViewGroup.MarginLayoutParams = view.layoutParams as l5.i0_2
        return view.right + (view.layoutParams as l5.i0_2).b.right + params.rightMargin
    }

    /**
     * Kind 21 builds an instance of a Class through oc.r_2.a and wraps any failure. Kind 22 needs
     * a parameterized type whose first argument is a Class and returns an empty EnumMap keyed by
     * it. Every other kind calls a no-argument Constructor.
     */
    override fun v(): Any? {
        when (kind) {
            21 -> {
                val type = target as Class<*>
                try {
                    return oc.r_2.a.a(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type +
                            ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e,
                    )
                }
            }

            22 -> {
                val type = target as Type
                if (type !is ParameterizedType) {
                    throw mc.p_2("Invalid EnumMap type: " + type.toString(), 9)
                }
                val keyType = type.actualTypeArguments[0]
                if (keyType !is Class<*>) {
                    throw mc.p_2("Invalid EnumMap type: " + type.toString(), 9)
                }
                // The key type is only known at runtime; the type argument is erased.
                @Suppress("UNCHECKED_CAST")
                return EnumMap<TimeUnit, Any?>(keyType as Class<TimeUnit>)
            }

            else -> {
                val constructor = target as Constructor<*>
                try {
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + rc.c_2.b(constructor) + "' with no args",
                        e,
                    )
                } catch (e: InvocationTargetException) {
                    // Passes on the exception thrown inside the constructor, not the reflection
                    // wrapper around it.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + rc.c_2.b(constructor) + "' with no args",
                        e.cause,
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e,
                    )
                }
            }
        }
    }

    /** Shrinks the drawing area by the given insets and moves the origin to its top left corner. */
    fun setBounds(left: Float, top: Float, right: Float, bottom: Float) {
        // session.u() packs the current width in the high 32 bits and the height in the low 32.
        // For a 100 by 80 area with left 10, top 5, right 10 and bottom 5, the new size is 80 by
        // 70. It is repacked the same way and passed to session.O.
        val session = target as h9.l4_2
        val canvas = session.l()
        val width = Float.fromBits((session.u() shr 32).toInt()) - (right + left)
        val height = Float.fromBits((session.u() and 0xffffffffL).toInt()) - (bottom + top)
        val packedSize = (height.toRawBits().toLong() and 0xffffffffL) or (width.toRawBits().toLong() shl 32)
        // The sign check reads both values back out of the packed long. n1.u_2.a is called when
        // either one is negative.
        if (!(Float.fromBits((packedSize shr 32).toInt()) >= 0.0f &&
                Float.fromBits((packedSize and 0xffffffffL).toInt()) >= 0.0f)
        ) {
            n1.u_2.a("Width and height must be greater than or equal to zero")
        }
        session.O(packedSize)
        canvas.q(left, top)
    }

    /**
     * Cancels the pending reset, updates the icon for the change from G0.q to the new state, tints
     * the help text and schedules the reset 2000 ms later. Changes 0 to 1, 2 to 1 and 1 to 3 show
     * the fingerprint icon, and 1 to 2 shows the error icon. Any other pair leaves drawable null,
     * so neither the icon nor G0.q changes.
     */
    override fun x(o: Any?) {
        val state = o as Int
        val fragment = target as p.x_2
        val handler = fragment.E0
        val resetRunnable = fragment.F0
        handler.removeCallbacks(resetRunnable)
        val newState = state
        if (fragment.J0 != null) {
            val previousState = fragment.G0.q
            val context = fragment.j()
            var drawable: Drawable? = null
            // Without a context no drawable is loaded, so the stored state stays as it was.
            if (context == null) {
                Log.w("FingerprintFragment", "Unable to get asset. Context is null.")
            } else {
                val iconRes = R.drawable.fingerprint_dialog_fp_icon
                if (previousState != 0 || newState != 1) {
                    if (previousState == 1 && newState == 2) {
                        drawable = r3.a_2.b(context, R.drawable.fingerprint_dialog_error)
                    } else if ((previousState == 2 && newState == 1) || (previousState == 1 && newState == 3)) {
                        drawable = r3.a_2.b(context, iconRes)
                    }
                } else {
                    drawable = r3.a_2.b(context, iconRes)
                }
            }
            if (drawable != null) {
                fragment.J0.setImageDrawable(drawable)
                // Only the error transitions are animated.
                if ((previousState != 0 || newState != 1) &&
                    ((previousState == 1 && newState == 2) || (previousState == 2 && newState == 1))
                ) {
                    p.v_2.a(drawable)
                }
                fragment.G0.q = newState
            }
        }
        val helpText = fragment.K0
        if (helpText != null) {
            // State 2 uses colour H0, and every other state uses I0.
            helpText.setTextColor(if (state == 2) fragment.H0 else fragment.I0)
        }
        // Because the same runnable was removed at the start, this method leaves at most one
        // pending reset.
        handler.postDelayed(resetRunnable, 2000L)
    }

    /** Parses every packet in [buffer] and hands each one on to the processor. */
    @Throws(im.o_2::class)
    fun parsePackets(buffer: ByteBuffer, metadata: be.h_2) {
        // Each pass parses one packet, logs it and hands it on with metadata that records whether
        // bytes remain. The buffer is then sliced so the next packet starts at position 0.
        val parser = target as km.a_2
        val log = parser.e
        var buf = buffer
        while (buf.remaining() > 0) {
            try {
                val packet = parser.a(buf)
                log.received(metadata.c as Instant, metadata.b, packet)
                log.debug("Parsed packet with size " + buf.position() + "; " + buf.remaining() + " bytes left.")
                parser.d.b(packet, be.h_2(metadata, buf.hasRemaining()))
            } catch (e: Exception) {
                // Decryption-type failures are first offered to parser.g with the buffer, and the
                // discard is logged only when it returns false. When nothing was consumed, the
                // logged size is the remaining byte count.
                if (e is im.b_2 || e is fm.h_2) {
                    var position = buf.position()
                    if (position == 0) {
                        position = buf.remaining()
                    }
                    if (!(parser.g.apply(buf, e) as Boolean)) {
                        if (e is fm.h_2) {
                            // An fm.h_2 whose a equals 2 is discarded without a warning.
                            if (e.a != 2) {
                                log.warn(
                                    "Discarding packet (" + position + " bytes) that cannot be decrypted (" +
                                        e.message + ")"
                                )
                            }
                        } else {
                            log.error(
                                "Discarding packet (" + position + " bytes) that cannot be decrypted (" +
                                    e.toString() + ")"
                            )
                        }
                    }
                } else if (e is im.e_2) {
                    // An invalid packet ends parsing for the whole buffer, and any packets after
                    // it are dropped.
                    log.debug("Dropping invalid packet")
                    return
                } else {
                    throw e
                }
            }
            // If the parser consumed nothing, slicing would hand back the same bytes forever, so
            // the loop stops.
            if (buf.position() == 0) {
                break
            }
            buf = buf.slice()
        }
    }

    /** Reads the stored license; unauthenticated or unreadable storage is cleared. */
    fun loadState(): LicenseOutcome {
        // Checks happen in this order. Unreadable storage is wiped and gives NoLicense, and an
        // empty map gives NoLicense.EMPTY. A map equal to the cached one gives the cached record,
        // and anything else is decoded and cached.
        val store = target as LicenseStore
        synchronized(store) {
            val map = try {
                store.storage.readAll()
            } catch (e: Exception) {
                // Log calls are wrapped in runCatching so a throwing logger cannot escape the
                // lock. A read failure clears both cache and prefs and returns a fresh NoLicense,
                // not the EMPTY instance.
                runCatching { Log.w("ChuteLicense", "Discarding unreadable license storage", e) }
                store.cache = null
                store.storage.prefs.edit().clear().apply()
                return NoLicense()
            }
            if (map.isEmpty()) {
                store.cache = null
                return NoLicense.EMPTY
            }
            val cached = store.cache
            // Map equality compares every key and value, so any stored change forces a fresh
            // decode.
            if (cached != null && (cached.first as Map<*, *>) == map) {
                return Present(cached.second as LicenseRecord)
            }
            val outcome: LicenseOutcome = try {
                val record = store.decode(map)
                store.cache = TaggedEntry(map, 17, record)
                store.lastErrorName = null
                Present(record)
            } catch (e: Exception) {
                store.cache = null
                // discardKey joins the certificate with the stored HMAC, so the same stored pair
                // is reported once however often loading fails.
                val hasCertificate = ((map["certificate"] as String?) ?: "").length > 0
                val certificate = (map["certificate"] as String?) ?: ""
                val recordHmac = map["record_hmac"] as String?
                val discardKey = certificate + (recordHmac ?: "")
                // Looks at no more than eight links of the cause chain, so even a cyclic chain
                // ends.
                val causes = generateSequence<Throwable>(e) { it.cause }.take(8).toList()
                // An authentication failure or a missing keystore key wipes storage.
                // LicenseDiscarded is sent only when a certificate was stored and the key differs
                // from the last one sent.
                if (causes.any { it is AEADBadTagException || it is KeystoreKeyMissingException }) {
                    runCatching { Log.w("ChuteLicense", "Discarding unauthenticated license state", e) }
                    store.storage.prefs.edit().clear().apply()
                    if (hasCertificate) {
                        val event = LicenseDiscarded(discardKey)
                        if (store.lastDiscardedKey != discardKey) {
                            store.lastDiscardedKey = discardKey
                            runCatching { store.onDiscarded.invoke(event) }
                        }
                    }
                    return NoLicense()
                }
                // Every other failure keeps the stored data and returns LicenseUnavailable. A
                // renewal failure with a certificate also sends a discard event through the same
                // once-per-key check, without clearing storage.
                val renewalFailed = generateSequence<Throwable>(e) { it.cause }.take(8).toList()
                    .any { it is LicenseRenewalException }
                val errorName = e.javaClass.name
                // Log each kind of failure only once in a row.
                if (store.lastErrorName != errorName) {
                    store.lastErrorName = errorName
                    runCatching { Log.w("ChuteLicense", "The license state cannot be read now; it is kept", e) }
                }
                if (renewalFailed && hasCertificate) {
                    val event = LicenseDiscarded(discardKey)
                    if (store.lastDiscardedKey != discardKey) {
                        store.lastDiscardedKey = discardKey
                        runCatching { store.onDiscarded.invoke(event) }
                    }
                }
                LicenseUnavailable()
            }
            return outcome
        }
    }
}
