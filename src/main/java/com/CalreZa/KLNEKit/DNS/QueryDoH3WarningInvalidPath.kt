/*
 * Builds the DoH3 invalid-path warning, passing the service through redactedString with a limit of
 * 160.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

class QueryDoH3WarningInvalidPath(
    private val service: String
) : Thunk<String> {
    override fun invoke(): String =
        "[DoH3] Invalid service path upstream=${KLLogManager.redactedString(service, 160)}"
}
