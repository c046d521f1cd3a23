/*
 * Queues adapter factories for a ping and never runs more than `concurrency` pings at once. Every
 * read and write of its state happens inside blocks handed to `queue`, so it relies on that queue
 * running blocks one at a time. The public entry points only dispatch: `enqueue` puts a factory on
 * the ready line, or on afterSettle while a settle window is open, and `pump` starts pings while
 * slots are free. Each started ping holds a slot until its done callback or its place timer fires,
 * whichever comes first, and then `pump` runs again. A network change moves waiting factories into
 * afterSettle and restarts the settle timer, and only the latest timer, matched by generation,
 * reopens pinging.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/*
 在网络稳定后, 同时只 ping 并发度个节点, 完成后在移动到下一个

 每个等待中的节点只会被记录一次。重复触发会直接忽略，避免把同一个节点反复入队。分发器只排序。它只记一份引用列表。真正跑起来时并发是有上限的。

 网络变化后会先等待 settleMillis (默认 5 秒), 期间再次变化则重新计时, 稳定后再一起 ping。
 所有状态只在串行分发队列上读写。
 */
public class KLAdapterFactoryPingScheduler(
    private val queue: Queue = Queue.serial("KL.AdapterFactory.PingScheduler"),
    
    private val settleMillis: Long = NETWORK_SETTLE_MILLIS,

    private val concurrency: Int = CONCURRENCY,

    private val placeTimeoutMillis: Long = PLACE_TIMEOUT_MILLIS,

    private val isOffline: () -> Boolean = { KLOfflineGuard.isOffline() },

    // 可替换为测试替身; 默认调用 pingServiceThen.
    private val ping: (KLAdapterFactory, () -> Unit) -> Unit = { factory, done ->
        factory.pingServiceThen(done)
    },
) {
 
    // Tests can supply their own implementation. `dispatchAfter` must return a handle whose cancel
    // stops a pending block, because both the place timer and the settle timer depend on it.
    public interface Queue {
        /** 在分发队列上执行 [block]; [block] 抛出的异常必须在内部被捕获、不影响队列。 */
        public fun dispatch(block: () -> Unit)

        /**
         * [delayMillis] 毫秒后在队列上执行 [block]; 返回可取消该延迟任务的句柄。
         */
        public fun dispatchAfter(delayMillis: Long, block: () -> Unit): Cancellable

        /** 停止队列; 默认无操作。 */
        public fun shutdown() {}

        public companion object {
            /**
             * 单线程串行队列, 线程空闲 10 秒后退出。
             */
            public fun serial(name: String): Queue {
                // 只有一个 worker 线程, 所以 block 串行执行; 空闲时线程超时退出, 有任务时再创建
                val executor = ScheduledThreadPoolExecutor(1) { runnable -> createThread(name, runnable) }.apply {
                    // With core thread timeout allowed, the single thread exits after 10 idle
                    // seconds and the next submitted task starts a new one, so a quiet scheduler
                    // holds no thread.
                    setKeepAliveTime(10, TimeUnit.SECONDS)
                    allowCoreThreadTimeOut(true)
                    // 取消的延迟任务立即从队列移除, 释放其持有的引用
                    setRemoveOnCancelPolicy(true)
                }
                return object : Queue {
                    override fun dispatch(block: () -> Unit) {
                        try {
                            // Every block is wrapped by guarded, so an exception it throws is
                            // logged in runGuarded instead of escaping into the executor.
                            executor.execute(guarded(block))
                        } catch (_: RejectedExecutionException) {
                            // 队列已关闭: 丢弃 block
                        }
                    }

                    override fun dispatchAfter(delayMillis: Long, block: () -> Unit): Cancellable {
                        return try {
                            val future = executor.schedule(
                                guarded(block), 
                                delayMillis, 
                                TimeUnit.MILLISECONDS
                            )
                            // cancel(false) does not interrupt a block that is already running.
                            // With the remove-on-cancel policy, a task that is still pending
                            // leaves the executor's queue at once.
                            Cancellable { future.cancel(false) }
                        } catch (_: RejectedExecutionException) {
                            // 队列已关闭: 返回无操作句柄
                            Cancellable { }
                        }
                    }

                    override fun shutdown() {
                        // shutdownNow drops pending tasks, including place and settle timers.
                        // Later dispatch calls land in the RejectedExecutionException branches
                        // above, so nothing runs again.
                        executor.shutdownNow()
                    }
                }
            }

            /** 在队列线程内执行 [block]、隔离其异常: 一次任务异常绝不打挂队列线程 (保持派发器存活)。 */
            private fun runGuarded(block: () -> Unit) {
                try {
                    block()
                } catch (error: Exception) {
                    val level = KLLogLevel.Warning
                    // Logs only when Warning passes the file log level and some log section is
                    // enabled. The message carries just the exception's class name.
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Ping] scheduler block failed: ${error.javaClass.simpleName}" }, level)
                    }
                }
            }

            /** 把 [block] 包装成异常隔离的 [Runnable]。 */
            private fun guarded(block: () -> Unit): Runnable {
                return Runnable { runGuarded(block) }
            }

            private fun createThread(name: String, runnable: Runnable): Thread {
                // Daemon threads do not keep the JVM from exiting.
                return Thread(runnable, name).apply { isDaemon = true }
            }
        }
    }

    /** 取消已排程任务的句柄。 */
    public fun interface Cancellable {
        public fun cancel()
    }
    
    //  记录要 ping 的 factory, 采用 FIFO (先进先出)
    private val line = Line()
    // Holds factories that arrive while a settle window is open; networkSettled drains it and
    // feeds the factories back through enqueue.
    private val afterSettle = Line()

    /**
     * 尚未测试的等待中节点, 维持 FIFO (先进先出)
     */
    internal class Line {
        // 按入队顺序记录的弱引用, 不因排程而保活工厂
        private val order = ArrayDeque<WeakReference<KLAdapterFactory>>()

        // 身份检查集合使用弱键, 防止仅为排程而保活工厂
        private val members: MutableSet<KLAdapterFactory> = Collections.newSetFromMap(WeakHashMap())

        // This checks the weak set, so a collected factory stops counting even while its cleared
        // WeakReference still sits in order.
        fun isEmpty(): Boolean = members.isEmpty()

        operator fun contains(factory: KLAdapterFactory): Boolean = factory in members

        fun add(factory: KLAdapterFactory) {
            // The set's add returns false for a factory already present, so a duplicate never gets
            // a second place in order.
            if (members.add(factory)) {
                order.addLast(WeakReference(factory))
            }
        }

        /** 跳过已被收集的节点引用。 */
        fun removeFirst(): KLAdapterFactory? {
            while (order.isNotEmpty()) {
                // A cleared reference means the factory was collected and its set entry went with
                // it, so the loop simply moves on to the next one.
                val factory = order.removeFirst().get() ?: continue
                members.remove(factory)
                return factory
            }
            return null
        }

        // Returns the live factories in queue order and empties both structures. For example,
        // order [A, collected, B] gives [A, B].
        fun drain(): List<KLAdapterFactory> {
            val drained = ArrayList<KLAdapterFactory>()
            order.forEach { entry -> 
                entry.get()?.let(drained::add) 
            }
            order.clear()
            members.clear()
            return drained
        }
    }

        
    // 网络稳定计时器的句柄: 网络再次变化时取消并重新排程
    private var settleTimer: Cancellable? = null

    // Incremented on each network change. Each settle timer captures the value current when it was
    // scheduled, so networkSettled can tell a stale timer from the latest one.
    private var settleGeneration: Long = 0L

    // True from a network change until the latest settle timer fires. While it is true, enqueue
    // diverts to afterSettle and pump starts nothing.
    private var settling: Boolean = false

    // Counts the slots held by started pings; each slot is released once, by its own finishThis.
    private var running: Int = 0   // 0~concurrency

    private fun enqueue(factory: KLAdapterFactory) {
        // Only the ready line is checked here, but both Line.add calls below already skip a
        // factory that is in their target line.
        if (factory in this@KLAdapterFactoryPingScheduler.line) {
            return
        }

        if (this@KLAdapterFactoryPingScheduler.settling) {
            // 网络未稳定时先放入等待列表
            afterSettle.add(factory)
        } else {
            line.add(factory)
        }
    }

    private fun pump() {
        // 等待网络稳定时不派发 ping：由网络稳定后的下次 pump 恢复
        if (this@KLAdapterFactoryPingScheduler.settling) {
            return
        }

        // With concurrency 6, five pings running and ten queued, one more ping starts in this
        // pump. Each later release frees a slot and pumps again.
        while (running < concurrency) {
            /* 只取仍存活的下一个节点；被回收的跳过, line 耗尽 = 本轮派完就由 break 跳出 */
            val factory = this@KLAdapterFactoryPingScheduler.line.removeFirst() ?: break

            // 已 teardown 的工厂跳过
            if (factory.isTornDown) {
                // A torn-down factory leaves the line without taking a slot.
                continue
            }

            // 占住一个并发位, 每个并发位有 placeTimeoutMillis 的超时保底:
            // 超时就让出并发位, 迟到的完成因 finished 标记被忽略, running 不会重复递减
            running++
            var finished = false
            var timer: Cancellable? = null
            // The timer and the done callback can both fire; whichever runs second sees finished
            // set and does nothing. Both run on queue, so the flag needs no lock.
            val finishThis: () -> Unit = { 
                if (!finished) {
                    finished = true
                    timer?.cancel()
                    // Releasing the slot and then pumping refills it from the line right away.
                    this@KLAdapterFactoryPingScheduler.running--
                    this@KLAdapterFactoryPingScheduler.pump()
                }
            }
            // The timer calls finishThis itself, so a ping that never calls back still frees its
            // slot after placeTimeoutMillis.
            timer = this@KLAdapterFactoryPingScheduler.queue.dispatchAfter(
                placeTimeoutMillis, 
                finishThis
            )
            try {
                // The done callback does not touch state itself. It dispatches finishThis onto
                // queue, so a completion from any thread is serialized with everything else.
                ping(
                    factory
                ) {
                    // 完成回调回到分发队列上让出并发位
                        this@KLAdapterFactoryPingScheduler.queue.dispatch(
                        finishThis
                    )
                }
            } catch (error: Exception) {
                // ping 启动失败时记一笔并立即让出该并发位, 不必等超时
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[Ping] ping failed to start: ${error.javaClass.simpleName}" }, level)
                }
                // finishThis goes through dispatch instead of being called here, so pump is not
                // re-entered from inside its own loop.
                this@KLAdapterFactoryPingScheduler.queue.dispatch(finishThis)
            }
        }
    }
    
    // Returns at once; the enqueue and pump run later on queue.
    public fun ping(factory: KLAdapterFactory) {
        // 在分发队列上入队并派发, 与其它入口串行
        this@KLAdapterFactoryPingScheduler.queue.dispatch {
            this@KLAdapterFactoryPingScheduler.enqueue(factory)
            this@KLAdapterFactoryPingScheduler.pump()
        }
    }

    /*
     网络变化时调用: 记录待 ping 节点, 等网络稳定 settleMillis 后一起 ping 一次
     期间网络再次变化则重新计时, 等到最后一次变化稳定
     */
    public fun pingAfterNetworkSettles(factories: Collection<KLAdapterFactory>) {
        // Ready factories that have not started yet rejoin afterSettle. Pings already running
        // still finish, but no new ping starts until the window closes.
        this@KLAdapterFactoryPingScheduler.queue.dispatch {
            // 把排队中的节点一并移入等待列表, 网络稳定后一起 ping
            for (factory in this@KLAdapterFactoryPingScheduler.line.drain()) {
                this@KLAdapterFactoryPingScheduler.afterSettle.add(factory)
            }
            for (factory in factories) {
                this@KLAdapterFactoryPingScheduler.afterSettle.add(factory)
            }
            this@KLAdapterFactoryPingScheduler.settling = true
            // Example: two changes 1 s apart with settleMillis 5000. The first timer is cancelled,
            // and even if it fired it carries generation 1 while settleGeneration is 2, so only
            // the second timer, about 6 s after the first change, ends the window.
            val generation = ++this@KLAdapterFactoryPingScheduler.settleGeneration
            this@KLAdapterFactoryPingScheduler.settleTimer?.cancel()
            this@KLAdapterFactoryPingScheduler.settleTimer = this@KLAdapterFactoryPingScheduler.queue.dispatchAfter(
                settleMillis
            ) {
                this@KLAdapterFactoryPingScheduler.networkSettled(generation)
            }
        }
    }

    public fun shutdown() {
        // With the default serial queue, this drops pending blocks and timers, and later calls are
        // ignored.
        this@KLAdapterFactoryPingScheduler.queue.shutdown()
    }

    /**
     * 测试用, 等排程器空闲 (未在等待网络稳定、无在测 ping、无待测节点)。
     * 空闲返回 true, 超时返回 false。
     */
    internal fun awaitIdleForTesting(timeoutMillis: Long = 5000): Boolean {
        // Polls through the queue instead of reading fields from the test thread, because the
        // state is only touched on queue.
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        while (true) { // 时限内在队列上反复检查状态
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0) {
                return false
            }
            val idle = AtomicBoolean(false)
            val signaled = CountDownLatch(1)
            this@KLAdapterFactoryPingScheduler.queue.dispatch {
                idle.set(
                        !this@KLAdapterFactoryPingScheduler.settling && 
                        this@KLAdapterFactoryPingScheduler.running == 0 && 
                        this@KLAdapterFactoryPingScheduler.line.isEmpty()
                )
                signaled.countDown()
            }
            // If the check block does not run in time, for example because a shut-down queue
            // rejected it, the wait ends and false is returned.
            if (!signaled.await(remainingNanos, TimeUnit.NANOSECONDS)) {
                break
            }
            if (idle.get()) {
                return true
            }
            // A short pause between checks keeps polling from flooding the queue.
            Thread.sleep(5)
        }
        return false
    }

    private fun networkSettled(generation: Long) {
        // 只有最近一次排程的计时器有效; 已被取代的计时器到期时直接忽略
        if (!this@KLAdapterFactoryPingScheduler.settling || 
            generation != this@KLAdapterFactoryPingScheduler.settleGeneration) {
            return
        }

        this@KLAdapterFactoryPingScheduler.settling = false
        this@KLAdapterFactoryPingScheduler.settleTimer = null
        // afterSettle is emptied before the offline check, so on the offline path the drained
        // factories are not enqueued here.
        val waitThenPing = this@KLAdapterFactoryPingScheduler.afterSettle.drain()
        if (isOffline()) {
            // 离线时不 ping 本轮等待的节点
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "[Ping] network gone after a change: ${waitThenPing.size} pings left for the next one" }, level)
            }
            return
        }
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "[Ping] network settled: ${waitThenPing.size} pings, ${this@KLAdapterFactoryPingScheduler.concurrency} at a time" }, level)
        }
        // 在网络 Settled 后开始 ping
        for (factory in waitThenPing) {
            // settling is already false, so enqueue sends these factories to the line in drain
            // order, and pump then starts up to concurrency of them.
            this@KLAdapterFactoryPingScheduler.enqueue(factory)
        }
        this@KLAdapterFactoryPingScheduler.pump()
    }

    companion object {

        // 网络变化后等待稳定的时间 (毫秒)
        public const val NETWORK_SETTLE_MILLIS: Long = 0x1388L

        /**
         * 同时进行的 ping 数。
         */
        public const val CONCURRENCY: Int = 6

        /** 单次 ping 占用并发位的最长时间 (毫秒), 超时即让出。 */
        public const val PLACE_TIMEOUT_MILLIS: Long = 15_000L
    }
}
