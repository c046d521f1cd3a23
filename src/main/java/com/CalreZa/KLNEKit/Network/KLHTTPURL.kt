package com.CalreZa.KLNEKit.Network

/**
 * URL 解析帮助类
 */
class KLHTTPURL(url: String) {

    val scheme: String?
    val host: String?
    val port: Int
    val relativePath: String

    init {
        // Every part is optional, but the host allows only letters, digits, underscore, hyphens and dots,
        // so a bracketed host throws. A port too large for Int gives -1.
        val match = URL_REGEX.find(url)
        if (match != null) {
            scheme = match.groups[1]?.value
            host = match.groups[2]?.value
            port = match.groups[3]?.value?.toIntOrNull() ?: -1
            relativePath = match.groups[4]?.value ?: ""
        } else {
            throw IllegalArgumentException("Invalid HTTP URL: $url")
        }
    }

    companion object {
        private val URL_REGEX = Regex(
            "^(?:(?:(https?)://)?([\\w.-]+)(?::(\\d+))?)?(?:/(.*))?$",
            RegexOption.IGNORE_CASE
        )

        fun parse(url: String): KLHTTPURL? {
            return try {
                KLHTTPURL(url)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
