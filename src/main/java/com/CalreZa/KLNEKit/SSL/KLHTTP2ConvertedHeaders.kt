/*
 * Splits HTTP/2 headers into pseudo and regular maps; headerFields defaults to the regular headers
 * only, as pairs.
 */
package com.CalreZa.KLNEKit.SSL

data class KLHTTP2ConvertedHeaders(
    val pseudoHeaders: Map<String, String>,
    val regularHeaders: Map<String, String>,
    val headerFields: List<Pair<String, String>> = regularHeaders.map { (key, value) -> Pair(key, value) }
)
