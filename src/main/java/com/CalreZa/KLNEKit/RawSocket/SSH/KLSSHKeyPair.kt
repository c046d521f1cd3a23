package com.CalreZa.KLNEKit.RawSocket.SSH

/**
 * 一对 SSH 密钥：
 * - [publicKey] 公钥；
 * - [privateKey] 私钥（PEM 形式，或 base64 编码后的内容）。
 */
public data class KLSSHKeyPair(
    val publicKey: String = "",
    val privateKey: String = ""
) {
    /** 私钥若不是 PEM 形式，则按（可为 URL 安全的）base64 解码；解码失败时原样返回。 */
    val normalizedPrivateKey: String
        get() {
            if (privateKey.startsWith("-----BEGIN")) return privateKey
            // Dropping '=' and padding again accepts padded and unpadded input alike; '-' and '_'
            // map the URL-safe alphabet onto the standard one.
            val clean = privateKey.filterNot { it.isWhitespace() }
                .trimEnd('=')
                .replace('-', '+')
                .replace('_', '/')
            // For example, 6 characters give (4 - 2) % 4 = 2 '=' and 8 characters give 0.
            val padded = clean + "=".repeat((4 - clean.length % 4) % 4)
            return try {
                String(java.util.Base64.getDecoder().decode(padded))
            } catch (e: IllegalArgumentException) {
                privateKey
            }
        }
}
