/*
 * Fixed message for a managed config update skipped because the download returned empty.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedSkipEmptyLog : Thunk<String> {
    override fun invoke(): String = "Managed config update skipped: download returned empty"
}
