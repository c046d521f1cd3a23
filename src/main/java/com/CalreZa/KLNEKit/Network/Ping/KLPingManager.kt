/*
 * Runs ICMP and TCP pings and returns each outcome as a KLPingResult, either synchronously or
 * through a callback. ICMP goes through the shared icmpProvider, which stays a
 * KLUnavailableICMPPingProvider until installDefaultICMPProvider picks one in this order: the
 * first ServiceLoader provider, a native-first provider with a system-command fallback, the
 * system-command provider alone, and finally the unavailable one again. TCP pings call KLTcpPing
 * and turn its sentinel return values into result types. The callback overloads run the blocking
 * call on a named daemon thread, log the result at Developer level when file logging allows it,
 * and then invoke the callback on that thread.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.util.ServiceLoader

object KLPingManager {
    /**
     * Builds the primary provider that installDefaultICMPProvider wraps in
     * KLNativeFirstICMPPingProvider; it can be replaced before installing.
     */
    var defaultNativeICMPProviderFactory: () -> KLICMPPingProvider = KLPingManager::createDefaultNativeICMPProvider
    /**
     * Passed to the native-first provider as its fallback, and also called directly when building
     * the native-first provider throws.
     */
    var defaultICMPProviderFactory: () -> KLICMPPingProvider = KLPingManager::createDefaultICMPProvider
    /**
     * Only the first provider in this sequence is used, and only when installDefaultICMPProvider
     * runs.
     */
    var icmpProviderLoader: () -> Sequence<KLICMPPingProvider> = KLPingManager::defaultICMPProviderLoader

    /**
     * Until installDefaultICMPProvider runs, or after resetICMPProvider, every icmpPing call goes
     * to the unavailable provider.
     */
    var icmpProvider: KLICMPPingProvider = KLUnavailableICMPPingProvider()

    /**
     * Blocks the calling thread for as long as the provider takes, so UI code should use the
     * callback overload.
     */
    fun icmpPing(host: String, timeout: Int = 5000): KLPingResult {
        return icmpProvider.ping(host, timeout)
    }

    fun tcpPing(host: String, port: Int, timeout: Int = 5000): KLPingResult {
        // KLTcpPing reports failures as sentinels: -2 becomes Timeout and -1 becomes NotReachable,
        // both with latency -1. Any other value is treated as the latency, so 37 gives OK with 37.
        return when (val latency = KLTcpPing.ping(host, port, timeout)) {
            -2L -> KLPingResult(
                type = KLPingResultType.Timeout,
                latency = -1
            )

            -1L -> KLPingResult(
                type = KLPingResultType.NotReachable,
                latency = -1
            )

            else -> KLPingResult(
                type = KLPingResultType.OK,
                latency = latency
            )
        }
    }

    fun icmpPing(host: String, timeout: Int = 5000, complete: (KLPingResult) -> Unit) {
        // The callback runs on this new thread, not on the caller's thread. Daemon status keeps a
        // pending ping from holding the JVM open.
        Thread {
            icmpPingAndComplete(host, timeout, complete)
        }.apply {
            setName("KL.ICMPPing.$host")
            setDaemon(true)
        }.start()
    }

    private fun icmpPingAndComplete(host: String, timeout: Int, complete: (KLPingResult) -> Unit) {
        val result = icmpPing(host = host, timeout = timeout)
        val level = KLLogLevel.Developer
        // Logging happens only when the Developer level falls within the file log threshold and
        // some log section is enabled. The message is passed as a lambda.
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "ICMP ping $host -> ${result.type} (${result.latency}ms)" }, level)
        }
        // The callback is called after logging and on the worker thread.
        complete(result)
    }

    fun tcpPing(host: String, port: Int, timeout: Int = 5000, complete: (KLPingResult) -> Unit) {
        Thread {
            tcpPingAndComplete(complete, host, port, timeout)
        }.apply {
            setName("KL.Ping.$host:$port")
            setDaemon(true)
        }.start()
    }

    private fun tcpPingAndComplete(
        complete: (KLPingResult) -> Unit,
        host: String,
        port: Int,
        timeout: Int
    ) {
        val result = tcpPing(host = host, port = port, timeout = timeout)
        val level = KLLogLevel.Developer
        if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
            KLLogManager.logFromCaller({ "TCP ping $host:$port -> ${result.type} (${result.latency}ms)" }, level)
        }
        complete(result)
    }

    private fun defaultICMPProviderLoader(): Sequence<KLICMPPingProvider> {
        return ServiceLoader.load(KLICMPPingProvider::class.java).asSequence()
    }

    private fun createDefaultNativeICMPProvider(): KLNativeICMPPingProvider {
        return KLNativeICMPPingProvider()
    }

    private fun createDefaultICMPProvider(): KLSystemCommandICMPPingProvider {
        return KLSystemCommandICMPPingProvider()
    }

    fun installDefaultICMPProvider() {
        // Throwables are caught, but Errors other than ServiceConfigurationError are rethrown. A
        // broken service configuration therefore falls back to the built-in providers, while other
        // Errors still propagate.
        val loadedProvider = try {
            icmpProviderLoader.invoke().firstOrNull()
        } catch (e: Throwable) {
            if (e is Error && e !is java.util.ServiceConfigurationError) throw e
            null
        }
        // The native-first provider is built only when no loaded provider exists. Its fallback
        // factory is passed uncalled.
        icmpProvider = loadedProvider ?: try {
            KLNativeFirstICMPPingProvider(
                nativeProvider = defaultNativeICMPProviderFactory.invoke(),
                fallbackProviderFactory = defaultICMPProviderFactory
            )
        } catch (e: Exception) {
            // This is reached when the native factory or the wrapper constructor throws an
            // Exception. Errors are not caught here.
            try {
                defaultICMPProviderFactory.invoke()
            } catch (e1: Exception) {
                KLUnavailableICMPPingProvider()
            }
        }
    }

    /**
     * After this, ICMP pings report unavailable until installDefaultICMPProvider is called again.
     * defaultICMPProviderFactory keeps whatever value was set earlier.
     */
    fun resetICMPProvider() {
        icmpProvider = KLUnavailableICMPPingProvider()
        defaultNativeICMPProviderFactory = KLPingManager::createResetNativeICMPProvider
        icmpProviderLoader = KLPingManager::createResetICMPProviderLoader
    }

    private fun createResetNativeICMPProvider(): KLNativeICMPPingProvider {
        return KLNativeICMPPingProvider()
    }

    private fun createResetICMPProviderLoader(): Sequence<KLICMPPingProvider> {
        return ServiceLoader.load(KLICMPPingProvider::class.java).asSequence()
    }
}
