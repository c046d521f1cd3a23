package com.CalreZa.KLNEKit.Network

/**
 * URL 会话中的"远端资源不可用"异常。
 */
internal class KLURLSessionResourceUnavailableException(message: String) : IllegalStateException(message)
