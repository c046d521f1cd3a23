/*
 * Implements one bound function reference whose behaviour is picked by kind, casting the bound
 * receiver and the single argument to the types that kind expects. The branches cover profile
 * search, filter and selection updates, access-policy checks, content-validation jobs, focus
 * movement, native library setup, VPN socket protection, key-event handling, transport checks,
 * local-address lookup, license work and a focus-change handler. A receiver or argument of the
 * wrong type for the chosen kind fails with ClassCastException. Branches with nothing to report
 * return Unit, and the rest return the value produced by the call they wrap.
 */
package app.ui

import android.graphics.Rect
import android.net.NetworkCapabilities
import android.net.VpnService
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.view.FocusFinder
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import app.chute.core.NetworkAddresses
import app.editor.ContentValidationViewModel
import app.license.AccessPolicy
import app.license.LicenseState
import app.license.LicenseStore
import app.vpn2.ServiceHolder
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import com.calreza.chute.license.KLNativeUtil
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref

class DispatchingReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p0: Any?): Any? {
        when (kind) {
            0 -> {
                val query = p0 as String
                val viewModel = receiver as ProfileViewModel
                viewModel.search.value = query
                return Unit
            }
            1 -> {
                val filter = p0 as ProfileFilter
                val viewModel = receiver as ProfileViewModel
                viewModel.filterState.value = filter
                return Unit
            }
            2 -> {
                val item = p0 as String
                val viewModel = receiver as ProfileViewModel

                // Toggles membership: an item already present is removed, otherwise it is added,
                // and the result is assigned back to value. Calling twice with the same item
                // restores the original membership.
                with(viewModel.selectionState) {
                    value =
                        if (item in value) {
                            value - item
                        } else {
                            value + item
                        }
                }
                return Unit
            }
            // Kinds 3, 6 and 7 are identical. The argument is truncated with toInt() before
            // isAllowed, so 2.9 becomes 2.
            3 -> {
                val index = (p0 as Number).toInt()
                return (receiver as AccessPolicy).isAllowed(index)
            }
            4 -> {
                val job = p0 as () -> Unit
                val viewModel = receiver as ContentValidationViewModel
                viewModel.pendingJob = job
                return Unit
            }
            // Setting new content clears pendingJob, so a job stored through kind 4 is no longer
            // held once kind 5 runs.
            5 -> {
                val text = p0 as String
                val viewModel = receiver as ContentValidationViewModel
                viewModel.content.value = text
                viewModel.pendingJob = null
                return Unit
            }
            6 -> {
                val index = (p0 as Number).toInt()
                return (receiver as AccessPolicy).isAllowed(index)
            }
            7 -> {
                val index = (p0 as Number).toInt()
                return (receiver as AccessPolicy).isAllowed(index)
            }
            8 -> {
                val listener = p0 as () -> Unit
                val listeners = (receiver as f2.x_2).P0

                // The listener is added only when f on P0 returns a negative value for it; a
                // result of zero or more leaves P0 unchanged.
                if (listeners.f(listener) < 0) {
                    listeners.a(listener)
                }

                return Unit
            }
            9 -> {
                val direction = (p0 as l1.d).a
                val host = receiver as f2.x_2

                // Directions 7 and 8 skip the search and return false at once. Any other value
                // must map through D, or IllegalStateException is thrown.
                return if (direction != 7 && direction != 8) {
                    val androidDirection =
                        (l1.f_2.D(direction)
                            ?: throw IllegalStateException("Invalid focus direction")).toInt()

                    val rect: Rect? = host.z()?.let { n1.d0_2.v(it) }
                    val finder = FocusFinder.getInstance()

                    // Without a rectangle from z() the search starts at the view that currently
                    // holds focus inside host; with one it starts from that rectangle.
                    val next: View? = if (rect == null) {
                        finder.findNextFocus(host, host.findFocus(), androidDirection)
                    } else {
                        finder.findNextFocusFromRect(host, rect, androidDirection)
                    }

                    if (next != null) {
                        l1.f_2.z(next, androidDirection, rect)
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            10 -> {
                val dir = p0 as String
                (receiver as KLLwIPNative).configureAndroidNativeLibraryDir(dir)
                return Unit
            }
            11 -> {
                val fd = (p0 as Number).toInt()
                // The receiver cast only checks its type, and the service is read from the static
                // serviceRef. While no VpnService is stored the call returns true without
                // protecting anything, and kinds 12 and 13 do the same for Socket and
                // DatagramSocket.
                receiver as ServiceHolder
                val service = ServiceHolder.serviceRef.get() as VpnService?

                return service?.protect(fd) ?: true
            }
            12 -> {
                val socket = p0 as Socket
                receiver as ServiceHolder
                val service = ServiceHolder.serviceRef.get() as VpnService?
                return service?.protect(socket) ?: true
            }
            13 -> {
                val socket = p0 as DatagramSocket
                receiver as ServiceHolder
                val service = ServiceHolder.serviceRef.get() as VpnService?
                return service?.protect(socket) ?: true
            }
            14 -> {
                val keyEvent = (p0 as w1.c_2).a
                val input = receiver as g0.q1_2
                val state = input.f
                val editable = input.d
                var consumed = true

                // A text command is built only for a key-down whose unicodeChar is not an ISO
                // control character. Key-up events and control keys fall to the command lookup
                // below.
                val command: u2.a_2? =
                    if (
                        keyEvent.action == KeyEvent.ACTION_DOWN &&
                        !Character.isISOControl(keyEvent.unicodeChar)
                    ) {
                        val combiner = input.i
                        val unicodeChar = keyEvent.unicodeChar
                        val codePoint: Int? =
                            if (unicodeChar and KeyCharacterMap.COMBINING_ACCENT != 0) {
                                combiner.a = unicodeChar and KeyCharacterMap.COMBINING_ACCENT_MASK
                                null
                            } else {
                                // The next printable key uses up the stored accent.
                                // KeyCharacterMap.getDeadChar merges the two, for example an acute
                                // accent and 'e' giving 'é', and a result of 0 falls back to the
                                // plain character.
                                val deadChar: Int? = combiner.a

                                if (deadChar != null) {
                                    combiner.a = null
                                    val combined =
                                        KeyCharacterMap.getDeadChar(deadChar, unicodeChar)

                                    combined.takeIf { it != 0 }
                                        ?: unicodeChar
                                } else {
                                    unicodeChar
                                }
                            }

                        codePoint?.let {
                            u2.a_2(StringBuilder().appendCodePoint(it).toString(), 1)
                        }
                    } else {
                        null
                    }

                // A text command is applied only when editable is true; otherwise the event is
                // reported as not consumed.
                if (command != null) {
                    if (editable) {
                        input.a(listOf(command))
                        state.a = null
                    } else {
                        consumed = false
                    }
                } else if (w1.d.f(keyEvent) == 2) {
                    val keyCommand = input.j.a(keyEvent)

                    // Key commands whose a flag is set are passed over unless editable is true.
                    if (keyCommand != null && (!keyCommand.a || editable)) {
                        // handled starts true and is passed into the action, and whatever element
                        // holds afterwards is returned as consumed.
                        val handled = Ref.BooleanRef()
                        handled.element = true

                        val action = c.e_2(
                            keyCommand,
                            input,
                            handled,
                            6,
                        )

                        val value = input.c
                        val selection = k0.i0_2(
                            value,
                            input.g,
                            input.a.d(),
                            state,
                        )

                        action.invoke(selection)

                        // k receives a rebuilt value only when the comparison of f with b fails or
                        // g differs from a. An action that changes neither produces no k call.
                        if (!p2.l0_2.a(selection.f, value.b) || selection.g != value.a) {
                            val newSelection = selection.f
                            input.k.invoke(
                                u2.x_2.a(
                                    value,
                                    selection.g,
                                    newSelection,
                                    4,
                                ),
                            )
                        }

                        // When h is present, its e flag is set after every applied key command,
                        // whether or not k was called.
                        val undoState = input.h

                        if (undoState != null) {
                            undoState.e = true
                        }

                        consumed = handled.element
                    } else {
                        consumed = false
                    }
                } else {
                    consumed = false
                }

                return consumed
            }
            15 -> {
                val transport = (p0 as Number).toInt()
                return (receiver as NetworkCapabilities).hasTransport(transport)
            }
            16 -> {
                val inetAddress = p0 as InetAddress
                receiver as NetworkAddresses

                // Connecting a UDP socket sends nothing; it only picks the local address used for this route.
                val descriptor = Os.socket(
                    if (inetAddress is Inet6Address) OsConstants.AF_INET6 else OsConstants.AF_INET,
                    OsConstants.SOCK_DGRAM,
                    0,
                )
                // localAddress stays null when connect or getsockname throws ErrnoException or
                // SocketException, or when getsockname gives something other than an
                // InetSocketAddress.
                var localAddress: InetAddress? = null
                try {
                    Os.connect(descriptor, inetAddress, 53)
                    val socketAddress = Os.getsockname(descriptor) as? InetSocketAddress
                    if (socketAddress != null) {
                        localAddress = socketAddress.address
                    }
                } catch (e: ErrnoException) {
                } catch (e: SocketException) {
                } catch (e: Throwable) {
                    // Any other Throwable closes the descriptor before it is rethrown, so that
                    // path does not leave the socket open.
                    runCatching { Os.close(descriptor) }
                    throw e
                }

                runCatching { Os.close(descriptor) }
                return localAddress
            }
            17 -> {
                val cause = p0 as Throwable
                (receiver as ni.b1_2).l(cause)
                return Unit
            }
            18 -> {
                val input = p0 as String
                return (receiver as KLNativeUtil).compute(input)
            }
            19 -> {
                val state = p0 as LicenseState
                receiver as LicenseStore

                return LicenseStore.resolve(state)
            }
            else -> {
                val focused = p0 as Boolean
                val node = receiver as u.d
                val interactions = node.E
                // Gaining focus calls only O0. Losing focus first passes each interaction in E to
                // ni.w_2.w (only when s is not null), then calls E.a(), and calls P0 last.
                if (focused) {
                    node.O0()
                } else {
                    if (node.s != null) {
                        // Walks every occupied slot of the set, eight metadata bytes per group.
                        val elements = interactions.c
                        val metadata = interactions.a
                        val lastGroup = metadata.size - 2
                        if (lastGroup >= 0) {
                            var group = 0
                            while (true) {
                                var slots = metadata[group]
                                if (((slots.inv() shl 7) and slots and -9187201950435737472L) != -9187201950435737472L) {
                                    // count is 8 for every group before lastGroup and 7 for
                                    // lastGroup itself. With three metadata longs lastGroup is 1,
                                    // so group 0 scans 8 slots and group 1 scans 7; since 7 is not
                                    // 8, the loop stops there.
                                    val count = 8 - ((group - lastGroup).inv() ushr 31)
                                    for (slot in 0 until count) {
                                        // Each pass tests the lowest byte of slots, where a value
                                        // below 128 marks an occupied slot whose element sits at
                                        // group*8+slot. The shift by 8 then brings the next byte
                                        // down.
                                        if ((slots and 0xffL) < 128L) {
                                            val interaction = elements[(group shl 3) + slot] as x.k_2
                                            ni.w_2.w(
                                                node.w0(),
                                                null,
                                                null,
                                                u.b_2(node, interaction, null, 0),
                                                3,
                                            )
                                        }
                                        slots = slots shr 8
                                    }
                                    if (count != 8) {
                                        break
                                    }
                                }
                                if (group == lastGroup) {
                                    break
                                }
                                group++
                            }
                        }
                    }
                    interactions.a()
                    node.P0()
                }
                return Unit
            }
        }
    }
}
