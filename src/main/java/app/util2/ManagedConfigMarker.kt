package app.util2

import remote.config.ManagedRemoteSource

object ManagedConfigMarker {

    fun parseManagedConfigRef(content: String): ManagedRemoteSource? {
        val marker = findManagedMarker(content) ?: return null
        val withoutMarker = marker.substringAfter("#!MANAGED-CONFIG").trim()
        val providerId = withoutMarker.substringBefore("/configuration").takeIf { it.isNotBlank() }
            ?: return null
        // Only the first word after /configuration is kept, so later words on the line never reach
        // the query.
        val query  = withoutMarker.substringAfter("/configuration").split(Regex("\\s+")).first().substringAfter("?")
        val params = query.split('&')
        val path   = params.firstOrNull { it.startsWith("path=") }?.substringAfter("path=")
            ?.takeIf { it.isNotBlank() } ?: return null
        return ManagedRemoteSource(providerId, path)
    }

    fun buildManagedMarker(baseUrl: String, relPath: String): String =
        "#!MANAGED-CONFIG ${baseUrl.trimEnd('/')}/configuration?path=$relPath"

    fun findManagedMarker(content: String): String? {
        val line = content.lines().firstOrNull() ?: return null
        return line.takeIf { it.startsWith("#!MANAGED-CONFIG") }
    }

    fun hasNumericToken(markerLine: String): Boolean {
        val payload = markerLine.substringAfter("#!MANAGED-CONFIG").trim()
        // For example "x 86400" gives true, while "0" or "-5" give false.
        return payload.split(Regex("\\s+")).any { it.toIntOrNull()?.let { n -> n > 0 } == true }
    }
}
