/*
 * Tracks at most one live TCP session per four-tuple, with every method synchronized on the
 * object. getOrCreate reuses an open session or opens and stores a new one. A session can be
 * removed by key unconditionally, or by instance only while it is still the stored one. clear
 * closes every session before emptying the map.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.TUN.KLTunProxySocket

internal object KLTUNTCPSessionRegistry {
    private val sessions = linkedMapOf<KLTUNTCPSessionKey, KLTUNTCPSession>()

    @Synchronized
    fun getOrCreate(
        context: KLTUNTCPSocketContext,
        opener: (KLTUNTCPSocketContext) -> Any?
    ): KLTUNTCPSession {
        val key = context.toSessionKey()
        // A closed entry is not returned; it is overwritten by the new session stored below.
        sessions[key]?.takeIf { !it.closed }?.let { return it }

        // Runs while holding the lock. A null or non-KLTunProxySocket result makes this cast
        // throw.
        val socket = opener(context) as KLTunProxySocket
        val created = KLTUNTCPSession(
            key = key,
            context = context,
            socket = socket.tunSocket as KLTUNTCPSocket,
            proxySocket = socket
        )
        sessions[key] = created
        return created
    }

    @Synchronized
    fun get(key: KLTUNTCPSessionKey): KLTUNTCPSession? = sessions[key]

    @Synchronized
    fun activeCount(): Int = sessions.size

    @Synchronized
    fun remove(key: KLTUNTCPSessionKey) {
        sessions.remove(key)
    }

    @Synchronized
    fun remove(session: KLTUNTCPSession) {
        // The identity check stops an older session sharing the same key from evicting the newer
        // one that replaced it.
        if (sessions[session.key] === session) sessions.remove(session.key)
    }

    @Synchronized
    fun clear() {
        // Closing works over a copied list, so the map can change during close calls without
        // breaking the loop.
        sessions.values.toList().forEach { it.close() }
        sessions.clear()
    }

    private fun KLTUNTCPSocketContext.toSessionKey(): KLTUNTCPSessionKey = KLTUNTCPSessionKey(
        sourceHost = sourceHost,
        sourcePort = sourcePort,
        destinationHost = originalDestinationHost,
        destinationPort = destinationPort
    )
}
