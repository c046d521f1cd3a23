/*
 * Fixed strict-mode failure message for a managed config download that returned empty.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedStrictEmptyLog : Thunk<String> {
    override fun invoke(): String =
        "Managed config update failed (strict mode): download returned empty"
}
