package app.callbacks2

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.util.Log
import androidx.core.content.edit
import app.chute.core.TrafficState
import androidx.core.content.ContextCompat
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import config.AppConstants
import config.ProxyMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

object VpnController {
    private const val PREF_MIGRATED_FROM_LEGACY_SETTINGS = "migrated_from_legacy_settings"
    private const val PREF_PROXY_SERVICE_MODE = "proxy_service_mode"
    private const val PREF_TUNNEL_LEFT_ON = "tunnel_left_on"
    private const val PREF_LOCAL_PROXY_LEFT_ON = "local_proxy_left_on"
    const val ACTION_START = "com.calreza.chute.START_VPN"
    const val ACTION_STOP = "com.calreza.chute.STOP_VPN"
    const val ACTION_RELOAD_CONFIGURATION = "com.calreza.chute.RELOAD_CONFIGURATION"

    private val state = MutableStateFlow(ChuteVpnSnapshot())
    val stateStore = state.asStateFlow()

    // Opens the settings file, copying over the legacy settings once.
    private fun preferences(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
        // Runs once: the flag is written in both branches, so later calls skip the legacy file.
        if (!prefs.getBoolean(PREF_MIGRATED_FROM_LEGACY_SETTINGS, false)) {
            val legacy = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
            if (legacy.all.isEmpty()) {
                prefs.edit { putBoolean(PREF_MIGRATED_FROM_LEGACY_SETTINGS, true) }
            } else {
                val editor = prefs.edit()
                for ((key, value) in legacy.all) {
                    // Values already in the new file win; legacy values never overwrite them.
                    if (prefs.contains(key)) continue
                    // Values of any other type are dropped, and sets keep only their String
                    // members.
                    when (value) {
                        is String -> editor.putString(key, value)
                        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                    }
                }
                // The flag goes into the same edit as the copied values, so both are written
                // together.
                editor.putBoolean(PREF_MIGRATED_FROM_LEGACY_SETTINGS, true).apply()
            }
        }
        return prefs
    }

    // The proxy mode stored in the settings, falling back to the default when it is unknown.
    private fun storedProxyMode(context: Context): ProxyMode {
        val prefs = preferences(context)
        val name = prefs.getString(PREF_PROXY_SERVICE_MODE, AppConstants.defaultMode.name)
        // An unknown or removed mode name falls back to the default instead of throwing.
        return runCatching { ProxyMode.valueOf(name ?: "SYSTEM_VPN") }
            .getOrDefault(AppConstants.defaultMode)
    }

    /**
     * The configured proxy mode while disconnected, the active mode while running (even if the
     * setting has since changed).
     */
    fun resolveProxyMode(context: Context): ProxyMode {
        // A network pause keeps the paused mode, whatever the status, so a resume or stop targets
        // the same service.
        if (state.value.pausedByNetwork) return state.value.serviceMode
        return when (state.value.status) {
            VpnStatus.RUNNING, VpnStatus.STARTING, VpnStatus.STOPPING ->
                state.value.serviceMode
            VpnStatus.STOPPED, VpnStatus.FAILED -> storedProxyMode(context)
        }
    }

    /**
     * LOCAL_PROXY needs no VPN permission, so the system prepare step is skipped.
     */
    fun prepareConnection(context: Context): VpnPrepareResult = when (storedProxyMode(context)) {
        ProxyMode.LOCAL_PROXY -> VpnReady
        else -> prepareVpn(context)
    }

    /** Asks the running service to reload its configuration. */
    fun reloadConfiguration(context: Context): Boolean {
        // Only a RUNNING service is asked. A false result means no reload was sent or startService
        // threw.
        if (state.value.status != VpnStatus.RUNNING) return false
        val intent = Intent(context, serviceClassFor(resolveProxyMode(context)))
            .setAction(ACTION_RELOAD_CONFIGURATION)
        return runCatching { context.startService(intent) }.isSuccess
    }

    // The service class is chosen per mode.
    fun serviceClassFor(mode: ProxyMode): Class<*> = when (mode) {
        ProxyMode.SYSTEM_VPN -> ChuteVpnService::class.java
        ProxyMode.LOCAL_PROXY -> ChuteLocalProxyService::class.java
    }

    /**
     * VpnService.prepare returns null when the VPN is already authorised, or an Intent asking the
     * user otherwise.
     */
    private val vpnPreparationContract: (Context) -> Intent? = { VpnService.prepare(it) }

    fun prepareVpn(context: Context): VpnPrepareResult {
        // Preparing may throw IllegalStateException; that is reported as a denial.
        return try {
            vpnPreparationContract(context)
                ?.let { AskRequest(it) }
                ?: VpnReady
        } catch (error: IllegalStateException) {
            Log.w("ChuteVpnController", "The system refuses to prepare a VPN: ${error.message}", error)
            VpnPrepareDenied
        }
    }

