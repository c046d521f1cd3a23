/*
 * Hands out SSH channel sockets that share one session per upstream route, and offers no UDP.
 * getAdapterSocket picks or replaces the session through sessionLocked, then registers the new
 * channel in the same locked step. Each channel reports back through
 * sshAdapterSocketDidDisconnect, which unregisters it and closes retired sessions that no channel
 * uses any more. All session and channel state is guarded by the instance lock, and sessions are
 * always disconnected after the lock is released.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLFailAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSHAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSHAdapterSocketDelegate
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSession
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSessionOptions
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSessionProvider

import java.lang.ref.WeakReference

// One SSH session is shared by all channels of this factory. It is replaced when the
// upstream route changes; a replaced session that still carries channels is retired
// and disconnected once its last channel is gone.
class KLSSHAdapterFactory(
    serverHost: String?,
    override var serverPort: Int?,
    private val username: String,
    private val password: String,
    private val tranOptions: KLPolicyTransferOptions?
) : KLAdapterFactory(serverHost), KLSSHAdapterSocketDelegate {
    private var sshSession: KLSSHSession? = null
    /**
     * This is the route signature the current session was created for, and it starts as "".
     */
    private var sshSessionRoute = ""
    private val retiredSessions = ArrayList<KLSSHSession>()
    /**
     * Live channels are kept in insertion order and are what decide whether a replaced session may
     * be closed.
     */
    private val channels = LinkedHashSet<KLSSHAdapterSocket>()
    override val chainsOwnTransport = true
    override val supportsRawGenericMux = false
    override val rawGenericMuxOptOutReason: String = "SSH is not multiplexed, as on Apple"
    /**
     * A test hook, run inside the lock just after a session is chosen.
     */
    @Volatile
    internal var sessionSelectedForTesting: (() -> Unit)? = null

    init {
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux ?: false)
    }

    override val protocolUDPAvailable: Boolean = false
    override fun getUDPAdapter(): KLBaseUDPAdapter {
        // Each call returns a new failing adapter named after this factory.
        val udp: KLBaseUDPAdapter = KLFailUDPAdapter("SSH")
        udp.name = name
        return udp
    }

    private fun sessionOptions(): KLSSHSessionOptions =
        KLSSHSessionOptions(
            tranOptions?.serverFingerprintConfigured ?: false,
            tranOptions?.idleTimeout?.takeIf { it > 0 } ?: 180,
            tranOptions?.keepalive ?: 0,
            tranOptions?.keepaliveCount ?: 0,
            tranOptions?.sshCiphers ?: emptyList(),
            tranOptions?.sshMACs ?: emptyList(),
            tranOptions?.sshKexAlgorithms ?: emptyList(),
            tranOptions?.sshCompression ?: false,
            tranOptions?.sshKeyboardInteractive ?: false,
            tranOptions?.sshBlocking ?: false
        )

    // Returns the session to use and, if any, a replaced session the caller must disconnect.
    private fun sessionLocked(sshSessionRoute: String): Pair<KLSSHSession, KLSSHSession?> {
        // The caller must hold the instance lock.
        var previous = sshSession
        // Trace: when a live session exists and the route differs, it is detached. If a channel
        // still uses it, it is retired and nothing is returned for disconnecting. Otherwise it is
        // returned as the second value. For the same route or a dead session, the second value is
        // null.
        if (previous != null && !previous.isDisconnected && sshSessionRoute != this.sshSessionRoute) {
            sshSession = null
            val replaced = previous
            // A replaced session still used by channels is retired instead of disconnected.
            if (channels.any { it.sshSession === replaced }) {
                retiredSessions += replaced
                previous = null
            }
        } else {
            previous = null
        }
        val existing = sshSession
        if (existing != null && !existing.isDisconnected) return Pair(existing, previous)
        // A new session goes through the current upstream factory and records the route it was
        // made for.
        val created = KLSSHSessionProvider.create().also {
            it.underlyingProxy = underlyingFactory
        }
        sshSession = created
        this.sshSessionRoute = sshSessionRoute
        return Pair(created, previous)
    }

    override fun getAdapterSocket(): KLAdapterSocket {
        // The socket fails fast when the upstream reported an error or a chained factory has no
        // upstream.
        if (underlyingProxyError != null) return KLFailAdapterSocket
        if (isChained && underlyingFactory == null) return KLFailAdapterSocket
        // A null route signature becomes "", the same value as a factory that has never made a
        // session.
        val route = KLAdapterFactory.routeSignature(underlyingFactory).orEmpty()
        var obsolete: KLSSHSession? = null
        // The session is chosen and the channel registered atomically, so a disconnect callback
        // never sees the session without its new channel.
        val ret = synchronized(this) {
            val captured = sessionLocked(route)
            val session = captured.first
            obsolete = captured.second
            sessionSelectedForTesting?.invoke()
            KLSSHAdapterSocket(
                serverHost ?: "",
                serverPort ?: -1,
                username,
                password,
                tranOptions?.publicKey ?: "",
                tranOptions?.privateKey ?: "",
                tranOptions?.fingerPrints ?: emptyList(),
                sessionOptions(),
                session,
                WeakReference(this)
            ).also {
                it.name = name
                channels.add(it)
            }
        }
        // Disconnect failures are ignored, and this runs outside the lock.
        runCatching { obsolete?.disconnect() }
        // Pooling is recomputed on every call before the socket is wrapped.
        usesConnectionPool = genericConnectionPoolEnabled(tranOptions?.mux ?: false)
        return wrapMuxAdapterIfNeeded(ret)
    }

    // Drops an unconnected session once no channels remain and disconnects retired
    // sessions that no channel uses anymore.
    override fun sshAdapterSocketDidDisconnect(socket: KLSSHAdapterSocket) {
        val retired = mutableListOf<KLSSHSession>()
        synchronized(this) {
            channels.remove(socket)
            // With no channels left, a session that is not connected, for example one still
            // handshaking or one that failed, is dropped so the next request builds a new one. A
            // connected session is kept for reuse.
            if (channels.isEmpty()) {
                val current = sshSession
                if (current == null || !current.isConnected) sshSession = null
            }
            // A retired session is closed once no remaining channel refers to it.
            retired += retiredSessions.filter { session -> channels.none { it.sshSession === session } }
            retiredSessions.removeAll(retired)
        }
        retired.forEach { runCatching { it.disconnect() } }
    }

    private companion object {
        /**
         * This has the same value as the literal default in sessionOptions.
         */
        @Deprecated("Honor surge SSH default: handshake-only timeout, no idle.")
        const val DEFAULT_IDLE_TIMEOUT = 180
    }
}
