/*
 * Races connections over a pre-ordered address list. connect() starts dial threads one at a time
 * and waits on a shared monitor. Each dial thread reports success by setting winner, or reports
 * failure by recording into failures and counting ended. close() can abort the race from another
 * thread. Every shared field is read and written only under lock.
 */
package com.CalreZa.KLNEKit.Network

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * 并发拨号所有（已按 Happy Eyeballs 交错排序的）候选地址并返回首个连上的套接字；其余套接字随即关闭。
 * 新地址在前一地址起跑后最多等待 [alternateDelayMillis] 再开始拨号，已起跑的地址全部失败时立即启动下一个；
 * 总时限是整次连接 [timeoutMillis]；全部失败则抛出最后一个错误。
 */
internal class KLURLSessionAddressRace(
    private val addresses: List<InetAddress>,
    private val port: Int,
    private val timeoutMillis: Int,
    /**
     * 首选尚未连上时，开始下一地址前等待多久。默认值见 [URL_SESSION_ALTERNATE_ADDRESS_DELAY_MILLIS]。
     */
    private val alternateDelayMillis: Long = URL_SESSION_ALTERNATE_ADDRESS_DELAY_MILLIS,
) : AutoCloseable {
    private val lock = Object()
    private val sockets = ArrayList<Socket>()
    private val failures = arrayOfNulls<Throwable>(addresses.size)
    private var winner: Socket? = null
    private var ended = 0
    private var closed = false

    /** 等待首个连上的套接字并关闭其余套接字；超时或全部失败时抛出错误。 */
    fun connect(): Socket {
        var started = 0
        var picked: Socket? = null
        var failed = false
        var lastStart = System.nanoTime()
        val deadline = lastStart + TimeUnit.MILLISECONDS.toNanos(timeoutMillis.toLong())
        synchronized(lock) {
            while (true) {
                if (closed) throw SocketException("Socket closed")
                val won = winner
                if (won != null) { picked = won; failed = false; break }
                val now = System.nanoTime()
                if (now >= deadline) { picked = null; failed = false; break }
                if (started == addresses.size && ended == addresses.size) { picked = null; failed = true; break }
                val fallbackDeadline = lastStart + TimeUnit.MILLISECONDS.toNanos(alternateDelayMillis)
                // Starts the next address at once when every started dial has ended, which
                // includes the first pass where both counts are 0, or when alternateDelayMillis
                // has passed since the last start. E.g. with 300 ms, if A fails at 50 ms then B
                // starts at 50 ms; otherwise B starts at 300 ms.
                if (started < addresses.size && (started == ended || now >= fallbackDeadline)) {
                    start(started, deadline)
                    started += 1
                    lastStart = now
                    continue
                }
                val waitUntil = if (started < addresses.size) minOf(deadline, fallbackDeadline) else deadline
                // The wait is at least 1 ms, because wait(0) would block until a notify arrives.
                val waitMillis = TimeUnit.NANOSECONDS.toMillis(waitUntil - now).coerceAtLeast(1)
                lock.wait(waitMillis)
            }
        }
        val won = picked
        // The winner is removed from sockets so a later close() leaves it open; the losers stay
        // listed and are closed here, outside the lock.
        val losers = synchronized(lock) { val lost = sockets.filter { it !== won }; sockets.removeAll { it === won }; lost }
        losers.forEach { runCatching { it.close() } }
        if (won != null) return won
        val recorded = synchronized(lock) { failures.filterNotNull() }
        val last = recorded.lastOrNull()
        // When every dial failed, the error is the recorded failure with the highest address
        // index, not the latest in time; hitting the deadline gives a timeout instead. The other
        // failures are attached as suppressed.
        val error = if (last != null && failed) last else SocketTimeoutException("connect timed out")
        recorded.filter { it !== error }.forEach { error.addSuppressed(it) }
        throw error
    }

    /**
     * 为下一候选地址起跑拨号线程（须持锁调用）。
     */
    private fun start(index: Int, deadline: Long) {
        // The socket is listed before its thread starts, so close() can reach it while it is still
        // connecting.
        val socket = Socket()
        sockets += socket
        val address = addresses[index]
        Thread({
            try {
                // The remaining budget is computed inside the thread and kept at least 1 ms, since
                // a connect timeout of 0 means no timeout.
                val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).coerceAtLeast(1)
                val target = InetSocketAddress(address, port)
                val timeout = remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                connectForTesting?.invoke(socket, target, timeout) ?: socket.connect(target, timeout)
                synchronized(lock) {
                    // A connection that completes after another winner, after close(), or after
                    // close() cleared the list is closed instead.
                    if (winner == null && !closed && sockets.any { it === socket }) {
                        winner = socket
                        lock.notifyAll()
                        return@Thread
                    }
                }
                runCatching { socket.close() }
            } catch (failure: Throwable) {
                runCatching { socket.close() }
                synchronized(lock) { failures[index] = failure; ended += 1; lock.notifyAll() }
            }
        }, "KLURLSession.Dial").apply { isDaemon = true }.start()
    }

    /** 关闭竞速：此后仍在连接的路径无条件关闭已建立的套接字。 */
    override fun close() {
        // Setting closed wakes connect(), which then throws SocketException; the sockets are
        // closed outside the lock so a slow close cannot block dial threads.
        val toClose = synchronized(lock) {
            closed = true
            lock.notifyAll()
            val snapshot = sockets.toList()
            sockets.clear()
            snapshot
        }
        for (socket in toClose) {
            runCatching { socket.close() }
        }
    }

    companion object {

        /**
         * 仅供测试：非空时代替 [Socket.connect] 进行拨号。
         */
        @Volatile
        internal var connectForTesting: ((Socket, InetSocketAddress, Int) -> Unit)? = null
    }
}
