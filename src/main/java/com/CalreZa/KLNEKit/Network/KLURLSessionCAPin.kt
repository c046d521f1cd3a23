package com.CalreZa.KLNEKit.Network

/**
 * 证书钉扎条目：[certificates] 为钉扎使用的证书，[mode] 为钉扎模式。
 */
data class KLURLSessionCAPin(
    /** 钉扎使用的证书字节。 */
    val certificates: List<ByteArray>,
    /** 钉扎模式。 */
    val mode: KLURLSessionCAPinMode = KLURLSessionCAPinMode.PINNED_ONLY,
)
