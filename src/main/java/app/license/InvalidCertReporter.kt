/*
 * Sends one license_cert_invalid event for each distinct certificate and kernel, through an
 * injected bridge callback. report trims the text and hashes it to a short key. It drops repeats
 * first against an in-memory set, then against the last hex saved for that kernel in preferences.
 * bridge and prefs are set from outside, and with no prefs only the in-process set removes
 * repeats.
 */
package app.license

import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * 无效证书去重上报：同一证书（按 SHA-256 前 16 字节的 hex 计）每个内核只上报一次。
 *
 * 进程内用 [reported] 去重；注入 [prefs] 后还会记下每个内核最近上报的 hex，相同则不再上报。
 * 未注入 [bridge] 时不做任何事。
 */
object InvalidCertReporter {

    /**
     * Process-wide set of kernel:hex keys. add returns false for a key already present, and that
     * ends a repeat report within the process.
     */
    val reported: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var bridge: ((String, Map<String, Any?>) -> Unit)? = null

    @Volatile
    var prefs: SharedPreferences? = null

    fun report(certificate: String, kernel: String, fromServer: Boolean) {
        val bridge = bridge ?: return
        val trimmed = certificate.trim()
        if (trimmed.isEmpty()) {
            return
        }

        // 取 SHA-256 前 16 字节的 hex 作去重键。
        val sha256 = MessageDigest.getInstance("SHA-256")
        val bytes = trimmed.toByteArray(Charsets.UTF_8)
        val digest = sha256.digest(bytes)
        val shortHex = digest.take(16).joinToString("") { "%02x".format(it) }
        // The preference key depends only on the kernel, so it holds a single hex. A newer
        // certificate for the same kernel overwrites it.
        val keyPref = "invalid_reported_".plus(kernel)
        val key = kernel.plus(":").plus(shortHex)
        if (!reported.add(key)) {
            return
        }

        val preferences = prefs
        val existingHash = if (preferences != null) {
            runCatching { preferences.getString(keyPref, null) }.getOrNull()
        } else {
            null
        }

        if (existingHash == shortHex) {
            return
        }
        if (preferences != null) {
            runCatching {
                preferences.edit()?.putString(keyPref, shortHex)?.apply()
            }
        }

        runCatching {
            val kid = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }.take(32)
            val items = mapOf<String, Any?>(
                "kid" to kid,
                "length" to trimmed.length,
                "appver" to "0.6.0",
                "platform" to "android",
                "channel" to "direct",
                "kernel" to kernel,
                "from_server" to fromServer
            )
            bridge.invoke("license_cert_invalid", items)
        }
    }
}
