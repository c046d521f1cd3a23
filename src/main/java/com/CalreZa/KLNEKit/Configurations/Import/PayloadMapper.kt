/*
 * Adapts a list and target into a single-argument function that sends each string to
 * addPayloadEntry when kind is 0 and to appendPayloadEntry for every other kind.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import kotlin.jvm.internal.x_2

class PayloadMapper(
    @JvmField val list: ArrayList<String>,
    @JvmField val target: x_2,
    @JvmField val kind: Int,
) : ci.c_2<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> KLProviderPayloadConverter.addPayloadEntry(list, target, p1 as String)
            else -> KLProviderPayloadConverter.appendPayloadEntry(list, target, p1 as String)
        }
    }
}
