/*
 * Produces, only when invoked, a warning for an upstream with a rejected service path; the service
 * goes through redactedString with argument 160.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.functions.Function0

class QueryDoh3InvalidPathWarning(
    private val service: String,
) : Function0<String> {
    override fun invoke(): String {
        return "[DoH3] Invalid service path" +
            " upstream=${KLLogManager.redactedString(service, 160)}"
    }
}
