/*
 * Bundles many unrelated single-argument callbacks into one function reference class. The
 * constructor's kind picks the branch, and the bound receiver supplies the object the branch acts
 * on. Each branch casts p1 and receiver to the types it expects, so a mismatched kind and argument
 * fails with ClassCastException. Side-effect branches return Unit, while query branches return a
 * Boolean, an address or a computed value. Kinds 1 to 3 ignore the receiver and use the VpnService
 * held in SheetDefaults.vpnServiceRef. Kinds 17 and 20 and every unlisted kind share one license
 * feature check.
 */
package app.callbacks2

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Rect
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.PersistableBundle
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.view.FocusFinder
import android.view.KeyCharacterMap

import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import com.calreza.chute.R
import com.calreza.chute.license.KLNativeUtil
import com.calreza.chute.mcp.McpActivity

import g0.t1_2

import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException

import app.dispatch.g1_2

import app.license.LicenseRecordCodec
import app.license.LicenseState2
import app.license.ChuteLicenseGate
import app.editor.ContentEditorViewModel
import app.ui2.NoticeType
import app.ui5.FilterState
import app.ui5.FilterViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * kind is fixed at construction, so an instance always runs the same branch; arity, owner, name,
 * signature and flags only feed the FunctionReferenceImpl base and take no part in invoke.
 */
