/*
 * Represents the network the device is on (its kind, Wi-Fi SSID and BSSID, router IP and cellular
 * type) as a value compared through one derived key string. Instances come only from the
 * companion's `of`, which drops fields that do not apply to the kind, turns empty strings into
 * null and uppercases the BSSID. Two reports of the same network that differ only in BSSID case or
 * in empty versus missing fields therefore compare equal.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

/**
 * Network identity value type.
 */
class KLNetworkIdentity private constructor(
    val kind: KLNetworkIdentityKind,
    val SSID: String?,
    val BSSID: String?,
    val routerIP: String?,
    val cellularType: String? = null,
) {
    /**
     * Joins the kind ordinal and the fields with `|`, writing null as empty; e.g. Wi-Fi with SSID
     * `home` and no other fields gives `n|home|||`, where n is the kind's ordinal.
     */
    val key: String = "${kind.ordinal}|${SSID ?: ""}|${BSSID ?: ""}|${routerIP ?: ""}|${cellularType ?: ""}"

    val onWifi: Boolean get() = kind == KLNetworkIdentityKind.WiFi
    val typeName: String? get() = kind.typeName

    /**
     * Equality and hashing both use key alone, so they always agree.
     */
    override fun equals(other: Any?): Boolean = (other is KLNetworkIdentity) && other.key == key
    override fun hashCode(): Int = key.hashCode()
    override fun toString(): String {
        val label = typeName ?: "UNKNOWN"
        return "<KLNetworkIdentity $label ssid=${SSID ?: "-"} bssid=${BSSID ?: "-"} router=${routerIP ?: "-"} cellular=${cellularType ?: "-"}>"
    }

    companion object {
        fun unknown(): KLNetworkIdentity = of(KLNetworkIdentityKind.Unknown)

        fun of(
            kind: KLNetworkIdentityKind,
            SSID: String? = null,
            BSSID: String? = null,
            routerIP: String? = null,
            cellularType: String? = null,
        ): KLNetworkIdentity {
            // SSID and BSSID are kept only for WiFi and cellularType only for Cellular; routerIP
            // is kept for every kind.
            val processedSSID = if (kind == KLNetworkIdentityKind.WiFi) SSID?.takeIf { it.isNotEmpty() } else null
            val processedBSSID = if (kind == KLNetworkIdentityKind.WiFi) {
                BSSID?.takeIf { it.isNotEmpty() }?.uppercase()  // Normalize to uppercase
            } else null
            val processedRouter = routerIP?.takeIf { it.isNotEmpty() }
            val processedCellular = if (kind == KLNetworkIdentityKind.Cellular) cellularType?.takeIf { it.isNotEmpty() } else null
            return KLNetworkIdentity(kind, processedSSID, processedBSSID, processedRouter, processedCellular)
        }
    }
}
