/*
 * Runs the supplied block at most once, however many times or threads call complete.
 */
package com.CalreZa.KLNEKit.Manager

import java.util.concurrent.atomic.AtomicBoolean

internal class Completion(private val block: () -> Unit) {
    private val done = AtomicBoolean(false)

    fun complete() {
        if (done.compareAndSet(false, true)) block()
    }
}
