/*
 * Runs the action picked by index against the receiver held by the superclass, and returns that
 * action's result or Unit. Each branch casts receiver to the type it needs, so an index paired
 * with the wrong receiver throws ClassCastException. Branches 12 to 14 ignore the receiver and
 * only inspect the current thread. Any index outside 0 to 17 falls through to reading a stored
 * value from the license store. Branch 15 is the only long one: it updates event nodes relative to
 * an active target, then runs a fixed sequence of closing calls.
 */
package app.ui

import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import androidx.activity.OnBackPressedDispatcher

import app.license.ConfigSource
import app.license.LicenseStore
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.Utils.KLLwIPNative

/**
 * Bound callable reference that runs the call selected by [index] on its receiver.
 */
class ActionDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val index: Int,
) : kotlin.jvm.internal.k_2(arity, flags, owner, receiver, name, signature), () -> Any? {

    /**
     * Calls that return nothing are mapped to Unit, so every branch yields a value of type Any?.
     */
    override fun invoke(): Any? = when (index) {
        // Indexes 0 and 1 run the same call, as do indexes 2 and 3.
        0 -> {
            (receiver as ProfileViewModel).lifecycleListener()
            Unit
        }
        1 -> {
            (receiver as ProfileViewModel).lifecycleListener()
            Unit
        }
        2 -> {
            (receiver as OnBackPressedDispatcher).onBackPressed()
            Unit
        }
        3 -> {
            (receiver as OnBackPressedDispatcher).onBackPressed()
            Unit
        }
        4 -> {
            // The view is marked important for content capture before its session is read; with no
            // session the result is null, otherwise it is whatever j6.e_2 returns for the session,
            // 8 and the view.
            val view = receiver as View
            view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_YES
            val session = view.contentCaptureSession
            if (session == null) null else j6.e_2(session, 8, view)
        }
        5 -> {
            val view = receiver as f2.x_2
            // Focus is cleared when the view is focused or holds focus in a descendant.
            if (!view.isFocused && !view.hasFocus()) {
                if (view.hasFocus()) {
                    view.findFocus()?.clearFocus()
                    view.clearFocus()
                }
            } else {
                view.clearFocus()
            }
            Unit
        }
        6 -> (receiver as f2.x_2).z()
        // Any exception from close propagates to the caller.
        7 -> {
            (receiver as ParcelFileDescriptor).close()
            Unit
        }
        8 -> (receiver as KLTUNManager).packetOutputStats()
        9 -> {
            (receiver as KLTUNManager).stopBlocking()
            Unit
        }
        10 -> (receiver as KLLwIPNative).diagnostics()
        11 -> (receiver as KLTUNManager).diagnosticsSnapshot()
        // True only on a thread whose name has this prefix.
        12 -> Thread.currentThread().name.startsWith("Firebase Background Thread #")
        13 -> Thread.currentThread().name.startsWith("Firebase Blocking Thread #")
        // True on any thread other than the main looper's thread.
        14 -> !Looper.getMainLooper().isCurrentThread
        // With no active target, every element the scan reaches is set Inactive. With a target
        // whose p is false, neither scan runs. In every case the tail from manager.b onward runs.
        15 -> {
            val manager = receiver as l1.g_2
            val targetNodes = manager.d
            val eventNodes = manager.e
            val activeTarget = manager.c.get() as l1.u_2?
            if (activeTarget == null) {
                // No active target: every pending event node becomes inactive.
                val elements = eventNodes.b
                val metadata = eventNodes.a
                // Each metadata long covers eight slots, so an element sits at index i*8+j; the
                // scan runs from index 0 to size-2.
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var slot = metadata[i]
                        if (((slot.inv() shl 7) and slot and -9187201950435737472L) != -9187201950435737472L) {
                            // For i below lastIndex, (i - lastIndex).inv() is non-negative and
                            // ushr 31 gives 0, so count is 8. At i == lastIndex it is -1, which
                            // gives 1, so count is 7 and the loop breaks.
                            val count = 8 - ((i - lastIndex).inv() ushr 31)
                            for (j in 0 until count) {
                                // A slot whose low byte is below 128 holds an element; shifting
                                // right by 8 moves to the next slot.
                                if ((slot and 0xffL) < 128L) {
                                    (elements[(i shl 3) + j] as l1.e_2).h(l1.t_2.Inactive)
                                }
                                slot = slot shr 8
                            }
                            if (count != 8) {
                                break
                            }
                        }
                        if (i == lastIndex) {
                            break
                        }
                        i++
                    }
                }
            } else if (activeTarget.p) {
                // L0 runs before K0 reads the state that is passed to the nodes below.
                if (targetNodes.c(activeTarget)) {
                    activeTarget.L0()
                }
                val state = activeTarget.K0()
                if (!activeTarget.a.p) {
                    b2.a_2.b("visitAncestors called on an unattached node")
                }
                // Walk up from the active target and update the pending event nodes met on the way.
                var node: g1.q_2? = activeTarget.a
                var layoutNode: e2.h0_2? = e2.f_2.x(activeTarget)
                var targetCount = 0
                while (layoutNode != null) {
                    // A layout node's chain is walked only when the flags at I.f share bits with
                    // 0x1400; otherwise the walk moves straight to u().
                    if (((layoutNode.I.f as g1.q_2).d_2 and 0x1400) != 0) {
                        while (node != null) {
                            val kindSet = node.c
                            if ((kindSet and 0x1400) != 0) {
                                // targetCount counts nodes carrying bit 0x400, starting from the
                                // active target's node and moving upward. Event nodes met while
                                // the count is at most 1 get state; nodes met later get
                                // ActiveParent.
                                if ((kindSet and 0x400) != 0) {
                                    targetCount++
                                }
                                if (node is l1.e_2 && eventNodes.c(node)) {
                                    if (targetCount <= 1) {
                                        node.h(state)
                                    } else {
                                        node.h(l1.t_2.ActiveParent)
                                    }
                                    eventNodes.l(node)
                                }
                            }
                            node = node.e
                        }
                    }
                    layoutNode = layoutNode.u()
                    // The walk continues along the next layout node's chain starting at I.e, and
                    // ends when u() returns null.
                    node = layoutNode?.I?.e as e2.y1_2?
                }
                // Pending event nodes that were not reached become inactive.
                val elements = eventNodes.b
                val metadata = eventNodes.a
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var slot = metadata[i]
                        if (((slot.inv() shl 7) and slot and -9187201950435737472L) != -9187201950435737472L) {
                            val count = 8 - ((i - lastIndex).inv() ushr 31)
                            for (j in 0 until count) {
                                if ((slot and 0xffL) < 128L) {
                                    (elements[(i shl 3) + j] as l1.e_2).h(l1.t_2.Inactive)
                                }
                                slot = slot shr 8
                            }
                            if (count != 8) {
                                break
                            }
                        }
                        if (i == lastIndex) {
                            break
                        }
                        i++
                    }
                }
            }
            // These calls run after either scan, or after none, and f is always reset to false.
            manager.b.invoke()
            targetNodes.b()
            eventNodes.b()
            manager.f = false
            Unit
        }
        16 -> {
            val focusManager = receiver as l1.k_2
            // c is invoked when l is null or f reports Inactive; otherwise nothing happens.
            if (focusManager.l == null || focusManager.f.K0() == l1.t_2.Inactive) {
                focusManager.c.invoke()
            }
            Unit
        }
        17 -> (receiver as ConfigSource).read()
        else -> {
            // A missing entry, a value that is not a String, or any exception thrown while reading
            // gives an empty string.
            val store = receiver as LicenseStore
            runCatching { store.storage.readAll()["record_hmac"] as String? ?: "" }.getOrDefault("")
        }
    }
}
