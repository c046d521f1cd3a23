/*
 * Runs one of many unrelated one-argument callbacks, chosen by the integer kind. Each branch casts
 * the captured value and the argument to the types it expects, so a kind paired with a captured
 * value of another type fails with ClassCastException. The instance holds no mutable state of its
 * own; branches change the captured object in place, such as the pending drag remainder in kind 1
 * or the offset in kind 13. Kind 17 builds a new instance of itself to recurse into nested nodes,
 * and any kind outside 0 through 28 runs the drawing branch.
 */
package app.callbacks

import android.adservices.measurement.MeasurementManager
import android.content.Context
import android.os.CancellationSignal
import androidx.compose.ui.draw.ShadowGraphicsLayerElement
import app.callbacks.d0_2
import app.callbacks.q_2
import app.callbacks.v_2
import c2.f1_2
import com.google.common.util.concurrent.ListenableFuture
import e2.a2_2
import e2.h0_2
import e2.i0_2
import e2.i1_2
import f2.n1_2
import f2.q1_2
import f2.r1_2
import f2.t1_2
import g0.e2_2
import g0.r0_2
import app.diagnostics2.l4_2
import app.chute.license.t0_2
import java.io.File
import app.dispatch.j0_2
import app.dispatch.k0_2
import app.dispatch.l0_2
import kotlin.jvm.internal.Lambda
import sync.q0_2

/**
 * Single-argument callback whose behaviour is picked by [kind]; [captured] holds the value it closes over.
 */
