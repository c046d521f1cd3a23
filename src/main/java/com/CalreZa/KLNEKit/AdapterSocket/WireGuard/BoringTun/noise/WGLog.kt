package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/** Central protocol log sink. */
internal object WGLog {
    /** Optional log handler. Null by default, which silences protocol logs. */
    @Volatile
    var handler: ((WGLogLevel, String) -> Unit)? = null

    /** Emit a lazily-evaluated log message at [level]. */
    fun log(level: WGLogLevel, message: () -> String) {
        // The message lambda runs only when a handler is set, so silenced logs are never built.
        handler?.invoke(level, message())
    }
}
