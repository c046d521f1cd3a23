/*
 * Builds the DoH3 connection-failure warning from the upstream service and the caught exception,
 * only when invoke runs.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class QueryDoH3WarningConnectionFailed(
    private val service: String,
    private val error: Exception
) : Function0<String> {
    override fun invoke(): String {
        val upstream = KLLogManager.redactedString(service, 160)
        // This local `error` shadows the property, so `this.error` is what reaches the exception
        // instead of the new summary string.
        val error = KLLogManager.errorSummary(this.error, 160)
        return "[DoH3] connection failed upstream=$upstream error=$error"
    }
}
