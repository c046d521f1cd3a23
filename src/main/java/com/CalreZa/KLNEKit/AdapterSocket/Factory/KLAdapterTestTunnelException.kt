package com.CalreZa.KLNEKit.AdapterSocket.Factory

// 测试隧道失败时的异常, 带错误码
public class KLAdapterTestTunnelException(
    public val code: Int, 
    message: String
) : Exception(message)
