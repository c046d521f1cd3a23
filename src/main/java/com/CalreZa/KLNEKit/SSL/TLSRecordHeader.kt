package com.CalreZa.KLNEKit.SSL

// TLS 记录头
data class TLSRecordHeader(
    val contentType: TLSContentType,
    val version: TLSVersion,
    val length: Int
)
