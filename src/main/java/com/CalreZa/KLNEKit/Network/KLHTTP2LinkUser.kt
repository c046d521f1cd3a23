package com.CalreZa.KLNEKit.Network

/** Callbacks for an HTTP/2 link and its streams. */
interface KLHTTP2LinkUser {
    /** Called when the link has drained.
     */
    fun h2LinkDidDrain() {}

    /** Called when a stream opens.
     */
    fun h2LinkStreamDidOpen(streamId: Int) {}

    /** Response headers received on a stream.
     */
    fun h2LinkStreamDidReceiveHeaders(streamId: Int, status: Int, headers: Map<String, String>) {}

    /** The response status code. */
    fun h2LinkStreamDidReceiveStatus(streamId: Int, status: Int)

    /** A chunk of response body data. */
    fun h2LinkStreamDidReceiveBody(streamId: Int, data: ByteArray)

    /**
     * These two have no default body, so every user must handle close and failure.
     */
    fun h2LinkStreamDidClose(streamId: Int, error: Exception?)
    fun h2LinkDidFail(error: Exception?)
}
