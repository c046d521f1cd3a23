package com.CalreZa.KLNEKit.Network

/**
 * URL 会话中的 HTTP 协议异常。
 */
internal class KLURLSessionProtocolException(message: String) : IllegalStateException(message)
