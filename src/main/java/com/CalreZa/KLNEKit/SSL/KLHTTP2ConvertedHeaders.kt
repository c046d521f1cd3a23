package com.CalreZa.KLNEKit.SSL

import nh.i

data class KLHTTP2ConvertedHeaders(
    val pseudoHeaders: Map<String, String>,
    val regularHeaders: Map<String, String>,
    val headerFields: List<i> = regularHeaders.map { (key, value) -> i(key, value) }
)
