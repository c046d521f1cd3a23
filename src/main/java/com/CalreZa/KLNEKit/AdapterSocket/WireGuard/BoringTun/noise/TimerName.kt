/*
 * Enumerates the timers a tunnel can set or read, one entry per timestamp.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/** Identifies which timer to modify. */
enum class TimerName {
    timeCurrent,
    timeSessionEstablished,
    timeLastHandshakeStarted,
    timeLastPacketReceived,
    timeLastPacketSent,
    timeLastDataPacketReceived,
    timeLastDataPacketSent,
    timeCookieReceived,
    timePersistentKeepalive;

    companion object {
        /**
         * Nine, computed from values() once when the companion object loads.
         */
        val count: Int = values().size
    }
}
