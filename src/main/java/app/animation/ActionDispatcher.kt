/*
 * Turns one two-argument function type into many unrelated operations. The index fixed at
 * construction picks a branch in invoke. That branch casts its untyped arguments to the types it
 * needs, then either delegates to a networking, tunnel, UI or editor helper or computes a small
 * result itself. No state is kept between calls, so an instance acts purely as a dispatcher for
 * its one index. The inline branches merge a slot-array map into a collection, step a count of
 * filters, pack an Int and a Long into a pair, and move a text position up by a screen's worth of
 * rows.
 */
package app.animation

import android.os.ParcelFileDescriptor
import app.callbacks2.AndroidTunPacketIO
import app.events.EventLogger
import app.model.IntLongPair
import app.tunnel.TimingBounds
import app.util2.ScreenComponents
import app.util2.UiComponents
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSProtocol
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactoryPingScheduler
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUDPRelayBackoff
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.RateLimiter
import com.CalreZa.KLNEKit.JavaScript.KLSJSCronScheduler
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.Network.KLXHTTPUploader
import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import state.e_2
import state.g_2
import editor.RenderContext
import editor.text.TextPosition
import app.ui4.w_2
import app.ui4.x_2
import mi.q1_2
import rg.i
import ri.u_2
import sh.f_2
import sh.h_2
import u0.b_2
import u0.d1_2
import u0.p_2
import javax.net.ssl.SSLEngine
import kotlin.math.ceil

/**
 * The index never changes after construction, so an instance always runs the same branch. Any
 * index outside 0 to 28 runs the final else branch.
 */
