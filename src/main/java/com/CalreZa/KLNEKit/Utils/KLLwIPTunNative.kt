/*
 * Defines calls for a TCP/IP stack fed by a TUN interface: packets go in through inputPacket and
 * leave through the output callback, and TCP connections are reported through open, data and close
 * callbacks. Members with bodies have defaults, so an implementation only has to supply the
 * abstract calls.
 */
package com.CalreZa.KLNEKit.Utils

interface KLLwIPTunNative {

    val isAvailable: Boolean

    val lastError: String?

    val lastInputError: String?
        get() = null

    fun setOutputCallback(callback: LwipOutputCallback?)

    fun setTCPCallbacks(
        openCallback: LwipTCPOpenCallback?,
        dataCallback: LwipTCPDataCallback?,
        closeCallback: LwipTCPCloseCallback?,
    )

    fun setTCPWriteCallback(callback: LwipTCPWriteCompleteCallback?) {
    }

    /**
     * The default returns 0 and does not store the descriptor.
     */
    fun setTunFileDescriptor(fileDescriptor: Int?): Int {
        return 0
    }

    fun startTUN(
        ipv4Addr: String,
        ipv4Netmask: String,
        ipv6Enabled: Boolean,
        ipv6Address: String? = null,
    ): Int

    fun stopTUN()

    fun diagnostics(): KLLwIPDiagnostics {
        return KLLwIPDiagnostics()
    }

    fun tcpProfile(): KLLwIPTunTcpProfile {
        return KLLwIPTunTcpProfile()
    }

    fun inputPacket(data: ByteArray, length: Int): Int

    fun tcpWrite(connectionID: Int, expectedGeneration: Int, data: ByteArray, length: Int): Int

    fun tcpReadAck(connectionID: Int, expectedGeneration: Int, acknowledgedBytes: Int): Int

    fun tcpClose(connectionID: Int, expectedGeneration: Int): Int

    /**
     * By default aborting is the same as closing, and coordinatedTimerTick likewise just calls
     * timerTick.
     */
    fun tcpAbort(connectionID: Int, expectedGeneration: Int): Int {
        return tcpClose(connectionID, expectedGeneration)
    }

    fun timerTick()

    fun coordinatedTimerTick() {
        timerTick()
    }

    fun init(): Int

    fun deinit()
}
