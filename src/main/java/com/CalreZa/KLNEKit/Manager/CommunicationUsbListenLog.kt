/*
 * Builds the log line for a failed USB listen on the configured controller USB port, with the
 * exception passed through errorSummary at limit 160.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLConfiguration

class CommunicationUsbListenLog(
    private val configuration: KLConfiguration,
    private val e: Exception
) : () -> String {
    override fun invoke() =
        "communication USB listen on port ${configuration.controllerUSBPort} failed: " +
                KLLogManager.errorSummary(e, 160)
}
