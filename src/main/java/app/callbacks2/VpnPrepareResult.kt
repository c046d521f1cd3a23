package app.callbacks2

/** What preparing a start found: ready to start, the consent dialog to show ([AskRequest]), or a refusal. */
sealed interface VpnPrepareResult

/** Consent is held (or not needed in local proxy mode); the service may start. */
object VpnReady : VpnPrepareResult

/** The system refuses to prepare a VPN. */
object VpnPrepareDenied : VpnPrepareResult
