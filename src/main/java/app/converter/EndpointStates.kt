package app.converter

/** Why an external-access endpoint (host:port with user:password@) is refused. */
enum class ConfigError { PortInvalid, PasswordRequired, HostInvalid }

/** Why the HTTP API controller endpoint is refused. */
enum class PortState { PortInvalid, SecretRequired, HostInvalid }

/** Why the MCP server endpoint is refused. */
enum class ProtocolState { PortInvalid, WifiNeedsSecret }
