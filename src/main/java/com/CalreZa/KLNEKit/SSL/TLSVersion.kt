/*
 * Pairs each supported version with its major and minor numbers; from needs both to match, so (3,
 * 1) yields null.
 */
package com.CalreZa.KLNEKit.SSL

// TLS 版本
enum class TLSVersion(val major: Int, val minor: Int) {
    TLS_1_1(3, 2),    // TLS 1.1
    TLS_1_2(3, 3),    // TLS 1.2
    TLS_1_3(3, 4);    // TLS 1.3
    
    companion object {
        fun from(major: Int, minor: Int): TLSVersion? {
            return entries.find { it.major == major && it.minor == minor }
        }
    }
}
