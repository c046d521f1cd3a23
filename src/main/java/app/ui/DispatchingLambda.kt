/*
 * Implements many unrelated two-argument callbacks in one class, with invoke picking the body by
 * kind. Some kinds draw a screen with p1 and return Unit. Others forward both arguments to a
 * static helper, and a few are small folds, counters or constructors. Kind 14 writes each
 * registry's saved state into a map, and kinds 28 and above move a text position. Arguments are
 * cast to the types each kind needs, so a mismatch throws ClassCastException.
 */
package app.ui

import android.os.ParcelFileDescriptor
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSProtocol
import com.CalreZa.KLNEKit.AdapterSocket.Factory.AdapterNames
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.RateLimiter
import com.CalreZa.KLNEKit.JavaScript.KLSJSCronScheduler
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.Network.KLXHTTPUploader
import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import javax.net.ssl.SSLEngine
import app.dashboard.Metrics
import app.chute.core.PolicyOption
import app.ui3.AppListScreen
import shared.ConfigItemActions
import shared.Separator
import shared.showErrorSummary
import stats.Sample
import app.vpn2.AndroidTunPacketIO

// Two-argument function whose body is chosen by kind.
class DispatchingLambda(val kind: Int) : (Any?, Any?) -> Any? {

    /**
     * The tag is ignored; only kind selects the body.
     */
    constructor(tag: Int, kind: Int) : this(kind)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (this.kind) {
            // The screen kinds pass p1 along with u0.b_2.A(1), ignore p2 and return Unit.
            0 -> {
                acknowledgementsScreen(u0.b_2.A(1), p1 as u0.p_2)
                Unit
            }
            1 -> {
                AppListScreen(u0.b_2.A(1), p1 as u0.p_2)
                Unit
            }
            2 -> {
                ConfigItemActions(u0.b_2.A(1), p1 as u0.p_2)
                Unit
            }
            // Formats the option's name with the index p1 and the "#" argument.
            3 -> AdapterNames.format(p1 as Int, (p2 as PolicyOption).name, "#")
            4 -> {
                ScreenContent(u0.b_2.A(1), p1 as u0.p_2)
                Unit
            }
            5 -> {
                Separator(u0.b_2.A(1), p1 as u0.p_2)
                Unit
            }
            6 -> KLAnyTLSProtocol.PaddingInfo.of(p1 as Int, p2 as Int)
            7 -> KLBaseUDPAdapter.Companion.merge(p1 as List<*>, p2 as List<*>)
            8 -> RateLimiter.create(p1 as Int, p2 as Int)
            9 -> KLSJSCronScheduler.ignoreDoneAction(p1 as KLSJSDoneAction, p2 as Map<*, *>)
            10 -> KLXHTTPUploader.schedule(p1 as Long, p2 as () -> Unit)
            11 -> KLHTTPProxySocket.createServerTlsSocket(p1 as KLTCPBaseSocket, p2 as SSLEngine)
            12 -> KLPolicyUDPSocket.resolve(p1 as String, p2 as (Any?) -> Unit)
            // The arguments are passed in reverse order: the string p2 first, then the bytes p1.
            13 -> KLTUNManager.dispatchPacket(p2 as String, p1 as ByteArray)
            14 -> {
                // Saves every registry's state, dropping the ones that came back empty.
                val holder = p2 as d1.d
                // holder.a must be mutable, because entries are changed in place and this same map
                // is returned.
                val savedStates = holder.a as MutableMap<Any?, Any?>
                val registries = holder.b
                val keys = registries.b
                val values = registries.c
                val metadata = registries.a
                // metadata holds one long per group of 8 slots, one byte per slot. Its last
                // element is never scanned as a group, so an array of fewer than 2 longs scans
                // nothing.
                val lastGroup = metadata.size - 2
                if (lastGroup >= 0) {
                    var group = 0
                    while (true) {
                        var slot = metadata[group]
                        // A group the mask test rejects is skipped whole.
                        if ((slot.inv() shl 7 and slot and -9187201950435737472L) != -9187201950435737472L) {
                            // Every group before the last scans 8 slots and the last scans 7. For
                            // lastGroup 2, group 0 gives 8 - (1 ushr 31) = 8, and group 2 gives 8
                            // - (-1 ushr 31) = 7.
                            val count = 8 - ((group - lastGroup).inv() ushr 31)
                            for (slotIndex in 0 until count) {
                                // A low byte under 128 marks a filled slot at index group * 8 +
                                // slotIndex; for example, group 1 slot 3 is index 11.
                                if ((slot and 255L) < 128L) {
                                    val index = (group shl 3) + slotIndex
                                    val key = keys[index]
                                    val f = values[index] as d1.f_2
                                    val d = f.c()
                                    // An empty state removes the key instead of storing an empty
                                    // entry.
                                    if (d.isEmpty()) {
                                        savedStates.remove(key)
                                    } else {
                                        savedStates.put(key, d)
                                    }
                                }
                                slot = slot shr 8
                            }
                            // Only the last group has a count of 7, so the scan ends after it.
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
                // An empty result map is returned as null.
                if (savedStates.isEmpty()) null else savedStates
            }
            15 -> p2
            16 -> AndroidTunPacketIO(p1 as ParcelFileDescriptor, p2 as Int)
            17 -> {
                showErrorSummary(u0.b_2.A(1), p1 as u0.p_2)
                Unit
            }
            18 -> ((p2 as l0.v_2).a.e as u0.d1_2).value as l0.w_2
            // Throws if p1 is not a Boolean.
            19 -> p1 as Boolean
            20 -> (p1 as th.h_2).g(p2 as th.f_2)
            21 -> (p1 as th.h_2).g(p2 as th.f_2)
            22 -> (p2 as Metrics).rangeEnd
            23 -> {
                val sample = Sample()
                sample.index = p1 as Int
                sample.value = p2 as Long
                sample
            }
            24 -> (p1 as Int) + 1
            25 -> {
                val element = p2 as th.f_2
                if (element is ni.p1_2) {
                    // A missing count starts at 1, so null becomes 2 and 3 becomes 4, while a
                    // count of 0 returns the element itself. Elements that are not ni.p1_2 pass p1
                    // through unchanged.
                    val count = p1 as? Int ?: 1
                    if (count == 0) element else count + 1
                } else {
                    p1
                }
            }
            26 -> {
                val found = p1 as ni.p1_2?
                val element = p2 as th.f_2
                // A non-null p1 is kept; otherwise the element is taken when it is an ni.p1_2,
                // else null.
                found ?: (element as? ni.p1_2)
            }
            27 -> p1 as si.u_2
            28 -> {
                val rawToDisplayPosition = p1 as tg.c_2
                val pos = p2 as pg.b_2
                // The long packs two ints in its high and low 32 bits; for example, (5 shl 32) or
                // 12 calls A(5, 12).
                val packed = rawToDisplayPosition.j_2.m(pos.b, pos.c)
                rawToDisplayPosition.text.n().A((packed shr 32).toInt(), (packed and 4294967295L).toInt())
            }
            else -> {
                val undoWithLineWrap = p1 as tg.c_2
                val pos1 = p2 as pg.b_2
                val h = undoWithLineWrap.j_2
                // Visible rows are rounded up, so a height of 100 and a rowHeight of 30 give 4.
                val visibleRows = Math.ceil((undoWithLineWrap.height.toFloat() / undoWithLineWrap.rowHeight).toDouble()).toFloat().toInt()
                val j2 = h.j(pos1.a)
                // The target is visibleRows lines before j2, combined through sg.i.b with the last
                // index h.a() - 1 and then floored at 0.
                val targetLine = maxOf(0, sg.i.b(j2 - visibleRows, h.a() - 1))
                // The column is pos1.c measured from the start c of the row that holds j2, and it
                // is carried over to the target row.
                val column = pos1.c - h.o(j2).c
                val row: wg.i = h.o(targetLine)
                // The column goes through sg.i.b with the target row's span row.d - row.c and is
                // then offset by row.c.
                undoWithLineWrap.text.n().A(row.a, sg.i.b(column, row.d - row.c) + row.c)
            }
        }
    }
}
