/*
 * Fixed message for a managed config update dropped because its requesting profile is no longer
 * running.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedDroppedLog : Thunk<String> {
    override fun invoke(): String =
        "Managed config update dropped: the profile that asked for it is no longer running"
}
