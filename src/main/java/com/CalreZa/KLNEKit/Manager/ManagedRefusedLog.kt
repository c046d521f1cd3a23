/*
 * Fixed message for a refused MANAGED-CONFIG update that keeps the running configuration.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedRefusedLog : Thunk<String> {
    override fun invoke(): String = "MANAGED-CONFIG update refused; the running configuration is kept"
}