class CallbackDispatcher(@JvmField val kind: Int, @JvmField val captured: Any?) : Lambda<Any?>(1), Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val intValue = (arg as Number).toInt()
            val state = captured as q_2
            state.a(intValue, state.c)
        }
        1 -> {
            val floatValue = (arg as Number).toFloat()
            val state = captured as d0_2
            // The argument is negated into the state's direction, and the branch returns -delta,
            // so the caller gets the consumed amount in its own sign; an argument of 3.0 becomes a
            // delta of -3.0.
            var delta = -floatValue
            // Consumption is refused when moving negative while d() is false or positive while b()
            // is false, and the branch then reports zero consumed.
            if (delta < 0.0f && !state.d() || delta > 0.0f && !state.b()) {
                delta = 0.0f
            } else {
                if (!(Math.abs(state.g) <= 0.5f)) {
                    y.a_2.c("entered drag with non-zero pending scroll")
                }
                // Fractions build up in g, and a whole step is tried only once |g| passes 0.5; for
                // example, a pending 0.2 plus 0.4 gives 0.6, which rounds to a step of 1.
                state.g += delta
                if (Math.abs(state.g) > 0.5f) {
                    val pending = state.g
                    val rounded = Math.round(pending)
                    // When c is set it must also shift by the same rounded step; if it cannot, the
                    // result is dropped and the fallback path runs.
                    var result: v_2? = state.e.value.a(rounded, !state.b)
                    if (result != null) {
                        val approach = state.c
                        if (approach != null) {
                            val shifted = approach.a(rounded, true)
                            if (shifted != null) {
                                state.c = shifted
                            } else {
                                result = null
                            }
                        }
                    }
                    if (result != null) {
                        state.f(result, state.b, true)
                        state.u.value = Unit
                        // Passes the change in g caused by the step, measured from the value held
                        // before it.
                        state.h(pending - state.g, result)
                    } else {
                        val node: h0_2? = state.j
                        node?.k()
                        state.h(pending - state.g, state.g())
                    }
                }
                // Any remainder still above 0.5 is taken out of the consumed amount and cleared; a
                // delta of -3 with 1.2 left over becomes -4.2, so 4.2 is returned.
                if (!(Math.abs(state.g) <= 0.5f)) {
                    delta -= state.g
                    state.g = 0.0f
                }
            }
            -delta
        }
        2 -> c.b_2(2, captured as c0.r_2)
        3 -> c.b_2(4, captured as c0.a0_2)
        4 -> {
            // A null registry counts as accepting the argument.
            val registry = captured as d1.g_2?
            if (registry != null) registry.b(arg) else true
        }
        5 -> {
            val owner = arg as e2.a_2
            val cache = captured as i0_2
            // Nothing happens unless D() holds; C() runs first so the i entries read afterwards
            // reflect it.
            if (owner.D()) {
                if (owner.b().b) {
                    owner.C()
                }
                for ((line, position) in owner.b().i) {
                    i0_2.a(cache, line, position, owner.g())
                }
                // Walks the p chain upward, stopping before the g() of cache.a, and copies each
                // ancestor's keys into the cache; the !! throws if the chain ends before reaching
                // it.
                var toParent: i1_2 = owner.g().p!!
                while (toParent != (cache.a as e2.a_2).g()) {
                    for (key in cache.b(toParent).keys) {
                        i0_2.a(cache, key, cache.c(toParent, key), toParent)
                    }
                    toParent = toParent.p!!
                }
            }
            Unit
        }
        6 -> {
            (captured as h0_2).Y(arg as b3.c_2)
            Unit
        }
        7 -> c.b_2(6, captured as n1_2)
        8 -> {
            // compareAndSet lets r(Unit) run at most once across every caller sharing this flag,
            // even across threads.
            if (q1_2.b.compareAndSet(false, true)) {
                (captured as oi.e_2).r(Unit)
            }
            Unit
        }
        9 -> {
            val scope = arg as p1.d
            val owner = captured as r1_2
            val canvas = scope.Z().l()
            val drawBlock = owner.d_2
            drawBlock?.invoke(canvas, scope.Z().c as q1.b_2)
            Unit
        }
        10 -> {
            val holder = arg as u2.n_2
            // A pending value is handed to a and cleared before the holder is taken out of the
            // owner's entries.
            val pending = holder.b
            if (pending != null) {
                holder.a(pending)
                holder.b = null
            }
            val owner = captured as t1_2
            val entries = owner.d
            val items = entries.a
            val size = entries.c
            var index = 0
            // Linear search over the first c items with equals; index -1 means the holder was not
            // found and nothing is removed.
            while (true) {
                if (index >= size) {
                    index = -1
                    break
                }
                if (items[index] == holder) {
                    break
                }
                index++
            }
            if (index >= 0) {
                entries.k(index)
            }
            // When the last entry goes, for example size 1 dropping to 0, the owner's b callback
            // fires.
            if (entries.c == 0) {
                owner.b.invoke()
            }
            Unit
        }
        11 -> {
            val config = arg as m2.j
            config.e(l0_2.c, k0_2(r0_2.Cursor, (captured as k0.p_2).a(), j0_2.Middle, true))
            Unit
        }
        12 -> {
            val matrix = (arg as n1.w_2).a
            val holder = captured as c2.r_2
            if (holder.i()) {
                f1_2.f(holder).j(holder, matrix)
            }
            Unit
        }
        13 -> {
            // Clamps the new offset to the range from 0 to the limit and returns the delta
            // actually applied; with offset 90, limit 100 and delta 20 the offset becomes 100 and
            // 10 is returned.
            var delta = (arg as Number).toFloat()
            val scrollState = captured as e2_2
            val offset = scrollState.a
            val target = offset.g() + delta
            val limit = scrollState.b
            if (target > limit.g()) {
                delta = limit.g() - offset.g()
            } else if (target < 0.0f) {
                delta = -offset.g()
            }
            offset.h(offset.g() + delta)
            delta
        }
        14 -> {
            (captured as ListenableFuture<*>).cancel(false)
            Unit
        }
        15 -> {
            (captured as i0.q_2).a(arg as u2.g_2)
            Unit
        }
        // The argument is ignored.
        16 -> i5.b_2(MeasurementManager.get(captured as Context))
        17 -> {
            val node = arg as j1.f_2
            // Nodes whose a.p is false have their subtree skipped; otherwise the nested r is
            // visited by a fresh kind-17 instance, and only if that visit continues is it
            // traversed, after which r and q are cleared.
            if (!node.a.p) {
                a2_2.SkipSubtreeAndContinueTraversal
            } else {
                val sub = node.r
                if (sub != null) {
                    val visitor = CallbackDispatcher(17, captured as t0_2)
                    if (visitor.invoke(sub) == a2_2.ContinueTraversal) {
                        e2.f_2.B(sub, visitor)
                    }
                }
                node.r = null
                node.q = null
                a2_2.ContinueTraversal
            }
        }
        18 -> {
            val scope = arg as e2.j0_2
            (captured as k0.t0_2).invoke(scope)
            // b() runs only after the captured block has used the scope.
            scope.b()
            Unit
        }
        19 -> {
            val scope = arg as n1.e0_2
            val element = captured as ShadowGraphicsLayerElement
            // Scales the scope's existing a() value rather than replacing it.
            scope.h(scope.a() * element.a)
            scope.i(element.b)
            scope.d(element.c)
            scope.c(element.d)
            scope.j(element.e)
            Unit
        }
        20 -> {
            if (arg != null) {
                (captured as CancellationSignal).cancel()
            }
            Unit
        }
        21 -> {
            m2.t_2.f(arg as m2.j, (captured as m2.g_2).a)
            Unit
        }
        22 -> {
            (arg as MutableList<Float>).add((captured as c0.i0_2).invoke() as Float)
            true
        }
        23 -> {
            val scope = arg as n1.e0_2
            val tgt = captured as n1.i0_2
            scope.f(tgt.q_3)
            scope.g(tgt.r)
            scope.b(tgt.s)
            scope.n(0.0f)
            scope.h(tgt.t)
            val newValue = tgt.v
            // Bits 0x800 and 0x8000 are set in a only when j actually changes or n is reset from a
            // non-zero value.
            if (scope.j != newValue) {
                scope.a = scope.a or 0x800
                scope.j = newValue
            }
            scope.k(tgt.w)
            scope.i(tgt.x)
            scope.d(tgt.y)
            scope.c(tgt.z)
            scope.j(tgt.A)
            if (scope.n != 0) {
                scope.a = scope.a or 0x8000
                scope.n = 0
            }
            Unit
        }
        24 -> {
            val cause = arg as Throwable?
            val store = captured as n4.y_2
            val connection = store.j
            // j is a Lazy, and isInitialized avoids creating the connection only to close it; the
            // cause is recorded only when non-null.
            if (cause != null) {
                store.h.C(n4.i0_2(cause))
            }
            if (connection.isInitialized()) {
                connection.value.close()
            }
            Unit
        }
        25 -> q0_2((captured as ri.c_2).a, arg as File)
        // Identity comparison shows the captured object itself as "(this)"; a null argument
        // becomes "null" through Kotlin's nullable toString.
        26 -> if (arg === (captured as q.g0_2)) "(this)" else arg.toString()
        27 -> if (arg === (captured as q.h0_2)) "(this)" else arg.toString()
        28 -> if (arg === (captured as q.l0_2)) "(this)" else arg.toString()
        else -> {
            // When n and w are set and a snapshot exists, the prior state from u() is saved, the
            // snapshot is applied, and drawing runs; the finally block restores that state even if
            // drawing throws.
            val scope = arg as p1.d
            val st = captured as q1.b_2
            val snap = st.l
            if (st.n && st.w && snap != null) {
                val lck = scope.Z()
                val prev = lck.u()
                lck.l().g()
                try {
                    ((lck.b as t0_2).b as l4_2).l().f(snap)
                    st.c(scope)
                } finally {
                    q.f0_2.x(lck, prev)
                }
            } else {
                st.c(scope)
            }
            Unit
        }
    }
}
