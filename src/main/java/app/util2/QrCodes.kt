@file:JvmName("QrCodes")

package app.util2

import app.binding.detectFormat
import app.binding.isShareLinkText
import app.binding.unwrapShareLink
import app.license.CertificateCheck
import app.license.LicenseArgumentException
import app.license.LicenseReason
import app.license.LicenseState
import app.license.LicenseVerifier
import app.license.VerifiedCertificate
import app.qr.ConfigFileTarget
import app.qr.ConfigTextTarget
import app.qr.ConfigUrlTarget
import app.qr.QrImportException
import app.qr.QrImportTarget
import app.qr.RemoteRepoTarget
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat
import com.calreza.chute.R
import java.net.URLDecoder

fun LicenseVerifier.verifyLicense(
    certificate: String,
    nowEpochMillis: Long,
): VerifiedCertificate {
    val verdict =
        verify(
            CertificateCheck(
                6,
                certificate,
                nowEpochMillis,
            ))
    // The certificate is returned only for the states in transferableStates. A null certificate in
    // one of those states still throws.
    val transferable = verdict.state in transferableStates
    val certificate = verdict.certificate.takeIf { transferable }
    return certificate ?: throw LicenseArgumentException(
        when (verdict.state.ordinal) {
            0 -> LicenseReason.NOT_AUTHORIZED
            1 -> LicenseReason.NEEDS_UPGRADE
            2 -> LicenseReason.EXPIRED
            3 -> LicenseReason.CLOCK_ANOMALY
            4 -> LicenseReason.DEVICE_MISMATCH
            5 -> LicenseReason.INVALID
            else -> throw NoWhenBranchMatchedException()
        },
        "License certificate cannot be used: ${verdict.state}",
    )
}

private val transferableStates =
    setOf(
        LicenseState.VALID,
        LicenseState.NEEDS_UPGRADE,
        LicenseState.EXPIRED,
        LicenseState.CLOCK_ANOMALY,
    )

fun String.isHttpUrl(): Boolean = startsWith("https://", true) || startsWith("http://", true)

fun parseQrCode(rawValue: String): QrImportTarget {
    val input = StringHelper.requireAndTrim(rawValue, "rawValue", rawValue)
    if (input.isBlank()) throw QrImportException("QR code is empty", R.string.qr_error_empty)

    parseDeepLink(input)?.let { return it }

    val sharePayload = input.unwrapShareLink()
    if (sharePayload.isShareLinkText()) return ConfigFileTarget(sharePayload)
    if (sharePayload.isHttpUrl()) return ConfigUrlTarget(sharePayload)

    return when {
        // Text counts as config if it starts with a [General] or [Proxy] section, or has [Proxy]
        // or [Rule] at the start of a later line.
        input.trim().startsWith("[General]", ignoreCase = true) ||
            input.trim().startsWith("[Proxy]", ignoreCase = true) ||
            input.trim().contains("\n[Proxy]", ignoreCase = true) ||
            input.trim().contains("\n[Rule]", ignoreCase = true) ->
            ConfigTextTarget(input)

        detectFormat(input, null) == KLConfigImportFormat.WIREGUARD_CONF ->
            ConfigTextTarget(input)

        // One share-link line is enough to import the whole text.
        input
            .lines()
            .any { it.isShareLinkText() } ->
            ConfigTextTarget(input)

        else -> throw QrImportException(
            "QR code does not contain a supported configuration",
            R.string.qr_error_unsupported
        )
    }
}

private fun parseDeepLink(input: String): QrImportTarget? {
    if (!input.startsWith("chute://", ignoreCase = true)) return null

    val withoutScheme = input.substringAfter("://")
    val authority = withoutScheme.substringBefore('/').substringBefore('?')
    val body = withoutScheme.substringAfter(authority, "")
    val path = body.substringBefore('?')
    val params =
        body
            .substringAfter('?', "")
            .takeIf { it.isNotBlank() }
            ?.split('&')
            ?.mapNotNull { parameter ->
                val name = URLDecoder.decode(parameter.substringBefore('=', ""), Charsets.UTF_8.name())
                // Parameters with an empty name are dropped. For a repeated name, toMap keeps the
                // last value.
                if (name.isBlank()) {
                    null
                } else {
                    // A parameter with no '=' gets the value "".
                    name to URLDecoder.decode(parameter.substringAfter('=', ""), Charsets.UTF_8.name())
                }
            }?.toMap()
            .orEmpty()

    val host =
        authority

    // The last segment of the authority is used, or the last path segment if that is blank. The
    // result is lowercased, so "IMPORT" matches.
    val action =
        host
            .substringAfterLast('/')
            .ifBlank { path.substringAfterLast('/') }
            .lowercase()
    return when (action) {
        "remote", "tv" ->
            params["url"].orEmpty().let { url ->
                if (!url.isHttpUrl()) {
                    // A missing url parameter becomes "" and lands here.
                    throw QrImportException("Remote repository URL is invalid", R.string.qr_error_remote_url_invalid)
                }
                RemoteRepoTarget(url)
            }

        "import", "subscribe", "download", "install-config" ->
            params["url"].orEmpty().let { configUrl ->
                when {
                    configUrl.isHttpUrl() -> ConfigUrlTarget(configUrl)

                    configUrl.isShareLinkText() -> ConfigFileTarget(configUrl)

                    else -> throw QrImportException(
                        "Configuration URL is invalid",
                        R.string.qr_error_config_url_invalid,
                    )
                }
            }

        else -> null
    }
}
