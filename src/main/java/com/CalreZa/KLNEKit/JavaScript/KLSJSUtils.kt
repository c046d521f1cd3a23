package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Utils.KLASN
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

/** `$utils`: GeoIP and ASN look-ups from the engine's databases, and gzip decoding. */
object KLSJSUtils {
    private const val MAXIMUM_UNGZIP_BYTES = 16 * 1024 * 1024

    fun geoipForIP(ip: String): String? = KLGEOIP.lookupCountryCode(ip)

    fun ipasnForIP(ip: String): String? = KLASN.lookupASN(ip)?.let { "AS$it" }

    fun ipasoForIP(ip: String): String? = KLASN.lookupOrganization(ip)

    /** Null for data that is not gzip or inflates past 16 MiB. */
    fun ungzipData(data: ByteArray): ByteArray? = runCatching {
        GZIPInputStream(ByteArrayInputStream(data)).use { input ->
            val output = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                if (output.size() + count > MAXIMUM_UNGZIP_BYTES) return null
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    }.getOrNull()
}
