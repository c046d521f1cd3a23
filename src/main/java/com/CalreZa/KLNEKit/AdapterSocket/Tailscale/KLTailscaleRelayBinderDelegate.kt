/*
 * Callbacks a relay binder relies on: sendDatagram reports whether the datagram was handed off,
 * and both notifications do nothing by default.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

interface KLTailscaleRelayBinderDelegate {
    fun sendDatagram(binder: KLTailscaleRelayBinder, datagram: ByteArray, host: String, port: Int): Boolean

    fun didCompleteHandshake(binder: KLTailscaleRelayBinder, host: String, port: Int) {}

    fun didFail(binder: KLTailscaleRelayBinder, reason: String) {}
}
