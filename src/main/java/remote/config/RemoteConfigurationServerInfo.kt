package remote.config

/** Parsed metadata reported by a configuration server. */
internal data class RemoteConfigurationServerInfo(
    val name: String,
    val raw: Map<String, Any?>
)
