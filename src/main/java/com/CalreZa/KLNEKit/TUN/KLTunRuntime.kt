/*
 * Gives one TCP connection manager and one UDP connection manager a single front object: TCP open,
 * data and close events and UDP packets are forwarded to the matching manager, and its Boolean
 * result is returned. The constructor picks which manager constructor to call based on whether a
 * tunnel factory or UDP forwarder was supplied. start only starts the UDP manager, while stop
 * closes every TCP connection and then stops UDP. Both are serialized on lock with the started
 * flag. Counts, snapshots, expiry and removal call the managers directly without taking that lock.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.Manager.KLTimerManager

/**
 * TUN 运行时门面。
 *
 * - 负责 TCP / UDP 子管理器的生命周期与协调
 * - 对外提供统一的 TCP / UDP 调度入口
 * - 提供快照与统计接口
 */
class KLTunRuntime constructor(
    tcpBridge: KLTunTcpBridge,
    udpBridge: KLTunUdpBridge,
    tunnelFactory: KLTunTcpTunnelFactory? = null,
    udpForwarder: KLTunUdpForwarder? = null,
    udpFlowTimeoutSeconds: Float = 60f,
    udpCurrentTime: () -> Float = { KLTimerManager.time },
    autoDetectProcessName: Boolean = false,
    connectTimeoutSeconds: Float = 100.0f / 1000f
) {
    // Without a tunnel factory, the constructor that takes none is used. autoDetectProcessName
    // turns on sniffing, and connectTimeoutSeconds (0.1 s by default, from 100 / 1000) becomes the
    // sniffing timeout.
    private val tcpConnectionManager: KLTunTcpConnectionManager = if (tunnelFactory == null) {
        KLTunTcpConnectionManager(
            bridge = tcpBridge,
            sniffingEnabled = autoDetectProcessName,
            sniffingTimeoutSeconds = connectTimeoutSeconds
        )
    } else {
        KLTunTcpConnectionManager(
            bridge = tcpBridge,
            tunnelFactory = tunnelFactory,
            sniffingEnabled = autoDetectProcessName,
            sniffingTimeoutSeconds = connectTimeoutSeconds
        )
    }

    // This makes the same choice for UDP depending on udpForwarder. The timeout (60 by default)
    // and the clock (KLTimerManager.time by default) are passed through unchanged.
    private val udpConnectionManager: KLTunUdpConnectionManager = if (udpForwarder == null) {
        KLTunUdpConnectionManager(
            bridge = udpBridge,
            flowTimeoutSeconds = udpFlowTimeoutSeconds,
            timeProvider = udpCurrentTime
        )
    } else {
        KLTunUdpConnectionManager(
            bridge = udpBridge,
            forwarder = udpForwarder,
            flowTimeoutSeconds = udpFlowTimeoutSeconds,
            timeProvider = udpCurrentTime
        )
    }

    // Only start and stop synchronize on this, and only started is read or written under it.
    private val lock = Any()

    private var started: Boolean = false

    fun activeTcpCount(): Int {
        return tcpConnectionManager.activeCount
    }

    fun activeUdpCount(): Int {
        return udpConnectionManager.activeCount
    }

    // TCP & UDP 生命周期的协调与路由驱动
    fun expireUdpFlows(now: Float? = null): Int {
        // A null now uses the manager's no-argument overload. Any given value is passed straight
        // to it, and the manager's returned count comes back unchanged.
        return if (now == null)
            udpConnectionManager.expireFlows()
        else udpConnectionManager.expireFlows(now)
    }

    fun removeUdpFlow(flowKey: Long): Boolean {
        return udpConnectionManager.removeFlow(flowKey)
    }

    /**
     * 主动关闭一个 TCP 连接（通过应用层 API）。
     */
    fun closeTcpConnection(connectionId: Long): Boolean {
        return tcpConnectionManager.closeConnection(connectionId)
    }

    fun hasTcpConnection(connectionId: Long, generation: Long): Boolean {
        return tcpConnectionManager.hasConnection(connectionId, generation)
    }

    fun onTcpClose(connectionId: Long, generation: Long, error: Exception? = null): Boolean {
        return tcpConnectionManager.onTcpClose(connectionId, generation, error)
    }

    fun onTcpData(connectionId: Long, generation: Long, data: ByteArray): Boolean {
        return tcpConnectionManager.onTcpData(connectionId, generation, data)
    }

    fun onTcpOpen(metadata: KLTunTcpMetadata): Boolean {
        return tcpConnectionManager.onTcpOpen(metadata)
    }

    fun onUdpPacket(metadata: KLTunUdpMetadata, data: ByteArray): Boolean {
        return udpConnectionManager.onUdpPacket(metadata, data)
    }

    /**
     * 启动 UDP 管理器。
     */
    fun start() = synchronized(lock) {
        // A repeated start returns here, so udpConnectionManager.start runs once per start/stop
        // cycle.
        if (started) return@synchronized
        udpConnectionManager.start()
        started = true
    }

    // The TCP and UDP lists come from two separate calls made without the lock, so they need not
    // describe the same instant.
    fun snapshot(): KLTunRuntimeSnapshot {
        return KLTunRuntimeSnapshot(
            tcpConnections = tcpConnectionManager.activeConnections(),
            udpFlows = udpConnectionManager.activeFlows()
        )
    }

    /**
     * 中止 TCP / UDP 管理器。
     */
    fun stop() = synchronized(lock) {
        // stop does not check started. Calling it before start still closes all TCP connections
        // and calls the UDP stop. TCP is always closed before UDP.
        tcpConnectionManager.closeAll()
        udpConnectionManager.stop()
        // Clearing the flag lets a later start call udpConnectionManager.start again.
        started = false
    }
}
