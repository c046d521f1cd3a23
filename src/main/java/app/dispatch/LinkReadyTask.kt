/*
 * Wraps a single payload whose type is chosen by the constructor, and most methods cast payload to
 * the type they expect, so a method works only on an instance built for it. A cached settings file
 * is read and then parsed by version, and a state flow is advanced by compare-and-set. Binder
 * requests are written into parcels, and layout, menu, text-selection and timing calls are
 * forwarded to the held object. The arc constructor and the two float constructors build motion
 * data that b, d, l, m and get read back.
 */
package app.dispatch

import android.os.Parcel
import android.util.Log
import android.view.View
import androidx.work.impl.WorkDatabase
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean
import app.dispatch.n1_2
import app.dispatch.t_2
import kotlinx.coroutines.flow.MutableStateFlow

class LinkReadyTask : k0.m_2, k9.f_2, l5.f1_2, l.w_2, m.m_2, oc.m_2, androidx.lifecycle.f0_2, m8.i, oh.y_2,
	sj.b_2, hj.m_2, t.q_2, t.q1_2 {
	/**
	 * Read only by accept, where 19 picks the one-way request path and every other value picks the
	 * callback path.
	 */
	val kind: Int
	var payload: Any? = null

	constructor(type: Int) {
		kind = type
		payload = when (type) {
			11 -> n1.a_2()
			12 -> MutableStateFlow<n4.a1_2>(n4.b1_2.b)
			else -> k9.r_2()
		}
	}

	constructor(type: Int, value: Any?) {
		kind = type
		payload = value
	}

	/**
	 * flag is ignored and payload stays null, so any method that casts payload fails on this
	 * instance.
	 */
	constructor(type: Int, flag: Boolean) {
		kind = type
	}

	constructor(holder: b0.x_2, options: m8.g_2) {
		kind = 10
		payload = holder
	}

	constructor(handle: r8.h_2, request: r8.a_2) {
		kind = 22
		payload = request
	}

	constructor(outer: LinkReadyTask, listener: hc.t0_2) {
		kind = 2
		payload = listener
	}

	constructor(source: lj.c_2) {
		kind = 23
		payload = source.h() as sj.b_2
	}

	constructor(workDatabase: WorkDatabase) {
		kind = 1
		payload = workDatabase
	}

	constructor(settingsSource: mb.c_2) {
		kind = 14
		payload = File(settingsSource.d_2 as File, "com.crashlytics.settings.json")
	}

	constructor(initial: Boolean) {
		kind = 21
		payload = AtomicBoolean(initial)
	}

	constructor(modes: IntArray, timePoints: FloatArray, values: Array<FloatArray>) {
		kind = 24
		// There is one segment per pair of neighbouring time points, so timePoints needs at least
		// one entry and values needs at least timePoints.size rows.
		val count = timePoints.size - 1
		val arcs = arrayOfNulls<Array<t.r_2?>>(count)
		var lastMode = 1
		var mode = 1
		for (i in 0 until count) {
			// Mode 3 alternates between modes 1 and 2; unknown modes keep the previous one.
			when (modes[i]) {
				// Mode 0 sets 3 without touching lastMode; for example, modes [3,3,0,3], with
				// lastMode starting at 1, give 2, 1, 3, 2.
				0 -> mode = 3
				1 -> {
					lastMode = 1
					mode = lastMode
				}
				2 -> {
					lastMode = 2
					mode = lastMode
				}
				3 -> {
					lastMode = if (lastMode == 1) 2 else 1
					mode = lastMode
				}
				4 -> mode = 4
				5 -> mode = 5
			}
			val start = values[i]
			val end = values[i + 1]
			val startTime = timePoints[i]
			val endTime = timePoints[i + 1]
			// Each arc takes an x,y pair from the start and end rows, so a row of 4 floats gives
			// 4/2 + 0 = 2 arcs over indices 0–1 and 2–3, all sharing the segment's mode and times.
			val arcCount = start.size / 2 + start.size % 2
			val row = arrayOfNulls<t.r_2>(arcCount)
			for (j in 0 until arcCount) {
				val k = j * 2
				row[j] = t.r_2(mode, startTime, endTime, start[k], start[k + 1], end[k], end[k + 1])
			}
			arcs[i] = row
		}
		payload = arcs
	}

	constructor(first: Float, second: Float, vector: t.p_2?) {
		kind = 26
		t.o1_2.a
		// Without a vector, a kind-25 instance supplies the spec; either way the j6.i wrapper
		// becomes payload, and b, d, l and m delegate to it.
		val spec: Any = if (vector != null) r8.f_2(first, second, vector) else LinkReadyTask(first, second)
		payload = j6.i(17, spec)
	}

	constructor(first: Float, second: Float) {
		kind = 25
		payload = t.a0_2(first, second, 0.01f)
	}

	fun parseSettings(json: lk.c_2): ob.c_2 {
		val settingsVersion = json.g("settings_version").toInt()
		val transform: ob.d
		// Only version 3 gets the d0_2 transform; any other number is logged and mapped with
		// c0_2(8), and payload must hold an fa.e_2.
		if (settingsVersion != 3) {
			Log.e(
				"FirebaseCrashlytics",
				"Could not determine SettingsJsonTransform for settings version " + settingsVersion +
					". Using default settings values.",
				null
			)
			transform = h9.c0_2(8)
		} else {
			transform = h9.d0_2()
		}
		return transform.b(payload as fa.e_2, json)
	}

	fun readCachedSettings(): lk.c_2? {
		Log.isLoggable("FirebaseCrashlytics", 3)
		var stream: FileInputStream? = null
		try {
			val file = payload as File
			// A missing file returns null without opening a stream, and any read or parse failure
			// is logged and also returns null.
			if (!file.exists()) {
				Log.isLoggable("FirebaseCrashlytics", 2)
				return null
			}
			stream = FileInputStream(file)
			val text = gb.g_2.l(stream)
			return lk.c_2(text)
		} catch (e: Exception) {
			Log.e("FirebaseCrashlytics", "Failed to fetch cached settings", e)
			return null
		} finally {
			gb.g_2.b(stream, "Error while closing settings cache file.")
		}
	}

	fun updateState(newState: n4.a1_2) {
		@Suppress("UNCHECKED_CAST")
		val state = payload as MutableStateFlow<n4.a1_2>
		// Compare-and-set loop: next is computed from the value just read and retried if another
		// thread changed it meanwhile. A t0_2 or the initial b1_2.b is replaced, a c_2 is replaced
		// only by a strictly larger a (current 3 and new 3 keeps current), an i0_2 never changes,
		// and any other state throws.
		do {
			val current = state.value
			val next = if (current is n4.t0_2 || current == n4.b1_2.b) {
				newState
			} else if (current is n4.c_2) {
				if (newState.a <= current.a) current else newState
			} else if (current is n4.i0_2) {
				current
			} else {
				throw a7.k0_2(false, 12)
			}
		} while (!state.compareAndSet(current, next))
	}

	fun updateSelection(value: u2.x_2, position: Long, starting: Boolean, adjustment: t_2) {
		val manager = payload as n1_2
		manager.o(
			if (p2.n0.b(n1_2.a(manager, value, position, starting, false, adjustment, false))) g0.s0_2.Cursor
			else g0.s0_2.Selection
		)
	}

	override fun a(): Boolean {
		payload as j6.i
		return false
	}

	override fun accept(client: Any?, completion: Any?) {
		when (kind) {
			// Flag 1 makes the call one-way, so transact does not wait for a reply and the task is
			// completed with null right after; the parcel is recycled even if transact throws.
			19 -> {
				val api = client as p8.c_2
				val taskSource = completion as k9.j
				val service = api.q() as p8.a_2
				val request = payload as n8.n_2
				val parcel = Parcel.obtain()
				parcel.writeInterfaceToken(service.e)
				z8.a_2.c(parcel, request)
				try {
					service.d.transact(1, parcel, null, 1)
				} finally {
					parcel.recycle()
				}
				taskSource.a.j(null)
			}
			else -> {
				val api = client as r8.i
				val taskSource = completion as k9.j
				// The task is handed to the r8.g_2 binder written into the parcel instead of being
				// completed here.
				val callback = r8.g_2(1, taskSource)
				val service = api.q() as r8.e_2
				val request = payload as r8.a_2
				val parcel = Parcel.obtain()
				parcel.writeInterfaceToken(service.e)
				z8.a_2.a
				parcel.writeStrongBinder(callback)
				z8.a_2.c(parcel, request)
				parcel.writeStrongBinder(null)
				service.a(parcel, 2)
			}
		}
	}

	override fun b(from: t.p_2, to: t.p_2, velocity: t.p_2): Long {
		return (payload as j6.i).b(from, to, velocity)
	}

	override fun c(menu: l.l_2?, closing: Boolean) {
		if (menu is l.d0_2) {
			menu.z.k().c(false)
		}
		val callback = (payload as m.j).e
		if (callback != null) {
			callback.c(menu, closing)
		}
	}

	override fun d(time: Long, from: t.p_2, to: t.p_2, velocity: t.p_2): t.p_2 {
		return (payload as j6.i).d(time, from, to, velocity)
	}

	override fun e(value: Any?): String {
		return value as String
	}

	override fun f(index: Int, length: Int, data: ByteArray) {
		(payload as sj.b_2).f(index, length, data)
	}

	override fun g(view: View): Int {
		val layoutParams = view.layoutParams as l5.i0_2
		// Gives the outer top edge: top minus the decoration inset and the top margin, so top 100,
		// inset 8 and margin 4 give 88; t mirrors this downward.
		return view.top - (view.layoutParams as l5.i0_2).b.top - layoutParams.topMargin
	}

	/**
	 * The index is ignored, and every position gets the single t.a0_2 built by the two-float
	 * constructor.
	 */
	override fun get(index: Int): t.z_2 {
		return payload as t.a0_2
	}

	override fun h(): Any {
		return this
	}

	override fun i(result: Any?) {
		((payload as hc.t0_2).b as k9.j).a.m()
	}

	override fun j(menu: l.l_2?): Boolean {
		val presenter = payload as m.j
		// The presenter's own menu c yields false without asking the callback; any other menu must
		// be an l.d0_2 or the cast throws.
		if (menu === presenter.c) {
			return false
		}
		(menu as l.d0_2).A.javaClass
		val callback = presenter.e
		if (callback != null) {
			return callback.j(menu)
		}
		return false
	}

	override fun k(): Int {
		return (payload as l5.h0_2).G()
	}

	override fun l(from: t.p_2, to: t.p_2, velocity: t.p_2): t.p_2 {
		return (payload as j6.i).l(from, to, velocity)
	}

	override fun m(time: Long, from: t.p_2, to: t.p_2, velocity: t.p_2): t.p_2 {
		return (payload as j6.i).m(time, from, to, velocity)
	}

	override fun n() {}

	override fun o(): Int {
		val layoutManager = payload as l5.h0_2
		return layoutManager.o - layoutManager.D()
	}

	override fun p(position: Long, adjustment: t_2): Boolean {
		val manager = payload as n1_2
		// Both p and u need manager.i(), non-empty text and a non-null state.d(); p only extends
		// the selection, with starting false.
		if (manager.i() && manager.k().a.b.length != 0) {
			val state = manager.d
			if (state != null && state.d() != null) {
				updateSelection(manager.k(), position, false, adjustment)
				return true
			}
		}
		return false
	}

	override fun r(index: Int): View {
		return (payload as l5.h0_2).u(index)
	}

	override fun t(view: View): Int {
		val layoutParams = view.layoutParams as l5.i0_2
		return view.bottom + (view.layoutParams as l5.i0_2).b.bottom + layoutParams.bottomMargin
	}

	override fun u(position: Long, adjustment: t_2): Boolean {
		val manager = payload as n1_2
		if (manager.i() && manager.k().a.b.length != 0) {
			val state = manager.d
			if (state != null && state.d() != null) {
				// Starts a new selection: it anchors manager.o at position, resets t to -1 and
				// calls f(true) before updateSelection reads manager.o.
				val focus = manager.l
				if (focus != null) {
					l1.p_2.b(focus)
				}
				manager.o = position
				manager.t = -1
				manager.f(true)
				updateSelection(manager.k(), manager.o, true, adjustment)
				return true
			}
		}
		return false
	}

	@Suppress("UNCHECKED_CAST")
	override fun v(): Any {
		val type = payload as Type
		// Needs a parameterized type whose first argument is a class, so EnumSet<Color> yields an
		// empty set of Color; a raw EnumSet or a wildcard argument throws.
		if (type !is ParameterizedType) {
			throw mc.p_2("Invalid EnumSet type: " + type.toString(), 9)
		}
		val elementType = type.actualTypeArguments[0]
		if (elementType !is Class<*>) {
			throw mc.p_2("Invalid EnumSet type: " + type.toString(), 9)
		}
		return EnumSet.noneOf(elementType as Class<Nothing>)
	}

	override fun w(): Iterator<*> {
		return (payload as Iterable<*>).iterator()
	}

	override fun x(value: Any?) {
		val message = value as CharSequence?
		val fragment = payload as p.x_2
		val handler = fragment.E0
		val resetTask = fragment.F0
		// Removing the pending F0 first means each new message restarts the 2000 ms delay instead
		// of stacking runs.
		handler.removeCallbacks(resetTask)
		val view = fragment.K0
		if (view != null) {
			view.text = message
		}
		handler.postDelayed(resetTask, 2000L)
	}

	fun verifyPayload() {
		payload as u0.s_2
	}

	/**
	 * Reads the same flow that updateState advances, so payload must be a MutableStateFlow.
	 */
	@Suppress("UNCHECKED_CAST")
	fun currentState(): n4.a1_2 {
		return (payload as MutableStateFlow<n4.a1_2>).value
	}
}
