/*
 * Tracks sockets per server key so that new connections are granted only while fewer than six are
 * taken, and up to two open idle ones are kept for reuse. acquire either grants a kept socket (or
 * null when none is reusable) with the current generation, or queues the Waiter. release hands the
 * socket to the next live waiter, keeps it, or closes it, and each grant counts in taken until its
 * release. One lock guards all accounting, while socket closes and grant callbacks run after it is
 * left. Raising the generation makes earlier grants close on release, and a single daemon
 * scheduler thread closes kept sockets left idle past idleTimeoutMillis.
 */
package com.CalreZa.KLNEKit.Network

import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal object KLURLSessionConnectionPool {

    // 每个服务器同时占用的连接上限，以及空闲保活的连接上限
    const val MAXIMUM_CONNECTIONS_PER_SERVER: Int = 6
    const val MAXIMUM_KEPT_CONNECTIONS_PER_SERVER: Int = 2

    private val lock: Any = Any()
    private val servers: MutableMap<String, Server> = HashMap()

    // 代际：closeKeptConnections/resetForTesting 自增；release 时代际不符的连接直接关闭
    private var generation: Long = 1L

    // 单线程调度器：负责保活连接的空闲超时关闭
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "KLURLSession.ConnectionPool").apply { isDaemon = true } }

    // 保活连接的空闲超时；resetForTesting 恢复默认值
    @Volatile
    internal var idleTimeoutMillis: Long = KEPT_CONNECTION_IDLE_TIMEOUT_MILLIS

    // 取得一条连接：优先复用仍打开的保活连接；达到上限则排队等待 release
    fun acquire(key: String, waiter: Waiter) {

        // Decisions are captured inside the lock and acted on after it, so grant never runs while
        // the lock is held.
        var maybeReusable: Socket? = null
        val connectionGeneration: Long
        val availableToGrant: Boolean
        var staleToClose: MutableList<Socket>? = null

        synchronized(lock) {
            var server: Server? = servers[key]
            if (server == null) {
                server = Server()
                servers[key] = server
            }
            var stale: MutableList<Socket>? = null
            var candidate: Kept? = null
            var foundReusable = false
            // Pops from the end, so the most recently kept socket is tried first; dead ones are
            // gathered and the loop goes on until an open one is found or the list is empty.
            while (!server.kept.isEmpty() && !foundReusable) {
                val removed: Kept = server.kept.removeAt(server.kept.size - 1)
                // cancel(false) does not stop a timer already waiting on the lock, but that timer
                // then finds this Kept gone from the list and does nothing.
                removed.idleClose?.cancel(false)
                candidate = removed
                if (isOpen(removed.socket)) {
                    foundReusable = true
                } else {
                    // 已失效的保活连接，出锁后关闭
                    if (stale == null) {
                        stale = ArrayList()
                    }
                    stale.add(removed.socket)
                    candidate = null
                }
            }
            maybeReusable = candidate?.socket
            staleToClose = stale

            // The limit only blocks new connections: a reusable kept socket is granted whatever
            // taken is.
            if (!foundReusable && server.taken >= MAXIMUM_CONNECTIONS_PER_SERVER) {
                // 达到上限：排队等待 release
                server.waiting.addLast(waiter)
                // Generation starts at 1 and only grows, so 0 is never current; a queued waiter
                // gets the real generation later from release.
                connectionGeneration = 0L
                availableToGrant = false
            } else {
                // 未达上限：taken+1，交付复用的连接或 null
                server.taken += 1
                availableToGrant = true
                connectionGeneration = generation
            }
        }

        staleToClose?.forEach { closeQuietly(it) }

        if (availableToGrant) {
            // A waiter not queued is granted on the acquiring thread; a queued one is granted
            // later on whichever thread calls release.
            waiter.grant(maybeReusable, connectionGeneration)
        }

    }

    // 归还连接：优先转交给等待者，否则在容量内保活，其余关闭
    fun release(key: String, socket: Socket?, connectionGeneration: Long) {

        var liveConnection: Socket? = socket
        var waiter: Waiter? = null
        var granted: Socket? = null
        var grantedGeneration = 0L
        var toClose: MutableList<Socket>? = null

        synchronized(lock) {

            // 代际不符或已失效的连接不再复用
            if (socket != null && (connectionGeneration != generation || !isOpen(socket))) {
                var closing: MutableList<Socket> = mutableListOf()
                closing += socket
                toClose = closing
                liveConnection = null
            }

            val server: Server? = servers[key]
            // The entry can be missing after resetForTesting, so the socket is closed and no
            // counter changes.
            if (server == null) {
                if (liveConnection != null) {
                    var closing: MutableList<Socket> = toClose ?: mutableListOf()
                    closing += liveConnection!!
                    toClose = closing
                }
            } else {
                // Guarded so a release without a matching grant cannot drive taken below zero.
                if (server.taken > 0) {
                    server.taken -= 1
                }
                // 有等待者时直接转交（taken 一减一加持平）
                val next: Waiter? = nextWaiter(server)
                waiter = next
                if (waiter != null) {
                    // taken returns to its old value; the waiter may receive null when the socket
                    // was stale or absent, and always gets the current generation.
                    server.taken += 1
                    granted = liveConnection
                    grantedGeneration = generation
                } else if (liveConnection != null && server.kept.size < MAXIMUM_KEPT_CONNECTIONS_PER_SERVER) {
                    keep(key, server, liveConnection!!)
                } else {
                    // 保活容量已满
                    if (liveConnection != null) {
                        var closing: MutableList<Socket> = toClose ?: mutableListOf()
                        closing += liveConnection!!
                        toClose = closing
                    }
                }
                // Drops the entry once taken, kept and waiting are all empty, so unused keys leave
                // the map.
                forgetIfUnused(key, server)
            }
        }

        // 出锁后关闭并交付
        toClose?.forEach { closeQuietly(it) }

        waiter?.let {
            it.grant(granted, grantedGeneration)
        }

    }

    // 关闭所有保活连接，并使仍在使用中的连接在 release 时被丢弃
    fun closeKeptConnections() {

        var toClose = mutableListOf<Socket>()
        synchronized(lock) {
            // Sockets still taken keep the old generation and are closed when released.
            generation += 1L
            // takeKept 可能从 servers 移除项，先复制再遍历
            for ((key, server) in servers.entries.toList()) {
                toClose.addAll(takeKept(key, server))
            }
        }
        toClose.forEach { closeQuietly(it) }

    }

    /**
     * Runs under the lock; the timeout is read now, so a later change to idleTimeoutMillis affects
     * only later keeps.
     */
    private fun keep(key: String, server: Server, socket: Socket) {

        val kept = Kept(socket)
        server.kept.add(kept)
        // 空闲超时后，若该连接仍在保活列表中则移除并关闭
        kept.idleClose = scheduler.schedule(Runnable {
            var expired = false
            synchronized(lock) {
                val current: Server? = servers[key]
                // The identity check means the timer acts only if this exact Kept is still listed,
                // so a socket reused by acquire or removed by takeKept is left alone.
                if (current != null && current.kept.any { it === kept }) {
                    current.kept.removeAll { it === kept }
                    forgetIfUnused(key, current)
                    expired = true
                }
            }
            if (expired) {
                closeQuietly(socket)
            }
        }, idleTimeoutMillis, TimeUnit.MILLISECONDS)

    }

    // 取出某服务器的全部保活连接并取消其空闲超时，由调用方在锁外关闭
    private fun takeKept(key: String, server: Server): List<Socket> {

        val sockets = mutableListOf<Socket>()
        for (kept in server.kept) {
            kept.idleClose?.cancel(false)
            sockets.add(kept.socket)
        }
        server.kept.clear()
        forgetIfUnused(key, server)
        return sockets

    }

    // 无占用、无保活、无等待时移除该服务器
    private fun forgetIfUnused(key: String, server: Server) {

        if (server.taken == 0 && server.kept.isEmpty() && server.waiting.isEmpty()) {
            servers.remove(key)
        }

    }

    /**
     * Checks only this socket's local state; a peer that has closed its side is not detected here.
     */
    private fun isOpen(socket: Socket): Boolean {
        return !socket.isClosed && socket.isConnected && !socket.isInputShutdown && !socket.isOutputShutdown
    }

    // 取出第一个未放弃的等待者
    private fun nextWaiter(server: Server): Waiter? {

        // Abandoned waiters are dropped as they are met and never receive a grant.
        while (!server.waiting.isEmpty()) {
            val candidate: Waiter = server.waiting.removeFirst()
            if (!candidate.abandoned) {
                return candidate
            }
        }
        return null

    }

    // 空闲保活的连接及其空闲超时任务
    class Kept(
        val socket: Socket,
    ) {
        /**
         * Set in keep right after construction; cancelled whenever the Kept leaves the list.
         */
        var idleClose: ScheduledFuture<*>? = null
    }

    // 每个服务器的连接记账
    class Server {
        /**
         * Counts grants not yet released, including waiters promoted by release.
         */
        var taken: Int = 0
        val kept: ArrayList<Kept> = ArrayList()
        /**
         * First in, first out: acquire appends and nextWaiter takes from the front.
         */
        val waiting: ArrayDeque<Waiter> = ArrayDeque()
    }

    // 测试用：保活连接总数
    internal fun keptCountForTesting(): Int {
        synchronized(lock) {
            var n = 0
            for (server in servers.values) {
                n += server.kept.size
            }
            return n
        }
    }

    // 测试用：占用中的连接总数
    internal fun takenCountForTesting(): Int {
        synchronized(lock) {
            var n = 0
            for (server in servers.values) {
                n += server.taken
            }
            return n
        }
    }

    // 测试用：关闭全部保活连接、清空记账并恢复默认空闲超时
    internal fun resetForTesting() {
        val toClose = mutableListOf<Socket>()
        synchronized(lock) {
            generation += 1L
            for (server in servers.values) {
                for (kept in server.kept) {
                    kept.idleClose?.cancel(false)
                    toClose.add(kept.socket)
                }
            }
            // With accounting cleared, sockets still taken are closed on release by the generation
            // check or the missing-entry branch.
            servers.clear()
        }
        toClose.forEach { closeQuietly(it) }
        idleTimeoutMillis = KEPT_CONNECTION_IDLE_TIMEOUT_MILLIS
    }

    // 达到连接上限时排队的请求；grant 交付可复用的连接（无则为 null）与代际
    class Waiter(
        internal val grant: (Socket?, Long) -> Unit,
    ) {
        /**
         * Volatile because abandon may be called without the pool lock while nextWaiter reads the
         * flag under it.
         */
        @Volatile
        internal var abandoned: Boolean = false
            private set

        /**
         * The waiter stays queued; release skips it when it reaches the front.
         */
        fun abandon() {
            abandoned = true
        }
    }

    // 关闭指定服务器的全部保活连接
    fun closeKeptConnectionsForKey(key: String) {
        var toClose: List<Socket> = emptyList()
        synchronized(lock) {
            var server: Server? = servers[key]
            if (server != null) {
                toClose = takeKept(key, server)
            }
        }
        toClose.forEach { closeQuietly(it) }

    }

    private fun closeQuietly(socket: Socket) {
        // Close failures are swallowed; nothing after a close depends on its outcome.
        runCatching { socket.close() }
    }

    private const val KEPT_CONNECTION_IDLE_TIMEOUT_MILLIS: Long = 30_000L

}