class ReceiverInvoker(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        return when (kind) {
            0 -> { (receiver as KLLwIPNative).configureAndroidNativeLibraryDir(p1 as String); Unit }
            // With no service stored, the call returns true, so callers go on as if the descriptor
            // were protected; otherwise VpnService.protect's own result is returned. Kinds 2 and 3
            // do the same for a Socket and a DatagramSocket.
            1 -> (SheetDefaults.vpnServiceRef.get() as VpnService?)?.protect((p1 as Number).toInt()) ?: true
            2 -> (SheetDefaults.vpnServiceRef.get() as VpnService?)?.protect(p1 as Socket) ?: true
            3 -> (SheetDefaults.vpnServiceRef.get() as VpnService?)?.protect(p1 as DatagramSocket) ?: true
            4 -> {
                val action = p1 as () -> Unit
                val actions = (receiver as f2.w_2).N0
                // a is called with the action only when f returns a negative value for it.
                if (actions.f(action) < 0) {
                    actions.a(action)
                }
                Unit
            }
            5 -> {
                val direction = (p1 as l1.d).a
                val view = receiver as f2.w_2
                var moved = false
                // Directions 7 and 8 skip the focus search entirely and return false.
                if (direction != 7 && direction != 8) {
                    // A null from D throws instead of falling back to some default direction.
                    val androidDirection = l1.f_2.D(direction)
                        ?: throw IllegalStateException("Invalid focus direction")
                    val focusDirection = androidDirection.toInt()
                    var rect: Rect? = null
                    val focusedBounds = view.z()
                    if (focusedBounds != null) {
                        rect = n1.d0_2.v(focusedBounds)
                    }
                    val finder = FocusFinder.getInstance()
                    // When z supplies bounds, the search starts from that rectangle; otherwise it
                    // starts from the view that currently holds focus inside this view.
                    val next = if (rect == null) {
                        finder.findNextFocus(view, view.findFocus(), focusDirection)
                    } else {
                        finder.findNextFocusFromRect(view, rect, focusDirection)
                    }
                    if (next != null) {
                        // moved comes from z on the found view, so a found candidate can still
                        // give false.
                        moved = l1.f_2.z(next, focusDirection, rect)
                    }
                }
                moved
            }
            6 -> {
                val event = (p1 as w1.b_2).a
                val input = receiver as t1_2
                val selectionState = input.f
                val editable = input.d
                var consumed = false
                val command: u2.a_2?
                if (event.action == 0 && !Character.isISOControl(event.unicodeChar)) {
                    val combiner = input.i
                    val unicodeChar = event.unicodeChar
                    val codePoint: Int?
                    if ((unicodeChar and Int.MIN_VALUE) != 0) {
                        // dead key: remember it for the next character
                        combiner.a = unicodeChar and 0x7fffffff
                        codePoint = null
                    } else {
                        val deadKey = combiner.a
                        if (deadKey != null) {
                            combiner.a = null
                            // The next character uses up the stored accent. getDeadChar returns 0
                            // when the pair has no combined form, and then the plain character is
                            // typed. So an accent before 'e' can give 'é', while an accent before
                            // a letter with no accented form gives just that letter.
                            codePoint = KeyCharacterMap.getDeadChar(deadKey, unicodeChar).takeIf { it != 0 }
                                ?: unicodeChar
                        } else {
                            codePoint = unicodeChar
                        }
                    }
                    command = if (codePoint != null) {
                        // appendCodePoint also covers supplementary characters, writing a two-char
                        // surrogate pair for code points above 0xFFFF.
                        u2.a_2(StringBuilder().appendCodePoint(codePoint).toString(), 1)
                    } else {
                        null
                    }
                } else {
                    command = null
                }
                if (command != null) {
                    // A typed character on a non-editable input is not applied and leaves consumed
                    // false.
                    if (editable) {
                        input.a(listOf(command))
                        selectionState.a = null
                        consumed = true
                    }
                } else if (w1.c_2.b(event) == 2) {
                    val keyCommand = input.j.a(event)
                    // Commands whose a flag is set run only when the input is editable.
                    if (keyCommand != null && (!keyCommand.a || editable)) {
                        val handled = Ref.BooleanRef()
                        // handled starts true and is handed to the action built by c.f_2, so the
                        // result returned is whatever handled holds after that action has run.
                        handled.element = true
                        val action = c.f_2(keyCommand, input, handled, 6)
                        val value = input.c
                        val selection = g1_2(value, input.g, input.a.d(), selectionState)
                        action.invoke(selection)
                        val sameRange = p2.n0.a(selection.f, value.b)
                        val text = selection.g
                        // The new value goes through k only when the selection range or the text
                        // changed, so a command that changes nothing causes no update.
                        if (!sameRange || text != value.a) {
                            input.k.invoke(u2.x_2.a(value, text, selection.f, 4))
                        }
                        input.h?.e = true
                        consumed = handled.element
                    }
                }
                consumed
            }
            7 -> (receiver as NetworkCapabilities).hasTransport((p1 as Number).toInt())
            8 -> {
                // Finds the local address the system would use to reach the given host.
                val address = p1 as InetAddress
                // A UDP socket is used because connect on it only picks a route and a local
                // address and sends no packet; port 53 just gives the connect a destination.
                val descriptor = Os.socket(
                    if (address is Inet6Address) OsConstants.AF_INET6 else OsConstants.AF_INET,
                    OsConstants.SOCK_DGRAM,
                    0
                )
                var localAddress: InetAddress? = null
                // Routing failures give null instead of throwing. A failure in close is swallowed,
                // so it cannot replace the result.
                try {
                    try {
                        Os.connect(descriptor, address, 53)
                        localAddress = (Os.getsockname(descriptor) as? InetSocketAddress)?.address
                    } catch (e: ErrnoException) {
                        // no route: leave the address unknown
                    } catch (e: SocketException) {
                        // no route: leave the address unknown
                    }
                } finally {
                    runCatching { Os.close(descriptor) }
                }
                localAddress
            }
            9 -> { (receiver as mi.b1_2).l(p1 as Throwable); Unit }
            10 -> (receiver as KLNativeUtil).compute(p1 as String)
            11 -> LicenseRecordCodec.serialize(p1 as LicenseState2)
            12 -> {
                val text = p1 as String
                val activity = receiver as McpActivity
                // Empty text does nothing at all: no clipboard write and no notice.
                if (text.length != 0) {
                    val clipboard = activity.getSystemService(ClipboardManager::class.java)
                    if (clipboard != null) {
                        val data = ClipData.newPlainText("Chute MCP", text)
                        // The sensitive flag is set only on API 33 and later, and only when the
                        // copied text contains the current non-empty token as an exact,
                        // case-sensitive match.
                        val token = activity.pageState.value.presentation?.token
                        // mark the clip as sensitive when it carries the token
                        if (Build.VERSION.SDK_INT >= 33 && token != null && token.length != 0
                            && text.contains(token, false)
                        ) {
                            val description = data.description
                            val bundle = PersistableBundle()
                            bundle.putBoolean("android.content.extra.IS_SENSITIVE", true)
                            // The extras go on the clip's description, so the flag covers the
                            // whole clip.
                            description.extras = bundle
                        }
                        // The success notice appears only after the clip is set, and never when
                        // the clipboard service is unavailable.
                        clipboard.setPrimaryClip(data)
                        activity.showNotice(activity.getString(R.string.mcp_copied), NoticeType.SUCCESS)
                    }
                }
                Unit
            }
            13 -> {
                val focused = p1 as Boolean
                val node = receiver as u.d
                val interactions = node.E
                // Gaining focus only calls R0. Losing focus first launches one coroutine per
                // stored interaction when s is non-null, then calls a on the set and then S0.
                if (focused) {
                    node.R0()
                } else {
                    if (node.s != null) {
                        // walk the set's control bytes; every full slot holds an interaction
                        val elements = interactions.c
                        val metadata = interactions.a
                        // The last metadata long is never scanned; lastIndex points at the one
                        // before it, and a set with fewer than two longs skips the scan.
                        val lastIndex = metadata.size - 2
                        if (lastIndex >= 0) {
                            var i = 0
                            while (true) {
                                var slot = metadata[i]
                                // -9187201950435737472L is 0x8080808080808080, the high bit of
                                // every byte. The expression equals it only when every byte in the
                                // group has its high bit set and its lowest bit clear, that is,
                                // when the group holds no full slot, so such groups are skipped
                                // whole.
                                if (((slot.inv() shl 7) and slot and -9187201950435737472L) != -9187201950435737472L) {
                                    // count is 8 for each group before lastIndex and 7 for the
                                    // group at lastIndex. With lastIndex 2, i=0 gives
                                    // (-2).inv()=1, and 1 ushr 31 is 0, so count is 8; i=2 gives
                                    // 0.inv()=-1, and -1 ushr 31 is 1, so count is 7.
                                    val count = 8 - ((i - lastIndex).inv() ushr 31)
                                    for (j in 0 until count) {
                                        // A low byte under 128 has its high bit clear, which marks
                                        // a full slot. The element index is the group number times
                                        // 8 plus j, so i=1, j=3 reads elements[11].
                                        if ((slot and 0xffL) < 128L) {
                                            val interaction = elements[(i shl 3) + j] as x.m_2
                                            node.z0().launch(block = u.b_2(node, interaction, null, 0))
                                        }
                                        // Shifting right by 8 moves the next slot's control byte
                                        // into the low byte.
                                        slot = slot shr 8
                                    }
                                    // Only the group at lastIndex has a count below 8, so the scan
                                    // ends there.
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
                    interactions.a()
                    node.S0()
                }
                Unit
            }
            14 -> { (receiver as FilterViewModel).listType.value = p1 as String; Unit }
            15 -> { (receiver as FilterViewModel).filterState.value = p1 as FilterState; Unit }
            16 -> {
                val tag = p1 as String
                val tags = (receiver as FilterViewModel).selectedTags
                // Toggles membership by assigning a new value: the tag is removed if present and
                // added otherwise, so with tags {a}, tag a gives {} and tag b gives {a, b}.
                tags.value = if (tags.value.contains(tag)) tags.value - tag else tags.value + tag
                Unit
            }
            // Kinds 17 and 20 and the else branch are the same feature check on the given id.
            17 -> (receiver as ChuteLicenseGate).isFeatureAllowed((p1 as Number).toInt())
            // The new action replaces any earlier one; kind 19 clears it after setting new text.
            18 -> { (receiver as ContentEditorViewModel).pendingAction = p1 as () -> Unit; Unit }
            19 -> {
                val editor = receiver as ContentEditorViewModel
                editor.text.value = p1 as String
                editor.pendingAction = null
                Unit
            }
            20 -> (receiver as ChuteLicenseGate).isFeatureAllowed((p1 as Number).toInt())
            else -> (receiver as ChuteLicenseGate).isFeatureAllowed((p1 as Number).toInt())
        }
    }
}
