/*
 * Fixed message when a subscription now serves a profile that needs converting, so nothing is
 * changed.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedStrictConvertLog : Thunk<String> {
    override fun invoke(): String =
        "MANAGED-CONFIG: the subscription now serves a profile that needs converting; left unchanged"
}
