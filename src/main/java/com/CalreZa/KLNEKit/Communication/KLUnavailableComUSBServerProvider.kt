/*
 * Server USB provider for runtimes without a tunnel transport: start logs the reason at Warning
 * level and returns null without using the manager, and stop does nothing.
 */
package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * Reports that the platform has no USB tunnel transport.
 */
public object KLUnavailableComUSBServerProvider : KLComUSBServerProvider {
    override fun start(
        port: Int,
        password: String?,
        manager: KLComServerManager
    ): KLComConnection? {
        val level = KLLogLevel.Warning
        // The message is logged only when Warning's priority does not exceed the file log level's
        // priority and the log section mask is not the None mask.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(
                { "COM[USB] transport requires a platform PTChannel provider and is not available in the JVM runtime" },
                level
            )
        }
        return null
    }

    override fun stop() = Unit
}
