/*
 * Builds the warning that GEOIP rules will not match because no GEOIP database is open, listing
 * candidates.
 */
package com.CalreZa.KLNEKit.Manager

class GeoIpNoDatabaseLog(private val candidates: String) : () -> String {
    override fun invoke() =
        "Profile has GEOIP rules but no GEOIP database is open ($candidates); those rules will not match"
}
