/*
 * Runs tasks one at a time, in submission order, on a wrapped executor. Each task's finally block
 * hands off the next queued task, and active stays non-null while a task runs.
 */
package com.CalreZa.KLNEKit.Utils

import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.Executor

class KLSerialExecutor(private val executor: Executor) : Executor {
    private val taskQueue: Queue<Runnable> = LinkedList()
    private var active: Runnable? = null
    @Synchronized
    private fun scheduleNext() {
        active = taskQueue.poll()
        active?.let { executor.execute(it) }
    }
    @Synchronized
    override fun execute(command: Runnable) {
        // Each task starts the next queued one when it finishes.
        taskQueue.offer(Runnable {
            try {
                command.run()
            } finally {
                scheduleNext()
            }
        })
        // A task is started only when none is in flight; otherwise the running task's finally
        // block will reach this one.
        if (active == null) scheduleNext()
    }
}
