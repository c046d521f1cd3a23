/*
 * Top-level wrappers over KLQueueManager, seen from Java as static methods of KLQueueManagerKt.
 */
@file:JvmName("KLQueueManagerKt")

package com.CalreZa.KLNEKit.Utils

fun KLQueueManagerExecuteOnQueueAsync(block: () -> Unit) {
    KLQueueManager.executeOnQueueAsync(block)
}

fun <T> KLQueueManagerExecuteOnQueueSync(block: () -> T): T {
    return KLQueueManager.executeOnQueueSynchronizedlyWithResult(block)
}
