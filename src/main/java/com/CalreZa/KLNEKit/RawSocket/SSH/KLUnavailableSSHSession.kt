package com.CalreZa.KLNEKit.RawSocket.SSH

class KLUnavailableSSHSession : KLSSHSession {
    override val isAvailable: Boolean = false
    override val isConnected: Boolean = false
    override val isConnecting: Boolean = false
    override val isDisconnected: Boolean = false
    override var delegate: KLSSHSessionDelegate? = null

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
        // Failure is reported synchronously inside connect; with no delegate set, the call has no
        // visible effect.
        delegate?.sshSessionDidDisconnect(
            this,
            KLSSHError(KLSSHErrorCode.RuntimeUnavailable, "SSH runtime is not available")
        )
    }

    override fun disconnect() = Unit

    /**
     * Always null; the channel delegate passed here is never called.
     */
    override fun openDirectChannel(
        targetHost: String,
        port: Int,
        delegate: KLSSHChannelDelegate
    ): KLSSHChannel? = null
}
