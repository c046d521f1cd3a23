package com.CalreZa.KLNEKit.Daemon

/** One upstream node of the daemon's settings (nodes.json), written as a mono or monolite policy. */
data class KLDaemonNode(
    var id: String = "",
    var name: String = "",
    var type: String = "mono",
    var enabled: Boolean = true,
    var host: String = "",
    var port: Int = 443,
    var serverPSK: String = "",
    var userPSK: String = "",
    var method: String = "",
    var tls: Boolean = true,
    var sni: String = "",
    var path: String = KLDaemonProfile.DEFAULT_PATH,
    var downloadMode: String = "stream",
    var opPaths: String = "",
    var skipVerify: Boolean = false,
    var http1: Boolean = false,
    var udpPort: String = "",
    var asciiFirstRequest: Boolean = true,
    var udpHopPorts: String = "",
    var udpHopInterval: String = "",
    var udpHopGrace: Int = 0,
    var identityContext: String = "",
    var sessionContext: String = "",
) {
    /** The policy type token: "mono" or "monolite" (a blank type is mono). */
    fun normalizedType(): String = type.trim().lowercase().ifEmpty { "mono" }

    /** Both keys decode to 32 bytes (the aes-256 method). */
    fun hasLongPSKs(): Boolean =
        KLDaemonProfile.decodedKeyLength(serverPSK) == 32 && KLDaemonProfile.decodedKeyLength(userPSK) == 32
}
