/*
 * Same unsigned 16-bit range check as requireUInt16Length, worded for ports.
 */
package com.CalreZa.KLNEKit.TUN.Packet

fun requireUInt16Port(name: String, port: Int) {
    require(port in 0..KL_UINT16_MAX) { "$name must be in 0..$KL_UINT16_MAX" }
}
