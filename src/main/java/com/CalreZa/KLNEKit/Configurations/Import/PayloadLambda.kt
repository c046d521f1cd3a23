/*
 * Wraps a list as a single-argument function: kind 0 and 1 hand each argument to a collector
 * method, and any other kind appends the string argument directly.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import entries.ConfigEntry

class PayloadLambda(
    @JvmField val kind: Int,
    @JvmField val list: ArrayList<String>,
) : ci.c_2<Any?, Any?> {

    /**
     * p1 is cast without a check, so passing an argument of the wrong type for the chosen kind
     * throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> KLProviderPayloadConverter.collectEntry(list, p1 as String)
            1 -> KLConfiguration.collectConfigEntry(list, p1 as ConfigEntry)
            else -> {
                list.add(p1 as String)
                nh.x_2.a
            }
        }
    }
}
