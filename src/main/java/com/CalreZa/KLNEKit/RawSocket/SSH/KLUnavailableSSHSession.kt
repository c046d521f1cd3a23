/*
 * Stands in for an SSH session when no runtime exists. Every state query returns false, connecting
 * only reports failure to the delegate, and no channel is ever opened.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH

class KLUnavailableSSHSession : KLSSHSession {
    private var delegate: KLSSHSessionDelegate? = null

    override fun isAvailable(): Boolean = false
    override fun isConnected(): Boolean = false
    override fun isConnecting(): Boolean = false
    /**
     * Disconnected is also false, so callers see this session in none of the three states.
     */
    override fun isDisconnected(): Boolean = false
    override fun getDelegate(): KLSSHSessionDelegate? = delegate
    override fun setDelegate(delegate: KLSSHSessionDelegate?) {
        this.delegate = delegate
    }

    override fun connect(
        host: String,
        port: Int,
        username: String,
        password: String,
        publicKey: String,
        privateKey: String,
        fingerPrints: List<String>,
        options: KLSSHSessionOptions
    ) {
        // The failure is reported directly inside connect. With no delegate set, the call does
        // nothing, and all arguments are ignored.
        delegate?.sshSessionDidDisconnect(
            this,
            KLSSHError(KLSSHErrorCode.RuntimeUnavailable, "SSH runtime is not available")
        )
    }

    override fun disconnect() = Unit

    override fun openDirectChannel(
        targetHost: String,
        port: Int,
        delegate: KLSSHChannelDelegate
    ): KLSSHChannel? = null
}
