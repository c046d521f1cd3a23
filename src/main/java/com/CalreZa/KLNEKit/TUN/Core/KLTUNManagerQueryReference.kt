/*
 * Wraps a KLDNSManager as a four-argument function value, so the manager can be passed wherever a
 * DNS query function is expected.
 */
package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.DNS.KLDNSManager

// Bound reference to KLDNSManager.query.
internal class KLTUNManagerQueryReference(
    private val receiver: KLDNSManager
) : (ByteArray, String, Int, (Any?) -> Unit) -> Unit {

    override fun invoke(data: ByteArray, host: String, port: Int, callback: (Any?) -> Unit) {
        receiver.query(data, host, port, callback)
    }
}