internal class ActionDispatcher(private val index: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The first argument is dropped; only the second becomes the branch index.
     */
    constructor(ignored: Int, index: Int) : this(index)

    /**
     * Each branch casts p1 and p2 with as, so a null or wrongly typed argument throws instead of
     * being skipped. Branches that only have effects return Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (index) {
            0 -> {
                UiComponents.Section(
                    b_2.C(1),
                    p1 as p_2
                )

                return Unit
            }

            1 -> {
                return KLAnyTLSProtocol.PaddingInfo.randomInRange(p1 as Int, p2 as Int)
            }

            2 -> {
                return KLAdapterFactory.dnsQueryPolicyServer(p1 as String, p2 as ci.g_2)
            }

            3 -> {
                return KLAdapterFactory.queryPolicyServerDNS(p1 as String, p2 as ci.g_2)
            }

            4 -> {
                return KLAdapterFactoryPingScheduler.pingServiceThen(p1 as KLAdapterFactory, p2 as ci.a_2)
            }

            5 -> {
                return KLUDPRelayBackoff.scheduleDelayed(p1 as Long, p2 as ci.a_2)
            }

            6 -> {
                return KLBaseUDPAdapter.concatLists(p1 as MutableList<*>, p2 as MutableList<*>)
            }

            7 -> {
                return RateLimiter.addCounts(p1 as Int, p2 as Int)
            }

            8 -> {
                return KLSJSCronScheduler.ignoreDoneAction(p1 as KLSJSDoneAction, p2 as MutableMap<*, *>)
            }

            9 -> {
                return KLXHTTPUploader.scheduleDefaultFlush(p1 as Long, p2 as ci.a_2)
            }

            10 -> {
                return KLHTTPProxySocket.createTlsSocket(p1 as KLTCPBaseSocket, p2 as SSLEngine)
            }

            11 -> {
                return KLPolicyUDPSocket.resolveDestination(p1 as String, p2 as ci.c_2)
            }

            12 -> {
                // The helper receives the arguments in reverse order: the String from p2 first,
                // then the bytes from p1.
                val bytes = p1 as ByteArray
                return KLTUNManager.handleIPv6ReassemblyTimeout(p2 as String, bytes)
            }

            13 -> {
                val builder = p2 as e_2
                val collection = builder.a
                val map = builder.b
                val keys = map.b
                val values = map.c
                val metadata = map.a
                // Groups 0 through metadata.lastIndex - 1 are visited. For a metadata array of
                // three words that is groups 0 and 1. With fewer than two words, lastGroup is
                // negative and nothing is walked.
                val lastGroup = metadata.lastIndex - 1
                // Walk the occupied slots of each metadata group, eight slots per group
                if (lastGroup >= 0) {
                    var groupIndex = 0
                    while (true) {
                        var groupBits = metadata[groupIndex]
                        // Skips a group when none of its eight bytes can hold an entry. The test
                        // compares against the mask that has the top bit of each byte set.
                        if ((groupBits.inv() shl 7) and groupBits and -9187201950435737472L != -9187201950435737472L) {
                            // Gives 8 for every group before the last and 7 for the last. With
                            // groupIndex 0 and lastGroup 1, the difference -1 inverts to 0 and
                            // shifts to 0, giving 8. At groupIndex 1 the difference 0 inverts to
                            // -1, whose unsigned shift by 31 is 1, giving 7.
                            val groupSize = 8 - ((groupIndex - lastGroup).inv() ushr 31)
                            for (slot in 0 until groupSize) {
                                // A low byte under 128 has its top bit clear, which marks an
                                // occupied slot; other bytes are passed over.
                                if ((groupBits and 255L) < 128L) {
                                    // Each group covers eight consecutive entries, so group 2,
                                    // slot 3 reads entry 19.
                                    val entryIndex = (groupIndex shl 3) + slot
                                    val key = keys[entryIndex]
                                    val value = (values[entryIndex] as g_2).c()

                                    // An empty value deletes the key instead of storing it, so the
                                    // collection only gains non-empty values.
                                    if (value.isEmpty()) {
                                        collection.remove(key)
                                    } else {
                                        collection.put(key, value)
                                    }
                                }

                                // Shifting right by one byte brings the next slot's metadata into
                                // the low byte.
                                groupBits = groupBits shr 8
                            }

                            // Only the last group has fewer than eight slots, so a short group
                            // ends the walk.
                            if (groupSize != 8) {
                                break
                            }
                        }

                        if (groupIndex == lastGroup) {
                            break
                        }

                        groupIndex++
                    }
                }

                // An empty result is reported as null rather than as an empty collection.
                return if (collection.isEmpty())
                    null
                else
                    collection
            }

            14 -> {
                // Ignores p1 and passes the second argument through unchanged.
                return p2
            }

            15 -> {
                ScreenComponents.Screen(
                    b_2.C(1),
                    p1 as p_2
                )

                return Unit
            }

            16 -> {
                return AndroidTunPacketIO(p1 as ParcelFileDescriptor, p2 as Int)
            }

            17 -> {
                return ((p2 as w_2).a.e as d1_2<*>).value as x_2
            }

            18 -> {
                return (p2 as TimingBounds).getEnd()
            }

            19 -> {
                // Throws when p1 is not a Boolean.
                return p1 as Boolean
            }

            20 -> {
                return (p1 as h_2).j(p2 as f_2)
            }

            21 -> {
                // Does exactly what branch 20 does.
                return (p1 as h_2).j(p2 as f_2)
            }

            22 -> {
                val pair = IntLongPair()
                pair.first = p1 as Int
                pair.second = p2 as Long
                return pair
            }

            23 -> {
                EventLogger.log(p1 as String, p2 as MutableMap<String?, out Any?>)
                return Unit
            }

            24 -> {
                // Returns p1 plus one, so 4 becomes 5.
                return (p1 as Int) + 1
            }

            25 -> {
                val filter = p2 as f_2
                var result = p1
                // Filters that are not q1_2 leave p1 unchanged. For a q1_2 filter: p1 of 3 gives
                // 4; a p1 that is not an Int counts as 1 and gives 2; a p1 of 0 returns the filter
                // itself.
                if (filter is q1_2) {
                    val count = p1 as? Int
                    val inCount = if (count != null) count else 1
                    result = if (inCount == 0) filter else inCount + 1
                }

                return result
            }

            26 -> {
                // Returns p1 when it is non-null. Otherwise it returns p2 only when p2 is a q1_2,
                // and null if not.
                var filter = p1 as q1_2?

                if (filter == null) {
                    filter = p2 as? q1_2
                }

                return filter
            }

            27 -> {
                return p1 as u_2
            }

            28 -> {
                val span = (p1 as RenderContext).layout.resolvePosition(
                    (p2 as TextPosition).line,
                    p2.column
                )
                // The span packs two ints into one Long: the high 32 bits become the first
                // argument and the low 32 bits the second.
                return p1.getText().indexer().positionAt((span shr 32).toInt(), (span and 4294967295L).toInt())
            }

            else -> {
                p1 as RenderContext
                val event = p2 as TextPosition
                val layout = p1.layout
                // The number of rows that fit in the view, rounded up. A height of 100 with a row
                // height of 30 gives 4.
                val rows = ceil(
                    p1.getHeight().toFloat() / p1.getRowHeight()
                ).toInt()

                val row = layout.rowIndexOf(event.index)
                // Aims at the row that many rows above the current one, and never goes below row
                // 0.
                val targetRow = i.b(row - rows, layout.rowCount() - 1).coerceAtLeast(0)
                // Keeps the column offset within the current row, so the target position lines up
                // horizontally with the original one.
                val offset = event.column - layout.getRow(row).startColumn
                val line = layout.getRow(targetRow)
                val startColumn = line.startColumn
                // Combines the offset with the target row's width, then adds back that row's start
                // column to get a column within the whole line.
                val column = i.b(offset, line.endColumn - startColumn) + startColumn
                return p1.getText().indexer().positionAt(line.lineIndex, column)
            }
        }

    }
}
