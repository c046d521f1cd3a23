/*
 * Builds the TCP backend for the TUN runtime, choosing the implementation from the config's TCP
 * backend mode. Default always passes KLLwIPNative as the native layer, while createDefault lets a
 * caller supply a different one. The packet writer is handed unchanged to whichever backend is
 * built.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Core.KLTUNRuntimeConfig
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import com.CalreZa.KLNEKit.Utils.KLLwIPTunNative

interface KLTUNTCPBackendFactory {
    fun create(
        config: KLTUNRuntimeConfig,
        packetWriter: (ByteArray, Int) -> Unit
    ): KLTUNTCPBackend

    companion object {
        /**
         * A stateless shared factory, so every create call builds a fresh backend.
         */
        val Default: KLTUNTCPBackendFactory = object : KLTUNTCPBackendFactory {
            override fun create(
                config: KLTUNRuntimeConfig,
                packetWriter: (ByteArray, Int) -> Unit
            ): KLTUNTCPBackend {
                return createDefault(KLLwIPNative, config, packetWriter)
            }
        }

        fun createDefault(
            native: KLLwIPTunNative,
            config: KLTUNRuntimeConfig,
            packetWriter: (ByteArray, Int) -> Unit
        ): KLTUNTCPBackend {
            // The when has no else branch, so it covers every mode, and adding a new mode will not
            // compile until it gets a branch here.
            return when (config.tcpBackendMode) {
                // The shim looks up the manager's current session opener each time it needs one.
                KLTUNTCPBackendMode.KOTLIN_SHIM_FOR_TESTS -> KLTUNKotlinTCPBackend(
                    packetWriter,
                    { KLTUNManager.tcpSessionOpener }
                )

                // Only the lwIP backend receives the native layer and the full config.
                KLTUNTCPBackendMode.LWIP -> KLLwIPTUNBackend(
                    native,
                    packetWriter,
                    config
                )
            }
        }
    }
}
