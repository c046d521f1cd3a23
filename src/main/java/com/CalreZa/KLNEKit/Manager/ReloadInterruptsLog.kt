/*
 * Fixed warning that a configuration reload interrupts existing connections.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ReloadInterruptsLog : Thunk<String> {
    override fun invoke() = "Configuration reload interrupts existing connections"
}
