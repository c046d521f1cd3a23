package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.Utils.KLUtils

class KLWireGuardAllowedDestinations private constructor(
    private val destinations: List<KLWireGuardAllowedDestination>,
    private val unrestricted: Boolean
) {
    companion object {
        fun compile(
            allowedIPs: List<String>?,
            reportUnparsable: (String) -> Unit = {}
        ): KLWireGuardAllowedDestinations {
            // No AllowedIPs at all carries everything;
            if (allowedIPs.isNullOrEmpty()) return KLWireGuardAllowedDestinations(emptyList(), true)
            val compiled = ArrayList<KLWireGuardAllowedDestination>()
            var allowsIPv4 = false
            var allowsIPv6 = false
            for (value in allowedIPs) {
                // The full default-route pair, i.e. 0.0.0.0/0 plus ::/0, together carries every
                // destination, so once both are present the set is unrestricted;
                if (value == "0.0.0.0/0") allowsIPv4 = true
                if (value == "::/0") allowsIPv6 = true
                val destination = KLWireGuardAllowedDestination.parse(value)
                if (destination == null) {
                    // Unparsable entries are reported and skipped;
                    reportUnparsable(value)
                    continue
                }
                compiled.add(destination)
            }
            // Full tunneling survives only when both families' defaults are active;
            if (allowsIPv4 && allowsIPv6) return KLWireGuardAllowedDestinations(emptyList(), true)
            return KLWireGuardAllowedDestinations(compiled, false)
        }
    }

    fun carries(address: String?): Boolean {
        if (unrestricted) return true
        // An empty set carries nothing;
        if (destinations.isEmpty()) return false
        // A restricted, non-empty set lets null, empty and non-IP addresses through. Only IP
        // literals are matched against the ranges.
        if (address.isNullOrEmpty()) return true
        if (!KLUtils.isIP(address)) return true
        return destinations.any { it.carries(address) }
    }

    val carriesEverything: Boolean
        get() = unrestricted
}
