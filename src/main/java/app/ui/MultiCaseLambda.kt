/*
 * Packs many unrelated one-argument callbacks into one Function1 class, where the integer kind
 * picks the branch that invoke runs. The receiver and extra fields hold the two captured values,
 * and each branch casts them back to the types it expects. The argument p1 is the call-time value.
 * The four constructors differ only in how they fill these fields: two take an explicit kind, one
 * fixes kind 25, and one fixes kind 6. Every branch casts without checks, so a kind paired with
 * the wrong receiver or extra fails with ClassCastException only when invoke runs.
 */
package app.ui

import android.content.Context
import android.graphics.Matrix
import android.view.Choreographer
import android.view.KeyEvent
import app.lists.RowLambda
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda

class MultiCaseLambda : Lambda<Any?>, Function1<Any?, Any?> {
    /**
     * Selects the branch in invoke; any value not matched by 0 to 28 falls through to the else
     * branch, which treats receiver as a completer.
     */
    val kind: Int
    val extra: Any?
    val receiver: Any?

    constructor(kind: Int, list: List<*>, receiver: Any?) : super(1) {
        this.kind = kind
        this.extra = list
        this.receiver = receiver
    }

    /**
     * Fixes kind 25 and stores text as receiver and flags as extra, which is the order branch 25
     * reads them in.
     */
    constructor(state: g0.e2_2, text: p2.e_2, flags: g0.c1_2) : super(1) {
        this.kind = 25
        this.receiver = text
        this.extra = flags
    }

    /**
     * Works like the list constructor, but receiver comes first and extra is untyped, so any value
     * can be captured.
     */
    constructor(receiver: Any?, kind: Int, extra: Any?) : super(1) {
        this.kind = kind
        this.receiver = receiver
        this.extra = extra
    }

    /**
     * Fixes kind 6, storing the ArrayList as receiver and the second list as extra; branch 6 walks
     * receiver before extra.
     */
    constructor(list: ArrayList<*>, list1: List<*>, flag: Boolean) : super(1) {
        this.kind = 6
        this.receiver = list
        this.extra = list1
    }

