package com.CalreZa.KLNEKit.SSL

// TLS 记录类型
enum class TLSContentType(val value: Int) {
    ChangeCipherSpec(20),
    Alert(21),
    Handshake(22),
    ApplicationData(23);

    companion object {
        fun from(value: Int): TLSContentType? = entries.find { it.value == value }
    }
}
