package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocketException
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.SSL.KLTLSConnection
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class KLDNSManager private constructor() :
    KLTimerDelegate, KLUDPListenerDelegate, KLDNSServerDelegate, KLNotificationDelegate {
    class KLSyslibLookup(
        val redirect: KLLocalRedirect,
        val source: String,
        val timeoutKey: String,
        val question: KLDNSQuestion,
        val networkGeneration: Int
    ) {
        var waiting: Boolean = false
    }

    class KLUpstreamPolicyRoute(
        val factory: KLAdapterFactory,
        val policyName: String,
        val routeKey: String,
        val bypassPolicyServerHosts: Boolean
    )

    class KLPolicyDNSTLSRequest(
        factory: KLAdapterFactory,
        private val host: String,
        private val port: Int,
        private val peerName: String,
        private val skipCertVerify: Boolean,
        private val payload: ByteArray
    ) : KLTCPSocketDelegate, KLTLSConnection.Delegate {
        private val future: CompletableFuture<ByteArray> = CompletableFuture<ByteArray>()
        private val socket: KLPolicyTCPSocket = KLPolicyTCPSocket(factory)
        private val lock: Any =
            Any() // Guards plain and expectedLength.

        @Volatile // Visible to execute()

        private var tls: KLTLSConnection? = null

        private var expectedLength = -1

        fun execute(timeoutMillis: Int): ByteArray? {
            this.socket.setDelegate(this)
            var response: ByteArray? = null
            try {
                this.socket.connect(this.host, this.port)
                response =
                    this.future.get(
                        if (timeoutMillis < 1) 1.toLong() else timeoutMillis.toLong(),
                        TimeUnit.MILLISECONDS
                    )
            } catch (ignored: TimeoutException) {
            } catch (ignored: ExecutionException) {
            } catch (ignored: InterruptedException) {
                Thread.currentThread().interrupt()
            } catch (ignored: Exception) {
            } finally {
                try {
                    this.socket.setDelegate(null)
                } catch (ignored: Throwable) {
                }
                try {
                    this.tls?.close()
                } catch (ignored: Throwable) {
                }
                try {
                    this.socket.close()
                } catch (ignored: Throwable) {
                }
            }
            return response
        }

        override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
            val connection = this.tls
            if (connection != null) {
                connection.feedEncryptedData(data)
            } else {
                this.future.completeExceptionally(
                    KLPolicyTCPSocketException(
                        3,
                        "policy socket sent data before TLS was up"
                    )
                )
            }
            if (!this.future.isDone()) {
                socket.read()
            }
        }

        override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
            val engine: SSLEngine
            try {
                val context =
                    if (this.skipCertVerify) insecurePolicySSLContext else SSLContext.getDefault()
                engine = context.createSSLEngine(this.peerName, this.port)
                engine.setUseClientMode(true)
                val parameters = engine.getSSLParameters()
                if (!this.skipCertVerify) {
                    parameters.setEndpointIdentificationAlgorithm("HTTPS")
                }
                if (!KLUtils.isIP(this.peerName)) {
                    parameters.setServerNames(
                        listOf(
                            SNIHostName(
                                this.peerName
                            )
                        )
                    )
                }
                engine.setSSLParameters(parameters)
            } catch (e: Exception) {
                this.future.completeExceptionally(e)
                return
            }
            val connection = KLTLSConnection(engine, socket)
            connection.setDelegate(this)
            this.tls = connection
            connection.startHandshake()
        }

        override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
            if (!this.future.isDone()) {
                this.future.completeExceptionally(
                    error
                        ?: KLPolicyTCPSocketException(
                            3,
                            "policy socket closed before the DNS answer arrived"
                        )
                )
            }
        }

        override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
            // Writes need no handling.
        }

        override fun tlsConnectionDidConnect(connection: KLTLSConnection) {
            // Prefix the query with its two-byte big-endian length.
            val query = this.payload
            val framed = ByteArray(2 + query.size)
            framed[0] = (query.size ushr 8).toByte()
            framed[1] = query.size.toByte()
            System.arraycopy(query, 0, framed, 2, query.size)
            connection.write(framed)
            this.socket.read()
        }

        override fun tlsConnectionDidDisconnect(connection: KLTLSConnection) {
            if (!this.future.isDone()) {
                this.future.completeExceptionally(
                    KLPolicyTCPSocketException(
                        3,
                        "TLS closed before the DNS answer arrived"
                    )
                )
            }
        }

        override fun tlsConnectionDidRead(connection: KLTLSConnection, data: ByteArray) {
            synchronized(this.lock) {
                if (this.future.isDone()) return
                this.plain = this.plain + data
                if (this.expectedLength < 0) {
                    if (this.plain.size < 2) return
                    this.expectedLength =
                        ((this.plain[0].toInt() and 0xFF) shl 8) or (this.plain[1].toInt() and 0xFF)
                    if (this.expectedLength <= 0) {
                        this.future.completeExceptionally(
                            KLPolicyTCPSocketException(
                                3,
                                "DNS-over-policy answer carried no payload"
                            )
                        )
                        return
                    }
                }
                if (this.plain.size < 2 + this.expectedLength) return
                this.future.complete(this.plain.copyOfRange(2, 2 + this.expectedLength))
            }
        }

        private var plain: ByteArray = ByteArray(0)

        companion object {
            private val insecurePolicySSLContext: SSLContext by lazy {
                createInsecureSSLContext()
            }

            private fun createInsecureSSLContext(): SSLContext {
                val trustAll = arrayOf<TrustManager?>(object : X509TrustManager {
                    override fun checkClientTrusted(
                        chain: Array<X509Certificate?>?,
                        authType: String?
                    ) {
                    }

                    override fun checkServerTrusted(
                        chain: Array<X509Certificate?>?,
                        authType: String?
                    ) {
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate?> {
                        return arrayOf()
                    }
                })
                val context = SSLContext.getInstance("TLS")
                context.init(null, trustAll, SecureRandom())
                return context
            }
        }
    }

    companion object {
        var host: String? = null
        var port: Int = 0
    }
}
