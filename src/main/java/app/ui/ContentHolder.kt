/*
 * Packs many unrelated roles into one object: each constructor fixes kind and fills payload and
 * state for its role, and each method casts payload to the type it needs. Calling a method on a
 * holder built for another role throws ClassCastException. The text-buffer methods use payload as
 * a CharArray and state as the count of used chars: append2 grows the array through ensureCapacity
 * before copying, recycle hands the array to a shared pool, and toString prints the used part for
 * kind 1. findProperty caches per-class property maps in a HashMap payload, and buildDialog reads
 * builder settings stored by the Context constructor.
 */
package app.ui

import a7.k0_2
import android.content.Context
import android.content.DialogInterface
import android.graphics.RectF
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import android.widget.ListAdapter
import androidx.appcompat.app.AlertController.RecycleListView
import app.view.q_2
import c4.r_2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.common.util.concurrent.ListenableFuture
import n8.y_2
import oh.k_2
import q.m_2
import q.x_2
import app.scanresult.z_2
import sg.n_2
import t.g0_2
import java.io.PrintStream
import java.io.Serializable
import java.lang.reflect.Modifier
import java.time.Instant
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class ContentHolder : z_2, r_2 {
    /**
     * Fixed at construction; toString is the only method that checks it, so the other methods rely
     * on the caller to pick the right holder.
     */
    val kind: Int
    var payload: Any? = null
    var state: Int = 0

    /**
     * The marker only selects this overload; payload stays null and state stays 0.
     */
    constructor(kind: Int, marker: Char) {
        this.kind = kind
    }

    constructor(state: Int, payload: Serializable?, kind: Int) {
        this.kind = kind
        this.state = state
        this.payload = payload
    }

    constructor(state: Int, payload: Any?, kind: Int) {
        this.kind = kind
        this.payload = payload
        this.state = state
    }

    /**
     * The source goes to y_2.g before it is stored, and kind is always 9.
     */
    constructor(source: k8.b_2?, state: Int) {
        kind = 9
        y_2.g(source)
        payload = source
        this.state = state
    }

    /**
     * State 5 is refused here because the PrintStream constructor uses it. States 2 and 4 select
     * System.out and System.err, and any other state leaves payload null.
     */
    constructor(state: Int) {
        kind = 12
        if (state == 5) {
            throw IllegalArgumentException()
        }
        this.state = state
        payload = if (state == 2) {
            System.out
        } else if (state == 4) {
            System.err
        } else {
            null
        }
    }

    /**
     * The stream is stored as given, even when it is null.
     */
    constructor(stream: PrintStream?) {
        kind = 12
        state = 5
        payload = stream
    }

    /**
     * Only the payload and state are taken from the other holder; a payload that is not an Instant
     * or null makes the cast throw.
     */
    constructor(other: ContentHolder, copy: Boolean) {
        kind = 7
        payload = other.payload as Instant?
        state = other.state
    }

    constructor(kind: Int, marker: Byte) {
        this.kind = kind
        when (kind) {
            5 -> {
                payload = ArrayList<Any?>()
                state = 128
            }
            // Kind 15 gets state 300 and a new x_2 payload, and kind 5 gets an empty list with
            // state 128.
            15 -> {
                state = 300
                m_2.a
                payload = x_2()
            }
            else -> {
                payload = HashMap<Any?, Any?>()
                HashMap<Any?, Any?>()
                state = 1
                // Outside Android, keep mode 1 only if java.beans.Introspector is available
                val property = System.getProperty("java.runtime.name")
                // A missing runtime name counts as non-Android, so the Introspector check still
                // runs.
                if (property == null || !property.startsWith("Android Runtime")) {
                    try {
                        Class.forName("java.beans.Introspector")
                        // Returning here skips the fallback below, so state stays 1.
                        return
                    } catch (e: ClassNotFoundException) {
                    }
                }
                // Reached on Android, or when the Introspector class cannot be loaded.
                state = 2
            }
        }
    }

    constructor(state: Int, entry: q_2) {
        kind = 10
        this.state = state
        payload = arrayOf(entry)
    }

    constructor(first: q_2, second: q_2) {
        kind = 10
        state = 62
        payload = arrayOf(first, second)
    }

    /**
     * The first h.f_2.i result is kept in state and later becomes the theme argument of
     * buildDialog; the wrapper itself is themed with a second lookup that is fed that first
     * result.
     */
    constructor(context: Context) {
        kind = 3
        val resId = h.f_2.i(context, 0)
        this.payload = h.b_2(ContextThemeWrapper(context, h.f_2.i(context, resId)))
        this.state = resId
    }

    /**
     * Casts payload to BottomSheetBehavior and calls B with the stored state, always reporting the
     * click as handled.
     */
    override fun a(view: View): Boolean {
        (payload as BottomSheetBehavior<*>).B(state)
        return true
    }

    /**
     * State 1 drags the left handle, state 2 the right handle, and any other value the insert
     * handle; other is the opposite end and is only used when state is 1 or 2.
     */
    fun onHandleDrag(event: MotionEvent) {
        val page = payload as n_2
        val state = page.b
        val ctx = page.a
        val box = when (this.state) {
            1 -> ctx.getLeftHandleDescriptor()
            2 -> ctx.getRightHandleDescriptor()
            else -> ctx.getInsertHandleDescriptor()
        }
        val other = if (this.state == 1) ctx.getRightHandleDescriptor() else ctx.getLeftHandleDescriptor()

        // The x offset follows box.b: a value of 1 adds the rect width, any other nonzero value
        // subtracts it, and 0 adds nothing. For example, with currX 100, event.x 40 and width 20,
        // b = 1 gives 160 and b = 2 gives 120.
        val selX = state.b.getCurrX().toFloat() + event.x
        val rectWidth = if (box.b != 0) box.a.width() else 0.0f
        val dx = if (box.b == 1) 1 else -1
        val contentX = selX + rectWidth * dx
        val contentY = state.b.getCurrY().toFloat() + event.y - box.a.height()

        // The packed position holds the line in the high and the column in the low 32 bits
        val line = (ctx.j.c(0.0f - com.calreza.chute.R(), contentY) shr 32).toInt()
        // A touch above the first line or below the last one leaves the cursor unchanged.
        if (line < 0 || line >= ctx.getLineCount()) return

        // Taking toInt of the packed value keeps only its low 32 bits, which hold the column.
        val column = ctx.j.c(contentX - com.calreza.chute.R(), contentY).toInt()

        val curLine: Int; val curCol: Int
        // For the right handle the current end comes from the cursor's d and the opposite end from
        // its c; the left and insert handles swap these.
        if (this.state == 2) { curLine = ctx.getCursor().d.b; curCol = ctx.getCursor().d.c }
        else { curLine = ctx.getCursor().c.b; curCol = ctx.getCursor().c.c }
        val otherLine: Int; val otherCol: Int
        if (this.state == 2) { otherLine = ctx.getCursor().c.b; otherCol = ctx.getCursor().c.c }
        else { otherLine = ctx.getCursor().d.b; otherCol = ctx.getCursor().d.c }

        if (line == curLine && column == curCol) return
        // Dropping a selection handle onto the opposite end is ignored, so i0 is never called with
        // both ends equal from here.
        if (this.state != 0 && line == otherLine && column == otherCol) return
        when (this.state) {
            0 -> {
                ctx.O0 = System.currentTimeMillis()
                ctx.g0(line, column, 2, false)
            }
            1 -> {
                // Dragging the left handle past the right end swaps the handles' roles, but only
                // while their boxes do not overlap. For example, with the other end at (3,5) and a
                // drag to (3,7), the handles swap when the boxes are apart and nothing happens
                // when they touch.
                if (otherLine < line || (otherLine == line && otherCol < column)) {
                    if (!RectF.intersects(box.a, other.a)) {
                        page.d(page.e, false)
                        page.e = 2
                        page.d(2, true)
                        this.state = 2
                        val v = page.v
                        v.state = 1
                        page.v = page.u
                        page.u = v
                        // After the swap the former right end becomes the start of the range.
                        ctx.i0(otherLine, otherCol, line, column, false, 2)
                    }
                    return
                }
                ctx.i0(line, column, otherLine, otherCol, false, 2)
            }
            2 -> {
                // This mirrors the left-handle branch: moving before the left end swaps back to
                // state 1, with page.u and page.v exchanged again.
                if (otherLine > line || (otherLine == line && otherCol > column)) {
                    if (!RectF.intersects(box.a, other.a)) {
                        page.d(page.e, false)
                        page.e = 1
                        page.d(1, true)
                        this.state = 1
                        val u = page.u
                        u.state = 2
                        val v = page.v
                        page.v = u
                        page.u = v
                        ctx.i0(line, column, otherLine, otherCol, false, 2)
                    }
                    return
                }
                ctx.i0(otherLine, otherCol, line, column, false, 2)
            }
        }
    }

    /**
     * Wraps the value in a g0_2 built with t.x_2.d, stores it in the x_2 payload under time, and
     * returns that same entry.
     */
    fun putEntry(value: Float?, time: Int): g0_2 {
        val entry = g0_2(value, t.x_2.d)
        (payload as x_2).h(time, entry)
        return entry
    }

    override fun call(): ListenableFuture<*> {
        return (payload as ab.z_2).u(state)
    }

    /**
     * Needs a holder built by the Context constructor, whose payload is the h.b_2 settings and
     * whose state is the theme id. When b.e is set it replaces both the title and the icon, so b.d
     * and b.c are not applied.
     */
    fun buildDialog(): h.f_2 {
        val b = payload as h.b_2
        val dlg = h.f_2(b.a, state)
        val p = dlg.f

        when {
            b.e != null -> p.r = b.e
            else -> {
                b.d?.let { title ->
                    p.d = title
                    p.p?.setText(title)
                }
                b.c?.let { icon ->
                    p.n = icon
                    if (p.o != null) {
                        p.o.visibility = View.VISIBLE
                        p.o.setImageDrawable(icon)
                    }
                }
            }
        }

        b.f?.let { text ->
            val msg = b.g?.let { p.z.obtainMessage(DialogInterface.BUTTON_NEGATIVE, it) }
            p.j = text
            p.k = msg
        }

        if (b.i != null) {
            val list = b.b.inflate(p.v, null) as RecycleListView
            // Single-choice lists use the layout in p.w, and all other lists use p.x.
            val resLayout = if (b.l) p.w else p.x
            val adapter = b.i ?: h.d(b.a, resLayout, android.R.id.text1, null)
            p.s = adapter as ListAdapter
            p.t = b.m
            if (b.j != null) {
                list.setOnItemClickListener(h.a_2(b, p))
            }
            if (b.l) {
                list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE)
            }
            p.e = list
        }

        if (b.k != null) {
            p.f = b.k
            p.g_3 = false
        }

        // Every dialog built here is cancelable, including by touching outside it, and both
        // listeners are cleared; only the key listener comes from b.h.
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        dlg.setOnCancelListener(null)
        dlg.setOnDismissListener(null)

        val k = b.h
        if (k != null) dlg.setOnKeyListener(k)

        return dlg
    }

    /**
     * Size is the used char count, not the array length. The array grows when its length is at
     * most size plus additional, to the larger of that sum and twice size. For example, length 16,
     * size 10 and additional 8 give a required 18, so the new length is 20; with additional 30 it
     * becomes 40.
     */
    fun ensureCapacity(size: Int, additional: Int) {
        val required = additional + size
        val chars = payload as CharArray
        if (chars.size <= required) {
            val doubled = size * 2
            payload = chars.copyOf(if (required < doubled) doubled else required)
        }
    }

    /**
     * Properties are collected once per class and cached, empty maps included. Format 2 walks
     * declared fields up the superclass chain and skips static and transient ones; a subclass
     * field hides a superclass field of the same name because the first one seen is kept. Any
     * other format delegates to hl.c_2.e.
     */
    fun findProperty(format: Int, clazz: Class<*>, name: String): hl.b_2 {
        val classProperties = payload as HashMap<Class<*>, Map<String, hl.b_2>>
        val properties = if (classProperties.containsKey(clazz)) {
            classProperties[clazz]!!
        } else {
            val acc = LinkedHashMap<String, hl.b_2>()
            var indexed = false
            when (format) {
                2 -> {
                    var current: Class<*>? = clazz
                    while (current != null) {
                        for (field in current.declaredFields) {
                            val mods = field.modifiers
                            if (!Modifier.isStatic(mods) && !Modifier.isTransient(mods) && !acc.containsKey(field.name)) {
                                acc[field.name] = hl.a_2(field)
                            }
                        }
                        current = current.superclass
                    }
                }
                else -> {
                    indexed = hl.c_2.e(clazz, acc)
                }
            }
            // Only the delegated branch can set indexed, so format 2 with no fields caches an
            // empty map and then fails on the name lookup below.
            if (acc.isEmpty() && indexed) {
                throw k0_2("No JavaBean properties found in ${clazz.name}", 2)
            }
            classProperties[clazz] = acc
            acc
        }
        return properties[name]
            ?: throw k0_2("Unable to find property '$name' on class: ${clazz.name}", 2)
    }

    fun recycle(): Unit {
        val chars = payload as CharArray
        val pool = cj.b_2.c
        synchronized(pool) {
            // Pooling is refused when the pooled total plus this array would reach the limit in
            // cj.a_2.a; the array is then simply not added. The size check and the add run under
            // the pool's lock so the total stays consistent.
            if (pool.a + chars.size < cj.a_2.a) {
                pool.a += chars.size
                (pool.b as k_2<CharArray>).addLast(chars)
            }
        }
    }

    fun append2(text: String) {
        val count = text.length
        // Empty text returns early, so ensureCapacity is never asked for zero extra chars.
        if (count == 0) return
        ensureCapacity(state, count)
        val stateIndex = state
        text.toCharArray(payload as CharArray, stateIndex, 0, text.length)
        // With state 5 and text "abc", chars go into indices 5 to 7 and state becomes 8.
        state = state + count
    }

    override fun toString(): String {
        return when (kind) {
            // Only the first state chars are printed, so unused capacity at the end of the array
            // is ignored.
            1 -> String(payload as CharArray, 0, state)
            else -> super.toString()
        }
    }
}
