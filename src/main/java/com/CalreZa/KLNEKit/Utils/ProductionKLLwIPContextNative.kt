/*
 * Forwards the KLLwIPContextNative interface to KLLwIPNative as a stateless singleton. Its only
 * adaptations are deriving the IPv6 flag from whether an address is configured, passing each byte
 * array's length alongside it, and using a nullable generation to choose between two native
 * overloads. Native return codes go back to callers unchanged.
 */
package com.CalreZa.KLNEKit.Utils

internal object ProductionKLLwIPContextNative : KLLwIPContextNative {
    /**
     * IPv6 is enabled exactly when ipv6Address is non-null, and that address is passed as well.
     */
    override fun createContext(config: KLLwIPContextConfig): Int {
        return KLLwIPNative.createContext(
            config.ipv4Address,
            config.ipv4Netmask,
            config.ipv6Address != null,
            config.ipv6Address,
        )
    }

    override fun destroyContext(ctx: Int): Int {
        return KLLwIPNative.destroyContext(ctx)
    }

    override fun setContextCallbacks(
        output: LwipContextOutputCallback?,
        open: LwipContextTCPOpenCallback?,
        data: LwipContextTCPDataCallback?,
        close: LwipContextTCPCloseCallback?,
    ) {
        KLLwIPNative.setContextCallbacks(output, open, data, close)
    }

    override fun setContextTCPWriteCallback(callback: LwipContextTCPWriteCompleteCallback?) {
        KLLwIPNative.setContextTCPWriteCallback(callback)
    }

    /**
     * The whole array length is always passed; sending a slice needs a copied array.
     */
    override fun inputPacket(ctx: Int, data: ByteArray): Int {
        return KLLwIPNative.contextInputPacket(ctx, data, data.size)
    }

    override fun timerTick() {
        KLLwIPNative.coordinatedTimerTick()
    }

    override fun tcpConnect(
        ctx: Int,
        srcAddr: String,
        localPort: Int,
        dstAddr: String,
        remotePort: Int,
        token: Int
    ): Int {
        return KLLwIPNative.contextTCPConnect(ctx, srcAddr, localPort, dstAddr, remotePort, token)
    }

    /**
     * The generation is handed to native code together with the connection id.
     */
    override fun tcpWrite(connectionId: Int, generation: Int, data: ByteArray): Int {
        return KLLwIPNative.tcpWrite(connectionId, generation, data, data.size)
    }


    override fun tcpReadAck(connectionId: Int, generation: Int, length: Int): Int {
        return KLLwIPNative.tcpReadAck(connectionId, generation, length)
    }

    override fun tcpClose(connectionId: Int, generation: Int?): Int {
        // A null generation calls the plain overload, which checks no generation.
        return if (generation != null) KLLwIPNative.tcpClose(connectionId, generation)
        else KLLwIPNative.tcpClose(connectionId)
    }

    /**
     * Same overload choice as tcpClose(): null calls the form without a generation.
     */
    override fun tcpAbort(connectionId: Int, generation: Int?): Int {
        return if (generation != null) KLLwIPNative.tcpAbort(connectionId, generation)
        else KLLwIPNative.tcpAbort(connectionId)
    }

    override fun tcpOutput(connectionId: Int, generation: Int): Int {
        return KLLwIPNative.tcpOutput(connectionId, generation)
    }

    override fun init(): Int {
        return KLLwIPNative.init()
    }

    override fun deinit() {
        KLLwIPNative.deinit()
    }

    override fun isAvailable(): Boolean {
        // Read on every call rather than cached here.
        return KLLwIPNative.isAvailable
    }
}
