/*
 * Builds the DoH3 connection-failure warning only when invoke runs, passing both the service and
 * the exception through KLLogManager with argument 160.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryDoh3ConnectFailWarning(
    private val service: String,
    private val error: Exception,
) : Function0<String> {
    override fun invoke(): String {
        return "[DoH3] connection failed" +
            " upstream=${KLLogManager.redactedString(service, 160)}" +
            " error=${KLLogManager.errorSummary(error, 160)}"
    }
}
