/*
 * Maps network kinds in both directions: it parses a type name, ignoring case, into a kind, and
 * converts a system network type into one. Anything it does not recognise becomes Unknown.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Network.KLSystemNetworkType

import java.util.Locale

enum class KLNetworkIdentityKind(val typeName: String?) {
    Unknown(null),
    WiFi("WIFI"),
    Cellular("CELLULAR"),
    Wired("WIRED");

    companion object {
        fun forTypeName(value: String?): KLNetworkIdentityKind {
            // Using Locale.ROOT makes the match the same in every device locale, so "wifi" always
            // maps to WiFi; a null value falls through to Unknown.
            return when (value?.uppercase(Locale.ROOT)) {
                "WIFI" -> WiFi
                "CELLULAR" -> Cellular
                "WIRED" -> Wired
                else -> Unknown
            }
        }

        fun forSystemType(type: KLSystemNetworkType): KLNetworkIdentityKind {
            return when (type) {
                KLSystemNetworkType.WiFi -> WiFi
                KLSystemNetworkType.Cellular -> Cellular
                KLSystemNetworkType.WiredEthernet -> Wired
                else -> Unknown
            }
        }
    }
}
