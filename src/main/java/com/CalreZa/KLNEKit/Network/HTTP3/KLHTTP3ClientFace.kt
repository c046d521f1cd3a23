package com.CalreZa.KLNEKit.Network.HTTP3

/**
 * HTTP/3 client connection surface. Members with bodies are defaults that
 * implementations may override.
 */
abstract interface KLHTTP3ClientFace {
    /**
     * Every implementation must provide this. The members with bodies default to a connection that
     * always accepts requests, has no request limit and has no unavailable handler. Setting
     * unavailableHandler without overriding it has no effect, and reads still return null. The
     * default openStream returns -1, so a negative stream id means opening is not supported. The
     * flagged sendStreamingRequest ignores keepsOpen unless it is overridden.
     */
    var authority: String?

    /** Handler for the connection becoming unavailable; unset by default. */
    var unavailableHandler: ((KLHTTP3ClientFace) -> Unit)?
        get() = null
        set(value) {}

    /** Whether new requests are accepted; true by default. */
    val acceptsRequests: Boolean
        get() = true

    /**
     * Number of additional requests this connection can take; [Long.MAX_VALUE]
     * (unlimited) by default.
     */
    fun availableRequests(): Long = Long.MAX_VALUE

    /** Establishes the connection; the handler, told whether it came up, is optional. */
    fun connect(completion: ((Boolean, Exception?) -> Unit)? = null)

    /** Tears the connection down. */
    fun disconnect()

    /** Starts a streaming request; the response arrives through the handlers. */
    fun sendStreamingRequest(
        method: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
        consumerPaced: Boolean,
        onHead: KLHTTP3StreamHeadHandler,
        onBody: KLHTTP3StreamBodyHandler,
        onClose: KLHTTP3StreamCloseHandler
    ): Long

    /**
     * Overload with an extra stream flag. By default the flag is ignored and the
     * call is delegated to the overload without it.
     */
    fun sendStreamingRequest(
        method: String,
        path: String,
        headers: Map<String, String> = emptyMap(),
        consumerPaced: Boolean,
        keepsOpen: Boolean,
        onHead: KLHTTP3StreamHeadHandler,
        onBody: KLHTTP3StreamBodyHandler,
        onClose: KLHTTP3StreamCloseHandler
    ): Long = sendStreamingRequest(
        method = method,
        path = path,
        headers = headers,
        consumerPaced = consumerPaced,
        onHead = onHead,
        onBody = onBody,
        onClose = onClose
    )

    /**
     * Opens a stream with explicit header fields. The default returns -1 (not supported).
     */
    fun openStream(
        method: String,
        authority: String,
        path: String,
        fields: List<Pair<String, String>>,
        body: ByteArray?,
        consumerPaced: Boolean,
        onHead: KLHTTP3StreamHeadHandler,
        onBody: KLHTTP3StreamBodyHandler,
        onClose: KLHTTP3StreamCloseHandler
    ): Long = -1L

    /** Appends [body] to the request body stream identified by [streamId]. */
    fun writeBody(data: ByteArray, streamId: Long)

    /** Half-closes the write side of the stream identified by [streamId]. */
    fun closeStreamWrite(streamId: Long)

    /** Cancels the stream identified by [streamId]; no-op by default. */
    fun cancelStream(streamId: Long) {}

    /** Pauses or resumes reading the stream identified by [streamId]; no-op by default. */
    fun setStreamReadPaused(streamId: Long, paused: Boolean) {}

    /**
     * Buffered HTTP request. [maximumResponseBodyBytes] bounds the response body size; the
     * completion gets the status, headers, body and error.
     */
    fun sendRequest(
        method: String, path: String,
        headers: Map<String, String> = emptyMap(), body: ByteArray? = null,
        maximumResponseBodyBytes: Int = 1024 * 1024,
        completion: (Int, Map<String, String>?, ByteArray?, Exception?) -> Unit
    )
}
