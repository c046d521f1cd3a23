/*
 * Defines the contract for a TCP backend. Only stop, inputPacket and timerTick must be
 * implemented, and configuration and start do nothing by default. The default inputPacketAsync
 * runs inputPacket synchronously and discards its result, and both stats methods return all-zero
 * values.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadataResolver
import java.net.UnknownHostException

interface KLTUNTCPBackend {
    fun configureNativeTunFileDescriptor(fileDescriptor: Int?) {
    }

    fun configureConnectionMetadataResolver(
        resolver: KLTUNConnectionMetadataResolver?,
    ) {
    }

    fun start() {
    }

    fun stop()

    @Throws(UnknownHostException::class)
    fun inputPacket(packet: ByteArray, family: Int): Boolean
    @Throws(UnknownHostException::class)
    fun inputPacketAsync(packet: ByteArray, family: Int) {
        inputPacket(packet, family)
    }

    fun outputStats(): KLTUNPacketOutputStats = KLTUNPacketOutputStats()

    fun resourceStats(): KLTUNTCPBackendResourceStats = KLTUNTCPBackendResourceStats()

    fun timerTick()
}
