/*
 * Keeps a pool of AnyTLS sessions and hands out an idle, connected one whose endpoint and route
 * match, or else creates a new one. The session list, the id counter and the padding settings all
 * change under sessionLock. Each new session gets a copy of the current padding settings. A
 * session can report new padding through its update handler, which changes only sessions created
 * after it. Idle, non-streaming sessions are disconnected, oldest first, to keep the pool near
 * sessionLimit.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

class KLAnyTLSClient(
    private val password: String,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    paddingStopCount: Int,
    paddingScheme: List<String>,
    private val socketFactory: () -> KLTCPBaseSocket,
    private val sessionLimit: Int = DEFAULT_SESSION_LIMIT,
    internal val tlsOptions: KLAnyTLSTLSOptions = KLAnyTLSTLSOptions(),
) {
    /**
     * The eviction helpers take no lock themselves and are called only from inside getSession's
     * synchronized block.
     */
    private val sessionLock = Any()
    private val sessions = mutableListOf<KLAnyTLSSession>()
    private var nextSessionId = 1
    private var paddingStopCount: Int
    private var paddingScheme: List<String>

    val sessionCount: Int
        get() = synchronized(sessionLock) { sessions.size }

    /**
     * Invalid input, such as a stop count of 3 with two entries, is replaced here by the fallback
     * configuration.
     */
    init {
        val normalized = normalizedPaddingConfiguration(paddingStopCount, paddingScheme)
        this.paddingStopCount = normalized.first
        this.paddingScheme = normalized.second
    }

    /**
     * This frees room for one more session: with a limit of 5 and 5 sessions, it removes the
     * oldest idle ones until 4 remain. The break ends the loop when every session is streaming, so
     * the pool can grow past the limit.
     */
    private fun evictIdleForNewSession() {
        while (sessions.size >= sessionLimit) {
            val victim = sessions.firstOrNull { !it.streaming } ?: break
            removeAndDisconnect(victim)
        }
    }

    /**
     * The check is strictly greater than the limit, so only the excess is trimmed: 7 sessions with
     * a limit of 5 lose at most 2 idle ones.
     */
    private fun evictIdleOverflow() {
        while (sessions.size > sessionLimit) {
            val victim = sessions.firstOrNull { !it.streaming } ?: break
            removeAndDisconnect(victim)
        }
    }

    /**
     * The handler is cleared before disconnecting, so the session's disconnect callback no longer
     * points back into this pool.
     */
    private fun removeAndDisconnect(session: KLAnyTLSSession) {
        sessions.remove(session)
        session.disconnectHandler = null
        session.disconnect()
    }

    /**
     * The list is copied and cleared under the lock. The disconnects then run on the snapshot
     * after the lock is released.
     */
    fun disconnectAll() {
        val snapshot =
            synchronized(sessionLock) {
                val copy = sessions.toList()
                sessions.clear()
                copy
            }
        snapshot.forEach {
            it.disconnectHandler = null
            it.disconnect()
        }
    }

    /**
     * The first session in insertion order that is on the same host and port, has the same route
     * key, is connected and is not streaming is reused. The lookup and the creation happen in one
     * locked block, so two callers cannot both create a session for one miss.
     */
    fun getSession(
        host: String,
        port: Int,
        adapterFactory: KLAdapterFactory? = null,
    ): KLAnyTLSSession =
        synchronized(sessionLock) {
            // orEmpty turns a null signature into a non-null key that can be compared with
            // routeKey.
            val desiredRoute = KLAdapterFactory.routeSignature(adapterFactory).orEmpty()
            // This trims any overflow left when earlier evictions stopped because every session
            // was streaming.
            evictIdleOverflow()
            sessions.firstOrNull {
                it.matchesEndpoint(host, port) &&
                    it.routeKey == desiredRoute &&
                    it.isConnected &&
                    !it.streaming
            }?.let { return@synchronized it }

            evictIdleForNewSession()

            // Ids start at 1 and go up by one for each new session. Removed sessions do not give
            // their ids back.
            val id = nextSessionId++
            val session = KLAnyTLSSession(
                id = id,
                host = host,
                port = port,
                password = password,
                peerName = peerName ?: host,
                skipVerify = skipVerify,
                alpn = alpn,
                effectivePaddingStopCount = paddingStopCount,
                paddingScheme = paddingScheme.toList(),
                socketFactory =
                    if (adapterFactory != null) {
                        { KLPolicyTCPSocket.transportSocketWithFactory(adapterFactory) }
                    } else {
                        // With an adapter factory, each socket comes from KLPolicyTCPSocket
                        // through that factory. Otherwise the client's own socketFactory is used.
                        socketFactory
                    },
                tlsOptions = tlsOptions,
            )
            session.routeKey = desiredRoute
            // The handler takes the lock itself because it runs later, outside this block.
            session.disconnectHandler =
                { disconnected ->
                    synchronized(sessionLock) {
                        sessions.remove(disconnected)
                    }
                }
            // Padding reported by any session becomes the client-wide setting for sessions created
            // afterwards.
            session.paddingUpdateHandler = { st, count -> updatePadding(st, count) }
            sessions.add(session)
            session
        }

    /**
     * A rejected update is logged as a warning only when the file log level admits warnings and
     * logging sections are enabled. The current settings are then kept. A valid update replaces
     * them under the lock.
     */
    fun updatePadding(paddingStopCount: Int, paddingScheme: List<String>) {
        if (!isValidPaddingConfiguration(paddingStopCount, paddingScheme)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Ignoring invalid AnyTLS padding update stop=$paddingStopCount count=${paddingScheme.size}" },
                    level,
                )
            }
            return
        }
        synchronized(sessionLock) {
            this.paddingStopCount = paddingStopCount
            this.paddingScheme = paddingScheme.toList()
        }
    }

    private companion object {
        const val DEFAULT_SESSION_LIMIT: Int = 5

        /**
         * A configuration is valid when the stop count is non-negative, the list size equals it
         * and no entry is empty. For example, (2, ["a","b"]) and (0, []) pass, but (2, ["a"])
         * fails.
         */
        fun isValidPaddingConfiguration(paddingStopCount: Int, paddingScheme: List<String>): Boolean =
            paddingStopCount >= 0 &&
                paddingScheme.size == paddingStopCount &&
                paddingScheme.all { it.length > 0 }

        // Falls back to the protocol's default scheme when the given one is invalid.
        fun normalizedPaddingConfiguration(paddingStopCount: Int, paddingScheme: List<String>): Pair<Int, List<String>> =
            if (isValidPaddingConfiguration(paddingStopCount, paddingScheme)) {
                // The list is copied so that later changes to the caller's list do not reach the
                // client.
                paddingStopCount to paddingScheme.toList()
            } else {
                8 to KLAnyTLSProtocol.DEFAULT_PADDING_SCHEME.toList()
            }

    }

}
