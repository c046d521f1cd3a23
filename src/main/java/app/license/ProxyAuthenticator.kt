package app.license

import java.net.Authenticator
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.PasswordAuthentication
import java.util.concurrent.atomic.AtomicInteger

/**
 * Supplies the credentials of the proxy that [withProxy] is running with.
 *
 * Prompts are counted so that each one is answered with the next configured credential pair.
 */
internal object ProxyAuthenticator : Authenticator() {
    /** The proxy being negotiated and its resolved local address, or null outside [withProxy]. */
    @Volatile
    private var pendingCredentials: Pair<ChuteEngineProxy, InetAddress?>? = null
    private var installed = false
    private val lock = Any()
    private val attemptCounter = AtomicInteger(0)

    /**
     * Runs [block] while [proxy] is the active outbound, then reports the number of credential
     * prompts to [onFinished] and clears the binding.
     */
    fun <T> withProxy(proxy: ChuteEngineProxy, onFinished: (Int) -> Unit, block: () -> T): T {
        // The lock is held for the whole block, so only one proxy binding exists at a time and the
        // counter belongs to a single call.
        synchronized(lock) {
            // Only a loopback or locally bound address is accepted for the proxy host.
            val address = runCatching {
                val resolved = InetAddress.getByName(proxy.host)
                // An unresolvable host, or one that is neither loopback nor a local interface
                // address, leaves the address null. Every prompt is then refused.
                if (!resolved.isLoopbackAddress && NetworkInterface.getByInetAddress(resolved) == null) null else resolved
            }.getOrNull()
            pendingCredentials = Pair(proxy, address)
            attemptCounter.set(0)
            // The default authenticator is installed once per process and stays installed. Outside
            // withProxy it answers null.
            if (proxy.credentials.isNotEmpty()) {
                synchronized(this) {
                    if (!installed) {
                        Authenticator.setDefault(this)
                        installed = true
                    }
                }
            }
            try {
                return block()
            } finally {
                // This runs even when the block throws, and before the binding is cleared.
                onFinished(attemptCounter.get())
                pendingCredentials = null
                attemptCounter.set(0)
            }
        }
    }

    /** Answers only for this exact endpoint, and hands out at most the configured credential count. */
    override fun getPasswordAuthentication(): PasswordAuthentication? {
        val binding = pendingCredentials ?: return null
        val proxy = binding.first
        val source = binding.second ?: return null
        // The port must match exactly. Non-proxy prompts are answered only for SOCKS.
        if (requestingPort != proxy.port) return null
        val scheme = requestingProtocol
        val socksPrompt = scheme?.startsWith("SOCKS", ignoreCase = true) == true
        if (requestorType != RequestorType.PROXY && !socksPrompt) return null
        val senderAddress = requestingSite
        // When the site address is known it must equal the resolved address. Otherwise the host
        // name is compared, ignoring case.
        val sameEndpoint = if (senderAddress != null) senderAddress == source else requestingHost.equals(proxy.host, ignoreCase = true)
        if (sameEndpoint.not()) return null
        // Each prompt uses one pair, and extra prompts still count. Example: with 2 pairs and 3
        // prompts, the third gets null and onFinished receives 3.
        val credentials = proxy.credentials.getOrNull(attemptCounter.getAndIncrement()) ?: return null
        return PasswordAuthentication(credentials.first, credentials.second.toCharArray())
    }
}
