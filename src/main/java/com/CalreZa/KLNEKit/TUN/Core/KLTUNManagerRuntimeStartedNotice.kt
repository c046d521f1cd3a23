/*
 * Supplies the fixed started notice as a function that takes no arguments.
 */
package com.CalreZa.KLNEKit.TUN.Core

class KLTUNManagerRuntimeStartedNotice : () -> String {
    override fun invoke(): String {
        return "TUN runtime started"
    }
}
