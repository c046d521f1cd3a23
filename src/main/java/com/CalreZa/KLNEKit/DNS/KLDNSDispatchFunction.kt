/*
 * Binds one Long argument and a kind selector into a single-argument function, so the pair can be
 * passed where an (Any?) -> Any? lambda is expected. invoke casts the incoming value to the type
 * its kind requires and forwards it together with the argument.
 */
package com.CalreZa.KLNEKit.DNS

import app.chute.core.ChutePolicyTrafficState
import app.chute.core.TrafficBreakdownRow
import com.CalreZa.KLNEKit.Manager.KLDBObject
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import widget.g_2

internal class KLDNSDispatchFunction (
    private val argument: Long,
    private val kind: Int
) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        // kind is fixed at construction, and any value outside 0 to 3 falls to the last branch. A
        // value of the wrong type throws ClassCastException.
        when (kind) {
            0 -> {
                val entry = value as Map.Entry<*, *>
                return KLDNSManager.checkEntry(argument, entry)
            }
            1 -> {
                val entry = value as Map.Entry<*, *>
                return KLDNSManager.checkEntryAgainst(argument, entry)
            }
            2 -> {
                val dbObject = value as KLDBObject
                return KLRecordManager.handleRecordObject(argument, dbObject)
            }
            3 -> {
                val state = value as ChutePolicyTrafficState
                // Negative totals count as zero, so they cannot pull the sum down.
                val tx = if (state.txTotal < 0L) 0L else state.txTotal
                val rx = if (state.rxTotal < 0L) 0L else state.rxTotal
                val policyName = state.policyName
                val totalBytes = argument
                // This is the share of argument covered by tx plus rx, clamped to 1. For tx 300
                // and rx 200, an argument of 1000 gives 0.5, an argument of 400 gives 1.25 clamped
                // to 1.0, and an argument of zero or less gives 0.0.
                val ratio = if (totalBytes <= 0L) {
                    0.0
                } else {
                    val total = (tx + rx).toDouble() / totalBytes.toDouble()
                    if (total > 1.0) 1.0 else total
                }
                return TrafficBreakdownRow(policyName, tx, rx, ratio)
            }
            else -> {
                val listener = value as r4.b_2
                listener.d(g_2.b, argument)
                return null
            }
        }
    }
}
