package com.CalreZa.KLNEKit.Utils

/**
 * Thin bridge to KLLwIPNative. Status codes pass through unchanged.
 */
internal object ProductionKLLwIPContextNative : KLLwIPContextNative {
    override fun createContext(config: KLLwIPContextConfig): Int {
        // IPv6 is enabled exactly when an address is configured.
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

    override fun inputPacket(ctx: Int, data: ByteArray): Int {
        // The whole array is passed, with its length given explicitly.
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

    override fun tcpWrite(ctx: Int, pcb: Int, data: ByteArray): Int {
        return KLLwIPNative.tcpWrite(ctx, pcb, data, data.size)
    }


    override fun tcpReadAck(ctx: Int, pcb: Int, len: Int): Int {
        return KLLwIPNative.tcpReadAck(ctx, pcb, len)
    }

    override fun tcpClose(ctx: Int, pcb: Int?): Int {
        // A null pcb calls the context-wide overload rather than targeting one connection.
        return if (pcb != null) KLLwIPNative.tcpClose(ctx, pcb)
        else KLLwIPNative.tcpClose(ctx)
    }

    override fun tcpAbort(ctx: Int, pcb: Int?): Int {
        return if (pcb != null) KLLwIPNative.tcpAbort(ctx, pcb)
        else KLLwIPNative.tcpAbort(ctx)
    }

    override fun tcpOutput(ctx: Int, pcb: Int): Int {
        return KLLwIPNative.tcpOutput(ctx, pcb)
    }

    override fun init(): Int {
        return KLLwIPNative.init()
    }

    override fun deinit() {
        KLLwIPNative.deinit()
    }

    override fun isAvailable(): Boolean {
        return KLLwIPNative.isAvailable
    }
}
