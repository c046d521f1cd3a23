package app.dashboard

/** The stages of a connection's set-up that a record's timestamps mark. */
enum class TimingPhase { ProxyReady, DnsResolve, RuleMatch, RemoteReady, TotalActive }

/** One stage and how long it took, in seconds. */
data class TimingPoint(val phase: TimingPhase, val seconds: Float) {
    val valueMs: Float get() = seconds * 1000f
}
