package com.CalreZa.KLNEKit.RawSocket.SSH

/**
 * Makes the sessions of SSH policies: the sshj one when sshj is on the class path, else one that
 * fails every connect with RuntimeUnavailable.
 */
object KLSSHSessionProvider {
    private val sshjAvailable: Boolean by lazy {
        runCatching { Class.forName("net.schmizz.sshj.SSHClient") }.isSuccess
    }

    fun create(): KLSSHSession = if (sshjAvailable) KLSSHJSession() else KLUnavailableSSHSession()
}
