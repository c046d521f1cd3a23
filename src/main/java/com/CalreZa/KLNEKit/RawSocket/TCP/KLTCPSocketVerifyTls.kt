/*
 * Runs the TLS handshake and rethrows any SSLException. A certificate failure on a still-active
 * generation is first logged at warning and developer levels, each only if the file log level
 * admits it and log sections are not off.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

internal fun KLTCPSocket.verifyTls(
    tls: SSLSocket,
    generation: Long,
    tlsPeerName: String,
) {
    // Gives the handshake's blocking reads a 30-second timeout.
    tls.soTimeout = 30_000
    try {
        tls.startHandshake()
    } catch (error: SSLException) {
        if (isGenerationActive(generation) && isCertificateFailure(error)) {
            val manager = KLLogManager
            val warningLevel = KLLogLevel.Warning
            // A level is logged only when its priority is at most the file log level's priority.
            if (warningLevel.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "TLS certificate verification failed for $tlsPeerName" }, warningLevel)
            }
            val developerLevel = KLLogLevel.Developer
            if (developerLevel.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "TLS verification peer=$tlsPeerName error=${error.message}" }, developerLevel)
            }
        }
        // The exception is rethrown whether or not it was logged.
        throw error
    }
}
