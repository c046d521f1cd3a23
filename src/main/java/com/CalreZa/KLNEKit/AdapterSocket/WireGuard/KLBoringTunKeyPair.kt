/*
 * Holds a Base64 private key together with the public key generated from the same pair.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

data class KLBoringTunKeyPair(val privateKey: String, val publicKey: String)
