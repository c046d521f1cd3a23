/*
 * Produces on demand the warning that a LOUDS index is unusable and its sibling loads through
 * SQLite, showing only the last path segment of each.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.File

class LocalPayloadSourceWarning(private val path: String, private val sibling: String) : Function0<String> {
    override fun invoke() =
        "LOUDS DOMAIN-SET index ${KLLogManager.boundedString(File(path).name, 96)} is unusable; loading ${KLLogManager.boundedString(File(sibling).name, 96)} through the SQLite index"
}
