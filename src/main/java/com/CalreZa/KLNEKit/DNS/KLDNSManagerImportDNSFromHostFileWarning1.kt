package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: WARNING
 *
 * Message:
 *
 * Read configuration file fail error: ${e.message}
 */
class KLDNSManagerImportDNSFromHostFileWarning1(
    private val e: Exception
) : Function0<String> {
    /**
     * A null exception message prints as the text null.
     */
    override fun invoke(): String = "Read configuration file fail error: ${e.message}"
}
