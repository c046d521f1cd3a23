/*
 * Contract for pinging a host, with timeout defaulting to 5000.
 */
package com.CalreZa.KLNEKit.Network.Ping

interface KLICMPPingProvider
{
    fun ping(host: String, timeout: Int = 5000): KLPingResult
}
