package com.CalreZa.KLNEKit.Shadowsocks

import com.CalreZa.KLNEKit.Shadowsocks.Crypt.AEAD.KLSSAEADCrypt
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSCrypt
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSStreamCrypt
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSTableCrypt

/**
 * The classic Shadowsocks ciphers by method name. "none" and "plain" send the stream as it is: they
 * exist, and get gives null for them.
 */
object KLSSEncrypt {
    private val plainMethods = setOf("none", "plain")

    private val crypts: Map<String, String> =
        KLSSTableCrypt.ciphers + KLSSStreamCrypt.ciphers + KLSSAEADCrypt.ciphers

    fun isCipherExisted(method: String): Boolean = method.lowercase().let { it in plainMethods || it in crypts }

    /** A new cipher state for one connection (or one UDP adapter), or null for a plain method or an unknown one. */
    operator fun get(method: String, password: String?): KLSSCrypt? {
        val name = method.lowercase()
        val className = crypts[name] ?: return null
        return Class.forName(className)
            .getConstructor(String::class.java, String::class.java)
            .newInstance(name, password) as KLSSCrypt
    }
}
