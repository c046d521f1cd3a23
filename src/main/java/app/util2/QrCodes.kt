@file:JvmName("QrCodes")

package app.util2

import app.binding.detectFormat
import app.binding.isShareLinkText
import app.binding.unwrapShareLink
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

fun String.isHttpUrl(): Boolean = startsWith("https://", true) || startsWith("http://", true)

fun parseQrCode(rawValue: String): QrImportTarget {
    val input = StringHelper.requireAndTrim(rawValue, "rawValue", rawValue)
    if (input.isBlank()) throw QrImportException("QR code is empty", R.string.qr_error_empty)

    parseDeepLink(input)?.let { return it }

    val sharePayload = unwrapShareLink(input)
    if (isShareLinkText(sharePayload)) return ConfigFileTarget(sharePayload)
    if (sharePayload.isHttpUrl()) return ConfigUrlTarget(sharePayload)

    return when {
        // Checks the raw input, not the unwrapped payload; the newline forms catch text whose
        // [Proxy] or [Rule] section follows other lines.
        input.trim().startsWith("[General]", ignoreCase = true) ||
            input.trim().startsWith("[Proxy]", ignoreCase = true) ||
            input.trim().contains("\n[Proxy]", ignoreCase = true) ||
            input.trim().contains("\n[Rule]", ignoreCase = true) ->
            ConfigTextTarget(input)

        detectFormat(input, null) == KLConfigImportFormat.WIREGUARD_CONF ->
            ConfigTextTarget(input)

        // A single matching line is enough, and the whole text, not just that line, becomes the
        // target.
        input
            .lines()
            .any { isShareLinkText(it) } ->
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
                // Parts with no '=' or an empty name are dropped, and a repeated name keeps its
                // last value.
                if (name.isBlank()) {
                    null
                } else {
                    name to URLDecoder.decode(parameter.substringAfter('=', ""), Charsets.UTF_8.name())
                }
            }?.toMap()
            .orEmpty()

    val host =
        authority

    val action =
        host
            .substringAfterLast('/')
            .ifBlank { path.substringAfterLast('/') }
            .lowercase()
    return when (action) {
        "remote", "tv" ->
            params["url"].orEmpty().let { url ->
                if (!url.isHttpUrl()) {
                    throw QrImportException("Remote repository URL is invalid", R.string.qr_error_remote_url_invalid)
                }
                RemoteRepoTarget(url)
            }

        "import", "subscribe", "download", "install-config" ->
            params["url"].orEmpty().let { configUrl ->
                when {
                    configUrl.isHttpUrl() -> ConfigUrlTarget(configUrl)

                    isShareLinkText(configUrl) -> ConfigFileTarget(configUrl)

                    else -> throw QrImportException(
                        "Configuration URL is invalid",
                        R.string.qr_error_config_url_invalid,
                    )
                }
            }

        else -> null
    }
}
