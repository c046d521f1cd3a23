/*
 * Runs suspend actions under the lock held in mutex, releasing it in a finally block. Also exposes
 * a shared integer count, read by b and incremented by d, which returns the new value.
 */
package sync

import f2.v0_2
import f6.j
import app.chute.license.t0_2
import java.util.concurrent.atomic.AtomicInteger
import sync.j0_2
import pi.h_2
import ui.c_2

internal class MutexCounter(name: String) : j0_2 {
    private val mutex = c_2()
    private val counter = t0_2(17)
    private val updates = j(v0_2(2, null, 1))

    override suspend fun b(): Int = (counter.b as AtomicInteger).get()
    override suspend fun d(): Int = (counter.b as AtomicInteger).incrementAndGet()

    override suspend fun <T> a(action: suspend () -> T): T {
        mutex.d()
        try {
            return action()
        } finally {
            mutex.f(null)
        }
    }

    override suspend fun <T> c(action: suspend (flag: Boolean) -> T): T {
        // The action receives whether the lock was taken and runs either way, so it must not
        // assume exclusive access when flag is false.
        val flag = mutex.e()
        try {
            return action(flag)
        } finally {
            // Only release the lock if tryLock actually acquired it
            if (flag) mutex.f(null)
        }
    }

    override fun e(): h_2 = updates
}
