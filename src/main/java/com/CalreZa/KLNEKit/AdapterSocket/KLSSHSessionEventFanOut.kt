/*
 * Lets several adapter sockets share one SSH session. It installs itself as the session's only
 * delegate and forwards connect and disconnect events to each registered socket. Sockets are held
 * weakly, so ones that are no longer referenced drop out without calling remove.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSession
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHSessionDelegate

import java.util.Collections
import java.util.WeakHashMap

internal class KLSSHSessionEventFanOut : KLSSHSessionDelegate {
    private val sockets = Collections.newSetFromMap(WeakHashMap<KLSSHAdapterSocket, Boolean>())

    /**
     * Callbacks run on a copy outside the lock, so a socket can remove itself during an event
     * without a concurrent-modification error.
     */
    private fun snapshot(): List<KLSSHAdapterSocket> {
        synchronized(sockets) {
            return sockets.toList()
        }
    }

    fun add(socket: KLSSHAdapterSocket) {
        synchronized(sockets) {
            sockets.add(socket)
        }
    }

    fun remove(socket: KLSSHAdapterSocket) {
        synchronized(sockets) {
            sockets.remove(socket)
        }
    }

    override fun sshSessionDidConnect(session: KLSSHSession) {
        snapshot().forEach { it.sshSessionDidConnect(session) }
    }

    override fun sshSessionDidDisconnect(session: KLSSHSession, e: Exception?) {
        snapshot().forEach { it.sshSessionDidDisconnect(session, e) }
    }

    companion object {
        /**
         * Locking on the session keeps two sockets from installing separate fan-outs. Any other
         * delegate already set on the session is replaced.
         */
        fun of(session: KLSSHSession): KLSSHSessionEventFanOut = synchronized(session) {
            (session.delegate as? KLSSHSessionEventFanOut) ?: KLSSHSessionEventFanOut().also { session.delegate = it }
        }
    }
}
