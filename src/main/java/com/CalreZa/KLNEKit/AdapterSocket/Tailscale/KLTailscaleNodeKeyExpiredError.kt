/*
 * Runtime exception signalling an expired node key, carrying the old key's hex.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class KLTailscaleNodeKeyExpiredError(val oldNodeKeyHex: String) : RuntimeException("NodeKey expired; rotation scheduled")
