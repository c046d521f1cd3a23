package com.CalreZa.KLNEKit.Network

/**
 * The settings of one mono node: keys, dialect, request paths, TLS, and the timing and window
 * numbers of the HTTP carriers. Times are in seconds, sizes in bytes. Sockets take a [copy].
 */
class KLMonoConfig {
    var version: Int = 1
    var dialect: KLMonoDialect = KLMonoDialect.Papaya
    internal var keys: KLMonoKeys? = null
    var pathPrefix: String = DEFAULT_PATH_PREFIX
    private var operationPaths: Map<KLMonoOp, String> = DEFAULT_OPERATION_PATHS
    var downloadMode: KLMonoDownloadMode = KLMonoDownloadMode.Stream

    var useTLS: Boolean = false
    var serverName: String? = null
    var skipVerify: Boolean = false
    var fingerprint: String? = null
    var forceHTTP1: Boolean = false

    var expiryLifetime: Double = 60.0
    var connectTimeout: Double = 0.0
    var requestStallTimeout: Double = 10.0
    var firstUploadStallTimeout: Double = 0.0
    var pollStallTimeout: Double = 30.0
    var streamStallTimeout: Double = 30.0
    var lingerTimeout: Double = 2.0
    var retryBudget: Double = 20.0
    var retryInitialDelay: Double = 0.25
    var retryMaxDelay: Double = 4.0
    var ackRetryDelay: Double = 0.5
    var ackRetryMaxDelay: Double = 4.0
    var keepAliveAckInterval: Double = 15.0
    var uploadCoalesceDelay: Double = 0.005
    var uploadChunkFastTime: Double = 0.5
    var uploadChunkSlowTime: Double = 2.0

    var chunkSize: Int = 256 * 1024
    var maxInflightUploads: Int = 4
    var uploadSpan: Int = 16
    var inboundBufferLimit: Int = 1024 * 1024
    var downloadWindow: Int = 1024 * 1024
    var ackThreshold: Int = 256 * 1024

    /**
     * "k7/m2/r9/v4": up, down, ack and close each take one of four distinct plain segments; false
     * leaves them as they were.
     */
    fun setOperationPaths(value: String): Boolean {
        val paths = value.trim().split('/')
        if (paths.size != 4 || paths.toSet().size != 4 || !paths.all(::isPlainSegment)) return false
        operationPaths = KLMonoOp.values().zip(paths).toMap()
        return true
    }

    /** The request path of one operation of a session: prefix, operation segment, session id. */
    fun pathForSessionID(sessionID: String, op: KLMonoOp): String {
        val path = "$pathPrefix/${operationPaths.getValue(op)}"
        return if (sessionID.isEmpty()) path else "$path/$sessionID"
    }

    /** The mode field of a download request: "s" streams, "p" polls. */
    fun downloadModeToken(): String = if (downloadMode == KLMonoDownloadMode.Poll) "p" else "s"

    /** The same node spoken in the Mango dialect (the UDP carrier), or null without keys. */
    fun mangoVariant(): KLMonoConfig? {
        val current = keys ?: return null
        val mangoKeys = KLMonoKeys.create(current.serverPSK, current.userPSK, KLMonoDialect.Mango) ?: return null
        return copy().also {
            it.dialect = KLMonoDialect.Mango
            it.keys = mangoKeys
        }
    }

    fun copy(): KLMonoConfig {
        val other = KLMonoConfig()
        other.version = version
        other.dialect = dialect
        other.keys = keys
        other.pathPrefix = pathPrefix
        other.operationPaths = operationPaths
        other.downloadMode = downloadMode
        other.useTLS = useTLS
        other.serverName = serverName
        other.skipVerify = skipVerify
        other.fingerprint = fingerprint
        other.forceHTTP1 = forceHTTP1
        other.expiryLifetime = expiryLifetime
        other.connectTimeout = connectTimeout
        other.requestStallTimeout = requestStallTimeout
        other.firstUploadStallTimeout = firstUploadStallTimeout
        other.pollStallTimeout = pollStallTimeout
        other.streamStallTimeout = streamStallTimeout
        other.lingerTimeout = lingerTimeout
        other.retryBudget = retryBudget
        other.retryInitialDelay = retryInitialDelay
        other.retryMaxDelay = retryMaxDelay
        other.ackRetryDelay = ackRetryDelay
        other.ackRetryMaxDelay = ackRetryMaxDelay
        other.keepAliveAckInterval = keepAliveAckInterval
        other.uploadCoalesceDelay = uploadCoalesceDelay
        other.uploadChunkFastTime = uploadChunkFastTime
        other.uploadChunkSlowTime = uploadChunkSlowTime
        other.chunkSize = chunkSize
        other.maxInflightUploads = maxInflightUploads
        other.uploadSpan = uploadSpan
        other.inboundBufferLimit = inboundBufferLimit
        other.downloadWindow = downloadWindow
        other.ackThreshold = ackThreshold
        return other
    }

    companion object {
        private const val DEFAULT_PATH_PREFIX = "/assets"

        private val DEFAULT_OPERATION_PATHS = mapOf(
            KLMonoOp.Up to "up",
            KLMonoOp.Down to "down",
            KLMonoOp.Ack to "ack",
            KLMonoOp.Close to "close",
        )

        fun defaultConfig(): KLMonoConfig = KLMonoConfig()

        /**
         * "/a/b/" and "a/b" both give "/a/b". Null for an escape, a query or fragment, a "." or
         * ".." segment, an empty segment, or anything but plain ASCII.
         */
        fun normalizedPathPrefix(path: String): String? {
            val trimmed = path.trim().removePrefix("/").removeSuffix("/")
            if (trimmed.isEmpty()) return null
            val segments = trimmed.split('/')
            if (!segments.all(::isPlainSegment)) return null
            return "/" + segments.joinToString("/")
        }

        private fun isPlainSegment(segment: String): Boolean =
            segment.isNotEmpty() && segment != "." && segment != ".." &&
                segment.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "-_.~" }
    }
}
