package com.CalreZa.KLNEKit.RawSocket.SSH

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException

import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.keepalive.KeepAliveRunner
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.common.Factory
import net.schmizz.sshj.common.SSHException
import net.schmizz.sshj.connection.channel.OpenFailException
import net.schmizz.sshj.transport.verification.FingerprintVerifier
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.transport.verification.PromiscuousVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive
import net.schmizz.sshj.userauth.method.AuthMethod
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.AuthPublickey
import net.schmizz.sshj.userauth.password.PasswordUtils

/**
 * The sshj implementation of [KLSSHSession]: one SSH connection that carries the direct channels
 * of every socket of a policy. connect runs on its own thread and reports to the delegate; the
 * session disconnects itself once it has carried no channel for the idle timeout.
 */
class KLSSHJSession : KLSSHSession {
    private val lock = Any()
    private var client: SSHClient? = null
    private val channels = LinkedHashSet<KLSSHJChannel>()
    private var idleMonitor: KLSSHIdleTimeoutMonitor? = null

    @Volatile
    private var state = State.Idle

    @Volatile
    private var delegate: KLSSHSessionDelegate? = null

    @Volatile
    private var underlyingProxy: KLAdapterFactory? = null

    private enum class State { Idle, Connecting, Connected, Disconnected }

    override fun isAvailable(): Boolean = true

    override fun isConnected(): Boolean = state == State.Connected

    override fun isConnecting(): Boolean = state == State.Connecting

    override fun isDisconnected(): Boolean = state == State.Disconnected

    override fun getDelegate(): KLSSHSessionDelegate? = delegate

    override fun setDelegate(delegate: KLSSHSessionDelegate?) {
        this.delegate = delegate
    }

    override fun getUnderlyingProxy(): KLAdapterFactory? = underlyingProxy

    override fun setUnderlyingProxy(factory: KLAdapterFactory?) {
        underlyingProxy = factory
    }

    override fun connect(
        host: String,
        port: Int,
        username: String,
        password: String,
        publicKey: String,
        privateKey: String,
        expectedSSHFingerprints: List<String>,
        options: KLSSHSessionOptions,
    ) {
        synchronized(lock) {
            if (state == State.Connecting || state == State.Connected) return
            state = State.Connecting
        }
        Thread {
            val error = try {
                val connected = open(host, port, username, password, publicKey, privateKey, expectedSSHFingerprints, options)
                synchronized(lock) {
                    if (state != State.Connecting) {
                        runCatching { connected.disconnect() }
                        return@Thread
                    }
                    client = connected
                    state = State.Connected
                    idleMonitor = KLSSHIdleTimeoutMonitor(
                        options.idleTimeout * 1000L,
                        isIdle = { hasNoChannels() },
                        onIdle = { disconnectOnIdle() },
                    ).also { it.touch() }
                }
                null
            } catch (e: Exception) {
                sshErrorFor(e)
            }
            if (error == null) {
                delegate?.sshSessionDidConnect(this)
            } else {
                val wasConnecting = synchronized(lock) { (state == State.Connecting).also { state = State.Disconnected } }
                if (wasConnecting) delegate?.sshSessionDidDisconnect(this, error)
            }
        }.apply {
            name = "KL.SSHJ.Connect"
            isDaemon = true
        }.start()
    }

    private fun open(
        host: String,
        port: Int,
        username: String,
        password: String,
        publicKey: String,
        privateKey: String,
        expectedSSHFingerprints: List<String>,
        options: KLSSHSessionOptions,
    ): SSHClient {
        val config = DefaultConfig()
        if (options.keepalive > 0) config.keepAliveProvider = KeepAliveProvider.KEEP_ALIVE
        config.cipherFactories = chosen(config.cipherFactories, options.ciphers)
        config.macFactories = chosen(config.macFactories, options.macs)
        config.keyExchangeFactories = chosen(config.keyExchangeFactories, options.kexAlgorithms)
        val ssh = SSHClient(config)
        ssh.setSocketFactory(KLSSHProtectedSocketFactory)
        ssh.setConnectTimeout(UPSTREAM_CONNECT_TIMEOUT_MILLIS)
        ssh.addHostKeyVerifier(hostKeyVerifier(expectedSSHFingerprints, options.serverFingerprintConfigured))
        try {
            ssh.connect(host, port)
            if (options.keepalive > 0) {
                val keepAlive = ssh.connection.keepAlive
                keepAlive.keepAliveInterval = options.keepalive
                if (options.keepaliveCount > 0) (keepAlive as? KeepAliveRunner)?.maxAliveCount = options.keepaliveCount
            }
            if (options.compression) ssh.useCompression()
            ssh.auth(username, authMethods(ssh, password, publicKey, privateKey, options))
            return ssh
        } catch (e: Exception) {
            runCatching { ssh.disconnect() }
            throw e
        }
    }