    /**
     * Returns Unit for side-effect branches, a Boolean for key branches 21 and 23, and the
     * delegate's result for the item branches; p1 must already match the cast its branch applies.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        // Kinds 0, 1, 4 and 5 are identical: p1 indexes the captured list, so with p1 = 2 and list
        // [a, b, c] the lambda gets c; an index outside 0 until size throws
        // IndexOutOfBoundsException.
        0 ->
            (receiver as ItemLambda).invoke((extra as List<*>)[(p1 as Number).toInt()])

        1 ->
            (receiver as ItemLambda).invoke((extra as List<*>)[(p1 as Number).toInt()])

        // Passes both the index and the item, so with p1 = 0 and list [x, y] the call is invoke(0,
        // x).
        2 -> {
            val index = (p1 as Number).toInt()
            (receiver as IndexedItemLambda).invoke(index, (extra as List<*>)[index])
        }

        // Same lookup as the item kinds, but extra must be an ArrayList rather than any List.
        3 ->
            (receiver as ItemLambda).invoke((extra as ArrayList<*>)[(p1 as Number).toInt()])

        4 ->
            (receiver as ItemLambda).invoke((extra as List<*>)[(p1 as Number).toInt()])

        5 ->
            (receiver as ItemLambda).invoke((extra as List<*>)[(p1 as Number).toInt()])

        // Calls b(scope) on every element of receiver before any element of extra; an empty list
        // is just skipped.
        6 -> {
            val scope = p1 as c2.u0_2
            val list1 = receiver as ArrayList<*>
            var i = 0
            while (i < list1.size) {
                (list1[i] as b0.w_2).b(scope)
                i++
            }
            val list2 = extra as List<*>
            var j = 0
            while (j < list2.size) {
                (list2[j] as b0.w_2).b(scope)
                j++
            }
            Unit
        }

        // A cause of type b6.v_2 writes its a into worker.c only if that field still holds -256,
        // so an earlier value is kept; the future is cancelled without interruption for every
        // cause, null included.
        7 -> {
            val error = p1 as Throwable?
            if (error is b6.v_2) {
                val worker = receiver as a6.z_2
                worker.c.compareAndSet(-256, error.a)
            }
            (extra as ListenableFuture<*>).cancel(false)
            Unit
        }

        8 -> {
            val map = p1 as Map<*, *>
            val owner = receiver as d1.f_2
            val key = extra as d1.d
            c0.o0(owner, map, key)
        }

        // Calls i on handler.c with the target before returning the c0.n0 result for code 0; kinds
        // 11, 12 and 24 call the same function with codes 1, 2 and 3.
        9 -> {
            val handler = receiver as c0.o0
            val target = extra
            handler.c.i(target)
            c0.n0(handler, 0, target)
        }

        // Combines the incoming rect with the captured one through e and hands the result to b0 on
        // the receiver.
        10 -> {
            val rect = p1 as g1.r_2
            (receiver as e2.h0_2).b0(rect.e(extra as g1.r_2))
            Unit
        }

        // Registers the callbacks on the application context, not the given one, then returns the
        // c0.n0 result for code 1; kind 12 repeats this with code 2.
        11 -> {
            val context = receiver as Context
            val callbacks = extra as f2.r0_2
            context.applicationContext.registerComponentCallbacks(callbacks)
            c0.n0(context, 1, callbacks)
        }

        12 -> {
            val context = receiver as Context
            val callbacks = extra as f2.s0_2
            context.applicationContext.registerComponentCallbacks(callbacks)
            c0.n0(context, 2, callbacks)
        }

        13 -> {
            val parent = receiver as i0.p_2
            val owner = extra as f2.u0_2
            f2.u1_2(parent, c2.b1_2(6, owner))
        }

        // Inside the lock it sets e, then reads each element of d with get. An entry whose b is
        // non-null passes that value to a and clears b, so a pending value is delivered at most
        // once. Null entries are skipped, and d.g() runs last.
        14 -> {
            val recomposer = receiver as f2.u1_2
            synchronized(recomposer.c) {
                recomposer.e = true
                val refs = recomposer.d
                val items = refs.a
                // The loop bound is refs.c, not the backing array's length, so slots past that
                // count are never read.
                val count = refs.c
                var i = 0
                while (i < count) {
                    val entry = (items[i] as e2.d2_2).get() as u2.n_2?
                    if (entry != null) {
                        val pending = entry.b
                        if (pending != null) {
                            entry.a(pending)
                            entry.b = null
                        }
                    }
                    i++
                }
                recomposer.d.g()
            }

            // Runs only after the lock is released: clears holder.b, then calls holder.a.d().
            val holder = (extra as f2.u0_2).b
            holder.b.set(null)
            holder.a.d()
            Unit
        }

        15 -> {
            val owner = receiver as f2.y0_2
            val callback = extra as f2.z0_2
            // The removal from g happens while holding owner.e's monitor.
            synchronized(owner.e) {
                owner.g.remove(callback)
            }
            Unit
        }

        16 -> {
            ((receiver as f2.a1_2).b as Choreographer).removeFrameCallback(extra as f2.z0_2)
            Unit
        }

        17 -> {
            val owner = p1 as f2.n_2
            val content = extra as di.e_2
            val host = receiver as f2.i3_2

            // Does nothing once host.c is set. The first call stores d and passes host to
            // lifecycle.a. Later calls compare the lifecycle state with CREATED: CREATED, STARTED
            // or RESUMED rebuild the content through host.b.A, while INITIALIZED or DESTROYED only
            // keep the stored content.
            if (!host.c) {
                val lifecycle = owner.a.g()
                host.e = content
                if (host.d == null) {
                    host.d = lifecycle
                    lifecycle.a(host)
                } else if (lifecycle.d.compareTo(androidx.lifecycle.Lifecycle.State.CREATED) >= 0) {
                    host.b.A(c1.f_2(-2000640158, f2.h3_2(host, content, 1), true))
                }
            }
            Unit
        }

        // Applies the new position provider before calling o on the popup, then returns f3.h_2().
        18 -> {
            val popup = receiver as f3.u_2
            popup.setPositionProvider(extra as f3.w_2)
            popup.o()
            f3.h_2()
        }

        // For each item, calls a(null) on the receiver before m(item) on extra.
        19 -> {
            val item = p1 as f6.c_2
            (receiver as ni.m1_2).a(null)
            (extra as pi.q_2).m(item)
            Unit
        }

        // Same index lookup as the item kinds, but the item goes to a RowLambda.
        20 ->
            (receiver as RowLambda).invoke((extra as ArrayList<*>)[(p1 as Number).toInt()])

        21 -> {
            // Returns true only when the receiver is in Selection, the key is back and w1.d.f
            // reports 1; any other event returns false and is left unconsumed.
            val event = (p1 as w1.c_2).a
            // Back key releases the current selection
            if ((receiver as g0.b1_2).a() == g0.p0_2.Selection && event.keyCode == KeyEvent.KEYCODE_BACK &&
                w1.d.f(event) == 1
            ) {
                (extra as k0.p0_2).e(null)
                true
            } else {
                false
            }
        }

        22 -> {
            val scope = p1 as c2.u0_2
            val holder = receiver as g0.d1_2
            // A null result from g0.x0_2.n places nothing. Otherwise each pair's first is placed
            // at the position its function returns at that moment, or at 0 when the function is
            // null.
            val list = g0.x0_2.n(extra as List<*>, holder.b as Function0<*>)
            if (list != null) {
                for (index in 0 until list.size) {
                    val pair = list[index] as Pair<*, *>
                    val line = pair.first as c2.v0_2
                    val position = pair.second as Function0<*>?
                    c2.u0_2.f(scope, line, if (position != null) (position.invoke() as b3.j).a else 0L)
                }
            }
            Unit
        }

        23 -> {
            val event = (p1 as w1.c_2).a
            val focus = receiver as l1.i
            val device = event.device
            // Handled stays false unless the device passes every check below. The first key code
            // that g0.x0_2.m matches wins: the first four return e with 5, 6, 3 or 4, and the last
            // returns true even when keyboard is null.
            var handled = false
            // Only physical d-pad input moves focus
            if (device != null && device.supportsSource(513) && !device.isVirtual &&
                w1.d.f(event) == 2 && event.source != 257
            ) {
                if (g0.x0_2.m(19, event)) {
                    handled = (focus as l1.k_2).e(5)
                } else if (g0.x0_2.m(20, event)) {
                    handled = (focus as l1.k_2).e(6)
                } else if (g0.x0_2.m(21, event)) {
                    handled = (focus as l1.k_2).e(3)
                } else if (g0.x0_2.m(22, event)) {
                    handled = (focus as l1.k_2).e(4)
                } else if (g0.x0_2.m(23, event)) {
                    val keyboard = (extra as g0.b1_2).c
                    if (keyboard != null) {
                        (keyboard as f2.n1_2).b()
                    }
                    handled = true
                }
            }
            handled
        }

        24 -> {
            val holder = receiver as u0.v0_2
            val interaction = extra as x.i
            c0.n0(holder, 3, interaction)
        }

        // Merges, in order through c, the node's a style, b if flags bit 1 is set, c if bit 2 is
        // set and d if bit 4 is set. With flags 5, only a, b and d take part. Every range of the
        // builder made from target.a is then remapped with that style, and target.b takes the
        // built result.
        25 -> {
            val target = p1 as g0.j1_2
            val flags = (extra as g0.c1_2).b
            val anchor = receiver as p2.e_2
            val node = anchor.a as p2.n_2

            val first = node.a()?.a
            var merged = if ((flags.g() and 1) != 0) {
                node.a()?.b
            } else {
                null
            }
            if (first != null) {
                merged = first.c(merged)
            }
            var merged2 = if ((flags.g() and 2) != 0) {
                node.a()?.c
            } else {
                null
            }
            if (merged != null) {
                merged2 = merged.c(merged2)
            }
            var last: p2.e0_2? = null
            if ((flags.g() and 4) != 0) {
                val styles = node.a()
                if (styles != null) {
                    last = styles.d
                }
            }
            val style = if (merged2 != null) merged2.c(last) else last

            val ref = kotlin.jvm.internal.u_2()
            val source = target.a
            val mapper = c.e_2(ref, anchor, style, 4)
            val builder = p2.d(source)
            val ranges = builder.c
            val size = ranges.size
            var idx = 0
            while (idx < size) {
                // Each range is read with a(Int.MIN_VALUE) before mapping, and the rebuilt range
                // takes updated.b, c, a and d in that argument order.
                val updated = mapper.invoke((ranges[idx] as p2.c_2).a(Int.MIN_VALUE)) as p2.e_2
                ranges[idx] = p2.c_2(updated.b, updated.c, updated.a, updated.d)
                idx++
            }
            target.b = builder.e()
            Unit
        }

        26 -> {
            val drawScope = p1 as n1.e0_2
            val state = receiver as g0.e2_2
            val text = extra as p2.e_2
            // An outline is drawn only when this check is true, a layout exists and a range is
            // found; if any is missing, nothing is drawn.
            val visible = g0.s_2(state, 2).invoke() as Boolean

            var path: n1.f_2? = null

            if (visible) {
                val layout = state.a.value as p2.j0_2?

                if (layout != null) {
                    val paragraphs = layout.b
                    val range = g0.e2_2.c(text, layout)

                    if (range != null) {
                        val end = range.c
                        val start = range.b
                        val selectionPath = layout.h(start, end)
                        val startBox = layout.b(start)
                        val lastIndex = end - 1
                        val endBox = layout.b(lastIndex)
                        // Left is the smaller box left only when start and the last character fall
                        // in the same paragraph by paragraphs.d, otherwise 0; for example, start
                        // box 30 and end box 10 give 10.
                        val left = if (paragraphs.d(start) == paragraphs.d(lastIndex)) Math.min(endBox.a, startBox.a) else 0.0f
                        val top = startBox.b
                        // Packs (left, top) into one long and flips the sign bit of both halves
                        val offset = ((java.lang.Float.floatToRawIntBits(top).toLong() and 0xffffffffL) or
                                (java.lang.Float.floatToRawIntBits(left).toLong() shl 32)) xor -0x7fffffff80000000L
                        val matrix = selectionPath.d
                        // Reuses the path's matrix and creates one only when none exists yet, so
                        // repeated draws allocate at most once per path.
                        if (matrix == null) {
                            selectionPath.d = Matrix()
                        } else {
                            matrix.reset()
                        }
                        // Unpacking the flipped halves yields -left and -top, so left 10 and top
                        // 40 translate the path by (-10, -40).
                        selectionPath.d!!.setTranslate(
                            java.lang.Float.intBitsToFloat((offset shr 32).toInt()),
                            java.lang.Float.intBitsToFloat((offset and 0xffffffffL).toInt())
                        )
                        selectionPath.a.transform(selectionPath.d!!)
                        path = selectionPath
                    }
                }
            }

            var outline: b4.c_2? = null

            if (path != null) {
                outline = b4.c_2(10, path)
            }

            // j receives the outline before d(true) is called, and both are skipped when there is
            // no path.
            if (outline != null) {
                drawScope.j(outline)
                drawScope.d(true)
            }

            Unit
        }

        27 -> {
            val scope = p1 as c2.u0_2
            // Extra's pairs are placed first at their stored a values. Receiver's pairs follow at
            // positions read from their functions, or 0 when a function is null. Either list may
            // be null and is then skipped.
            val list1 = extra as List<*>?

            if (list1 != null) {
                for (index in 0 until list1.size) {
                    val item = list1[index] as Pair<*, *>
                    c2.u0_2.f(scope, item.first as c2.v0_2, (item.second as b3.j).a)
                }
            }

            val list2 = receiver as List<*>?

            if (list2 != null) {
                for (index in 0 until list2.size) {
                    val item = list2[index] as Pair<*, *>
                    val line = item.first as c2.v0_2
                    val position = item.second as Function0<*>?
                    c2.u0_2.f(scope, line, if (position != null) (position.invoke() as b3.j).a else 0L)
                }
            }

            Unit
        }

        28 -> {
            (p1 as c2.u0_2).d(receiver as c2.v0_2, 0, 0, (extra as g1.u_2).q)
            Unit
        }

        else -> {
            // A CancellationException sets d and, only if cancelling the future with interruption
            // succeeds, clears a, b and c. Any other cause goes to b. With no cause, a ni.v0_2
            // state throws because the job is unfinished, a ni.p_2 state rethrows its a, and any
            // other state is wrapped by ni.w_2.E for a.
            val cause = p1 as Throwable?
            val completer = receiver as g3.i

            if (cause != null) {
                if (cause is CancellationException) {
                    completer.d = true
                    val future = completer.b

                    if (future != null && future.b.cancel(true)) {
                        completer.a = null
                        completer.b = null
                        completer.c = null
                    }
                } else {
                    completer.b(cause)
                }
            } else {
                val deferred = extra as ni.a0_2
                val result = ni.f1_2.a.get(deferred)
                if (result is ni.v0_2) {
                    throw IllegalStateException("This job has not completed yet")
                }
                if (result is ni.p_2) {
                    throw result.a
                }
                completer.a(ni.w_2.E(result))
            }

            Unit
        }
    }
}
