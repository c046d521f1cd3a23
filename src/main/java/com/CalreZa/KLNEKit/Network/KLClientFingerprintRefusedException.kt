/*
 * An IOException whose message quotes the refused fingerprint name, bounded through
 * KLLogManager.boundedString with a limit of 64.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogManager
import java.io.IOException

class KLClientFingerprintRefusedException(
    fingerprintName: String,
) : IOException("unsupported client fingerprint '${KLLogManager.boundedString(fingerprintName, 64)}'; the connection is refused")
