/*
 * Lets HTTP/2 write through Noise: each outgoing block is encrypted, then written to the control
 * transport, which close also shuts.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class KLNoiseH2Transport(
    private val noise: KLTailscaleNoise,
    private val transport: KLControlTransport
): KLH2ByteTransport {
    override fun send(bytes: ByteArray) {
        this.transport.write(this.noise.encrypt(bytes))
    }

    override fun close() {
        this.transport.close()
    }
}
