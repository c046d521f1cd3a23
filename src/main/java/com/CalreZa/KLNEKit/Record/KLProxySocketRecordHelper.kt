/*
 * Hands out socket ids from one atomic counter. Every read of socketId and every call of
 * getSocketIdAsync consumes the next value, starting at 1.
 */
package com.CalreZa.KLNEKit.Record

import java.util.concurrent.atomic.AtomicInteger

object KLProxySocketRecordHelper {
    private val id = AtomicInteger()
    val socketId: Int get() = id.incrementAndGet()
    fun getSocketIdAsync(block: (Int) -> Unit) = block(id.incrementAndGet())
}
