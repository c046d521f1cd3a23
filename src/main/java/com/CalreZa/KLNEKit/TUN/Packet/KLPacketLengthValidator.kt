/*
 * Rejects values outside 0..65535 with IllegalArgumentException, naming the value.
 */
package com.CalreZa.KLNEKit.TUN.Packet

const val KL_UINT16_MAX = 0xffff

fun requireUInt16Length(name: String, value: Int) {
    require(value in 0..KL_UINT16_MAX) { "$name must be in 0..$KL_UINT16_MAX" }
}
