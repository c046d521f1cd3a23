package remote.config

/** Parsed remote configuration payload received from the server. */
internal data class RemoteConfigurationPayload(
    val fileName: String,
    val content: String
)
