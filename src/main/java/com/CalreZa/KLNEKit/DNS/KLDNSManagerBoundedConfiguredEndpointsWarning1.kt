package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * $label endpoint list truncated: $dropped configured entries dropped beyond the 64-per-transport cap
 */
class KLDNSManagerBoundedConfiguredEndpointsWarning1(
    private val label: kotlin.String,
    private val dropped: Int
) : Thunk<String> {
    /**
     * The 64 is fixed in the text; dropped is printed as given.
     */
    override fun invoke(): String =
        "$label endpoint list truncated: $dropped configured entries dropped beyond the 64-per-transport cap"
}
