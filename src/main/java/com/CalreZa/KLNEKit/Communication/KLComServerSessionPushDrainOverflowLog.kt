/*
 * Supplies a fixed log line for a push batch that was dropped after a stack overflow.
 */
package com.CalreZa.KLNEKit.Communication

internal class KLComServerSessionPushDrainOverflowLog : () -> String {
    override fun invoke(): String {
        return "COM push overflowed the stack; its batch is dropped"
    }
}
