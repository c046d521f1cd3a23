/*
 * Client USB provider for runtimes without a tunnel transport: start reports the reason through
 * the manager's disconnectBlock when one is set and returns null, and stop does nothing.
 */
package com.CalreZa.KLNEKit.Communication

/**
 * Reports that the platform has no USB tunnel transport.
 */
public object KLUnavailableComUSBClientProvider : KLComUSBClientProvider {

    override fun start(
        port: Int,
        password: String,
        manager: KLComClientManager
    ): KLComConnection? {
        manager.disconnectBlock?.invoke(
            "COM[USB] transport requires a platform PTChannel provider and is not available in the JVM runtime"
        )
        return null
    }

    override fun stop() = Unit
}
