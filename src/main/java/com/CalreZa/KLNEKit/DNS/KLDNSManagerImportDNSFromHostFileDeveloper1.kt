/*
 * Holds a developer log message and returns the captured content unchanged whenever invoked.
 */
package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: DEVELOPER
 *
 * Message:
 * $content
 */
class KLDNSManagerImportDNSFromHostFileDeveloper1(
    private val content: String
) : Thunk<String> {
    override fun invoke(): String = content
}
