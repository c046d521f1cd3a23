/*
 * Pairs a float threshold with a kind. Kinds 0–2 pass it with a map entry to expiry checks, and
 * any other kind subtracts the rounded threshold from a value taken from the argument.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import c2.w0_2
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import kotlin.math.roundToInt

class FloatDispatchFunction(
    val factor: Float,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> KLRejectFamilyAdapterFactory.isEscalationExpired(factor, arg as Map.Entry<*, *>)
        1 -> KLDNSManager.isEntryExpired(factor, arg as Map.Entry<*, *>)
        2 -> KLDNSManager.isEntryNearExpiry(factor, arg as Map.Entry<*, *>)
        else -> (arg as w0_2).c0(c2.c_2.a) - factor.roundToInt()
    }
}
