/*
 * Routes a two-argument result callback to one of three KLUtils result stores, chosen by selector:
 * 0 stores text, 1 stores bytes, and any other value stores a file path, all sharing the given
 * flag and latch.
 */
package com.CalreZa.KLNEKit.Utils

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class KLUtilsDispatcher(
    private val flag: Ref.ObjectRef<Any?>,
    private val latch: CountDownLatch,
    private val selector: Int
) : (Boolean, Any?) -> Unit {
    override fun invoke(p1: Boolean, p2: Any?) {
        when (selector) {
            // The payload is cast to the type the selector expects, so a mismatched payload throws
            // ClassCastException.
            0 -> KLUtils.storeTextResult(flag, latch, p1, p2 as String)
            1 -> KLUtils.storeDataResult(flag, latch, p1, p2 as ByteArray)
            else -> KLUtils.storeFilePathResult(
                flag,
                latch,
                p1,
                p2 as String
            )
        }
    }


}
