/*
 * Turns a raw certificate string into a LicenseVerdict. A blank certificate fails at once.
 * Otherwise a trimmed copy of the check, a key and a salt go to a native decoder, whose result
 * gives a state, a high-water mark and optional JSON plaintext. An INVALID state, or plaintext
 * without a parsable object with a non-blank id and pass, is logged and reported through
 * InvalidCertReporter, and the verdict is INVALID. Otherwise the JSON fields are normalized into a
 * VerifiedCertificate.
 */
package app.license

import android.util.Log
import com.CalreZa.KLNEKit.AdapterSocket.decryptCertificate
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import licensekeys.contextSalt
import licensekeys.distributionKey
import util.previewForLog
import util.stringValue

/**
 * 证书验签服务：交由原生解码器判定证书，再解析其返回的明文。
 */
class LicenseVerifier : LicenseMarker {
    /**
     * The key and salt are fetched through these suppliers on each verify call, just before
     * decoding.
     */
    private val decoder: (CertificateCheck, Any?, Any?) -> Any? = { check, key, salt -> decryptCertificate(check, key, salt) }
    private val keySupplier: () -> Any? = { distributionKey() }
    private val saltSupplier: () -> Any? = { contextSalt() }

    fun verify(check: CertificateCheck): LicenseVerdict {
        val highWaterMark = check.highWaterMark
        val certificate = check.rawCertificate.trim()
        // Whitespace-only input counts as empty and keeps the caller's high-water mark.
        if (certificate.isEmpty()) return LicenseVerdict(LicenseState.INVALID, null, highWaterMark)
        // The decoder sees the trimmed certificate, and the other fields are copied unchanged.
        val trimmedCheck = CertificateCheck(check.highWaterMark, certificate, check.context, check.reportFlag)
        val keys = keySupplier()
        val salt = saltSupplier()


        // The result is cast without a check, so any other return type throws ClassCastException
        // here.
        val r = decoder(trimmedCheck, keys, salt) as NativeVerifyResult
        val state = r.state
        val verifiedAt = r.highWaterMark

        if (state == LicenseState.INVALID) {
            runCatching { Log.w("ChuteLicense", "Licence certificate INVALID (kid=${certificate.previewForLog()}, length=${certificate.length})") }
            InvalidCertReporter.report(certificate, "klnative", check.reportFlag)
            return LicenseVerdict(LicenseState.INVALID, null, verifiedAt)
        }

        // 明文由原生解码器给出，需再解析一层 JSON。
        val infoJson = r.infoJson
        // Null or malformed plaintext leaves parsed null, and the check below treats that as
        // unreadable.
        val parsed = infoJson?.let {
            runCatching { GSON.fromJson(it, JsonObject::class.java) }.getOrNull()
        }
        val envelope = parsed

        // 数字形式的 id 规范为整数串，无法精确取整时退回修剪后的原串。
        val id = envelope?.stringValue("id")?.let { raw ->
            val decimal = raw.toBigDecimalOrNull()
            if (decimal == null) {
                raw.trim()
            } else {
                runCatching { decimal.toBigIntegerExact().toString() }.getOrDefault(raw.trim())
            }
        }.orEmpty()
        val pass = envelope?.stringValue("pass").orEmpty()
        // This path returns the input high-water mark, not the decoder's.
        if (envelope == null || id.isBlank() || pass.isBlank()) {
            runCatching { Log.w("ChuteLicense", "Licence certificate plaintext unreadable (kid=${certificate.previewForLog()}, state=$state)") }
            InvalidCertReporter.report(certificate, "klnative", check.reportFlag)
            return LicenseVerdict(LicenseState.INVALID, null, highWaterMark)
        }

        // Numbers are parsed as doubles and then truncated, so "3.9" gives 3. Missing or
        // non-numeric values become 0.
        val atype = envelope.stringValue("atype")?.toDoubleOrNull()?.toInt() ?: 0
        val ltime = envelope.stringValue("ltime")?.toDoubleOrNull()?.toLong() ?: 0L
        val iat = envelope.stringValue("iat")?.toDoubleOrNull()?.toLong() ?: 0L
        // A certificate that has both the iat and nonce keys is flagged, which selects 3 instead
        // of 1 below.
        val animated = envelope.has("iat") && envelope.has("nonce")
        val accountName = envelope.stringValue("account").orEmpty()
        // ltime 为秒，0 表示不过期。
        val intervalExpiresAtMs = if (ltime > 0L) ltime * 1000L else 0L
        val dateDisplay = envelope.stringValue("date").orEmpty()
        val infoDisplay = envelope.stringValue("info").orEmpty()
        // trail 可为布尔、数字 1 或字符串 "1"/"true"。
        val trailElement = envelope.get("trail")
        var trial = false
        // Any other JSON type, or a number other than exactly 1, leaves trial false.
        if (trailElement != null && trailElement !is JsonNull && trailElement is JsonPrimitive) {
            val primitive = trailElement.asJsonPrimitive
            if (primitive.isBoolean) {
                trial = primitive.asBoolean
            } else if (primitive.isNumber) {
                if (primitive.asDouble == 1.0) trial = true
            } else if (primitive.isString) {
                val text = primitive.asString.trim()
                if (text == "1" || text.equals("true", ignoreCase = true)) trial = true
            }
        }
        val issuedAtMillis = if (iat > 0L) iat * 1000L else 0L
        val nonce = envelope.stringValue("nonce").orEmpty()
        val decryptedInfo = VerifiedCertificate(
            certificate, id, pass, accountName,
            intervalExpiresAtMs, state == LicenseState.VALID, atype,
            dateDisplay,
            infoDisplay,
            trial, if (animated) 3 else 1,
            issuedAtMillis,
            nonce,
        )
        // A successful verdict carries the decoder's high-water mark.
        return LicenseVerdict(state, decryptedInfo, verifiedAt)
    }

    private companion object { val GSON: Gson = Gson() }
}
