package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: NOTIFY
 *
 * Message:
 *
 * HOST FILE Rule(${imported.size}) Loaded
 */
class KLDNSManagerImportDNSFromHostFileNotify1(
    private val imported: List<*>
) : Thunk<String> {
    /**
     * imported.size gives the rule count; an empty list prints Rule(0).
     */
    override fun invoke(): String = "HOST FILE Rule(${imported.size}) Loaded"
}