    private fun authMethods(
        ssh: SSHClient,
        password: String,
        publicKey: String,
        privateKey: String,
        options: KLSSHSessionOptions,
    ): List<AuthMethod> {
        val methods = ArrayList<AuthMethod>()
        val keyPair = KLSSHKeyPair(publicKey, privateKey)
        val key = keyPair.normalizedPrivateKey
        if (key.isNotEmpty()) {
            methods += AuthPublickey(ssh.loadKeys(key, keyPair.publicKey.ifEmpty { null }, null))
        }
        if (password.isNotEmpty()) {
            methods += AuthPassword(PasswordUtils.createOneOff(password.toCharArray()))
            if (options.keyboardInteractive) {
                methods += AuthKeyboardInteractive(PasswordChallengeResponseProvider(password, null))
            }
        }
        return methods
    }

    override fun openDirectChannel(
        destinationHost: String,
        destinationPort: Int,
        delegate: KLSSHChannelDelegate,
    ): KLSSHChannel? {
        val ssh = synchronized(lock) { if (state == State.Connected) client else null } ?: return null
        val direct = try {
            ssh.newDirectConnection(destinationHost, destinationPort)
        } catch (e: Exception) {
            return null
        }
        val channel = KLSSHJChannel(
            direct,
            delegate,
            onActivity = { touchActivity() },
            onClose = { removeChannelAndTouchActivity(it) },
        )
        synchronized(lock) { channels += channel }
        touchActivity()
        return channel
    }

    override fun disconnect() {
        val (ssh, open) = synchronized(lock) {
            if (state == State.Disconnected) return
            state = State.Disconnected
            idleMonitor?.stop()
            idleMonitor = null
            val ssh = client
            client = null
            val open = channels.toList()
            channels.clear()
            ssh to open
        }
        open.forEach { it.close() }
        runCatching { ssh?.disconnect() }
        delegate?.sshSessionDidDisconnect(this, null)
    }

    private fun hasNoChannels(): Boolean = synchronized(lock) { channels.isEmpty() }

    private fun disconnectOnIdle() {
        if (hasNoChannels()) disconnect()
    }

    private fun touchActivity() {
        idleMonitor?.touch()
    }

    private fun removeChannelAndTouchActivity(channel: KLSSHJChannel) {
        synchronized(lock) { channels.remove(channel) }
        touchActivity()
    }

    companion object {
        /** Thirty seconds for the upstream connect and the SSH handshake. */
        private const val UPSTREAM_CONNECT_TIMEOUT_MILLIS = 30_000

        private fun <T> chosen(available: List<Factory.Named<T>>, names: List<String>): List<Factory.Named<T>> {
            if (names.isEmpty()) return available
            val wanted = names.map { it.trim().lowercase() }.toSet()
            return available.filter { it.name.lowercase() in wanted }.ifEmpty { available }
        }

        private fun hostKeyVerifier(fingerprints: List<String>, configured: Boolean): HostKeyVerifier {
            if (!configured) return PromiscuousVerifier()
            // Entries that pin no digest are left out, so with none usable every host key fails.
            val verifiers = fingerprints.mapNotNull { KLSSHHostKeyPin.pinnedDigest(it).digest }.mapNotNull {
                runCatching { FingerprintVerifier.getInstance(it) }.getOrNull()
            }
            return object : HostKeyVerifier {
                override fun verify(hostname: String?, port: Int, key: java.security.PublicKey?): Boolean =
                    verifiers.any { it.verify(hostname, port, key) }

                override fun findExistingAlgorithms(hostname: String?, port: Int): List<String> = emptyList()
            }
        }

        /** Maps a failure of sshj or of the socket under it to the [KLSSHError] delegates get. */
        fun sshErrorFor(e: Exception): Exception {
            if (e is KLSSHError) return e
            val code = when {
                e is UserAuthException -> KLSSHErrorCode.AuthenticationFailed
                e is SSHException && e.disconnectReason == DisconnectReason.HOST_KEY_NOT_VERIFIABLE -> KLSSHErrorCode.HostKeyVerificationFailed
                e is OpenFailException -> KLSSHErrorCode.ChannelOpenFailed
                e is ConnectException || e is UnknownHostException -> KLSSHErrorCode.ConnectionFailed
                e is SSHException -> KLSSHErrorCode.ConnectionFailed
                e is IOException -> KLSSHErrorCode.ChannelIOFailed
                else -> KLSSHErrorCode.Unknown
            }
            return KLSSHError(code, e.message ?: e.javaClass.simpleName, e)
        }
    }
}
