package app.remote

internal class SettingsFractionResolver(
    private val localOverrideSettings: SettingValue<Double?>,
    private val remoteSettings: SettingValue<Double?>,
) {
    suspend fun resolveAsync() {
        localOverrideSettings.refresh()
        remoteSettings.refresh()
    }

    // The local override wins over the remote value; values outside 0..1 are ignored.
    fun resolveFraction(): Double {
        localOverrideSettings.fraction()?.takeIf { it in 0.0..1.0 }?.let { return it }
        remoteSettings.fraction()?.takeIf { it in 0.0..1.0 }?.let { return it }
        // With no valid override or remote fraction, the result defaults to the full 1.0.
        return 1.0
    }
}
