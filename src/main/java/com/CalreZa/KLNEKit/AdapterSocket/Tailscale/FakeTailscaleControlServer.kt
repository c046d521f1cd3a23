/*
 * Plays the responder side of the Noise handshake with a freshly generated machine key at
 * capability version 121: handleMsg1 keeps the initiator's message 1 and returns message 2 from
 * one shared session.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class FakeTailscaleControlServer() {
    private var msg1: ByteArray? = null

    val machineKeyPair = KLTailscaleKey.generate(type = KLTailscaleKeyType.Machine)

    private val noise = KLTailscaleNoise.responder(serverPrivateKey = machineKeyPair.privateRaw, capVer = CAP_VER)
    var earlyNoiseSent: Boolean = false

    val responderNoise: KLTailscaleNoise
        get() = noise

    fun handleMsg1(msg1: ByteArray): ByteArray {
        this.msg1 = msg1
        return noise.readMessage1AndWriteMessage2(msg1)
    }

    companion object {
        const val CAP_VER: Int = 121
    }
}
