package com.CalreZa.KLNEKit.AdapterSocket.Factory

import java.net.URL

/**
 * Result of a test request sent through the tunnel. The response is carried as its
 * [statusCode] and [responseData].
 */
data class KLAdapterTestTunnelResult(
    val success: Boolean,
    val url: URL,
    val responseData: kotlin.ByteArray?,
    val error: Exception?,
    val duration: kotlin.Double,
    val statusCode: kotlin.Int,
)