    fun setState(value: ChuteVpnSnapshot) {
        state.value = value
    }

    fun updateTraffic(config: TrafficState) {
        state.update { it.copy(traffic = config) }
    }

    /** True while a run of [mode] is starting or running. */
    fun isModeActive(mode: ProxyMode): Boolean =
        state.value.serviceMode == mode &&
            (state.value.status == VpnStatus.STARTING || state.value.status == VpnStatus.RUNNING)

    /**
     * The check and the switch to STARTING happen under one lock, so of two concurrent starts only
     * one proceeds.
     */
    private fun beginStart(mode: ProxyMode): Boolean = synchronized(this) {
        when (state.value.status) {
            VpnStatus.STARTING, VpnStatus.RUNNING, VpnStatus.STOPPING -> false
            VpnStatus.STOPPED, VpnStatus.FAILED -> {
                // While paused by the network, only the paused mode may start again.
                val umfang = state.value
                if (umfang.pausedByNetwork && umfang.serviceMode != mode) {
                    false
                } else {
                    // A new ChuteVpnSnapshot replaces the old one, so fields other than status and mode
                    // take ChuteVpnSnapshot's defaults.
                    state.value = ChuteVpnSnapshot(VpnStatus.STARTING, serviceMode = mode)
                    true
                }
            }
        }
    }

    fun startVpn(context: Context, ssidReadAccessRequested: Boolean = false) {
        val mode = storedProxyMode(context)
        if (!beginStart(mode)) return
        val intent = Intent(context, serviceClassFor(mode))
            .setAction(ACTION_START)
            .putExtra("com.calreza.chute.extra.SSID_ACCESS_REQUESTED", ssidReadAccessRequested)
        // Must das Feld `status=STARTING`-Wechsel nicht im Fehlerfall stehen lassen.
        try {
            // On failure the state becomes FAILED with this mode, which allows a later start
            // again.
            ContextCompat.startForegroundService(context, intent)
        } catch (error: RuntimeException) {
            Log.w("ChuteVpnController", "Foreground service start rejected", error)
            setState(ChuteVpnSnapshot(
                status = VpnStatus.FAILED,
                error = error.message ?: error.toString(),
                serviceMode = mode,
            ))
        }
    }

    fun stopVpn(context: Context) {
        // Deciding and marking STOPPING under the lock makes concurrent stops send a single
        // command.
        val stopping = synchronized(this) {
            when (state.value.status) {
                // A stopped tunnel that is paused by the network still has to be stopped.
                VpnStatus.STOPPED -> state.value.pausedByNetwork
                VpnStatus.STOPPING -> false
                VpnStatus.FAILED, VpnStatus.RUNNING, VpnStatus.STARTING -> true
            }.also { if (it) state.value = state.value.copy(status = VpnStatus.STOPPING) }
        }
        if (!stopping) return
        // Called after STOPPING is set, so this returns the running mode and the stop reaches the
        // service that was started.
        val mode = resolveProxyMode(context)
        // Remember per mode that the tunnel was switched off.
        val prefs = preferences(context)
        when (mode) {
            ProxyMode.SYSTEM_VPN -> prefs.edit { putBoolean(PREF_TUNNEL_LEFT_ON, false) }
            ProxyMode.LOCAL_PROXY -> prefs.edit { putBoolean(PREF_LOCAL_PROXY_LEFT_ON, false) }
        }
        val intent = Intent(context, serviceClassFor(mode)).setAction(ACTION_STOP)
        // If the stop command is rejected, the service is stopped directly.
        try {
            context.startService(intent)
        } catch (error: RuntimeException) {
            Log.w("ChuteVpnController", "Stop command rejected; stopping the service directly", error)
            // When stopService returns true, the state is left as STOPPING here.
            runCatching { context.stopService(intent) }
                .onSuccess { stopped ->
                    if (!stopped) {
                        // The service was not running, so the stop is recorded here.
                        setState(ChuteVpnSnapshot(VpnStatus.STOPPED, serviceMode = mode))
                    }
                }
                .onFailure { stopError ->
                    setState(ChuteVpnSnapshot(
                        status = VpnStatus.FAILED,
                        error = stopError.message ?: stopError.toString(),
                        serviceMode = mode,
                    ))
                }
        }
    }

    /**
     * Stops the running tunnel and, once it has stopped (10 s at most), starts it again in the stored
     * proxy mode, so a changed service mode takes effect.
     */
    suspend fun restart(context: Context) {
        stopVpn(context)
        withTimeoutOrNull(10_000L) { state.first { it.status == VpnStatus.STOPPED || it.status == VpnStatus.FAILED } }
        startVpn(context)
    }
}
