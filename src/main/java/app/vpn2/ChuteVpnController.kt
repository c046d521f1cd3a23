/*
 * Tracks one proxy service's lifecycle in a process-wide state flow, and turns start, stop and
 * reload requests into intents for one of two service classes picked by proxy mode. The mode comes
 * from the current snapshot while a service is active or paused by network; otherwise it is read
 * from preferences. An unparsable stored name falls back to AppConstants.defaultMode. beginStart
 * and stopVpn check and change status under the object's lock, so repeated requests start or stop
 * at most once. setState replaces the whole snapshot, while setMessage replaces only its traffic.
 */
package app.vpn2

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import app.chute.core.TrafficStats
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import config.AppConstants
import config.ProxyMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChuteVpnController {
    /**
     * The only writable copy of the snapshot; outside callers observe it through readableState and
     * change it only through this object's methods.
     */
    private val state = MutableStateFlow(ChuteVpnSnapshot())
    val readableState = state.asStateFlow()

    fun getProxyMode(context: Context): ProxyMode {
        // A network pause keeps the snapshot's mode even when status is STOPPED, so the paused
        // service is addressed by its own mode.
        if (state.value.pausedByNetwork) return state.value.serviceMode
        return when (state.value.status) {
            RunState.STARTING,
            RunState.RUNNING,
            RunState.STOPPING,
            -> state.value.serviceMode

            RunState.STOPPED,
            RunState.FAILED,
            -> {
                // An unknown stored name, such as "FOO", makes valueOf throw; runCatching turns
                // that into defaultMode. The SYSTEM_VPN fallback applies only if getString returns
                // null.
                val preferences = AppSettings.getPreferences(context)
                runCatching {
                    ProxyMode.valueOf(
                        preferences.getString(
                            "proxy_service_mode",
                            AppConstants.defaultMode.name,
                        ) ?: ProxyMode.SYSTEM_VPN.name,
                    )
                }.getOrDefault(AppConstants.defaultMode)
            }
        }
    }

    /**
     * This `when` is exhaustive, so a new ProxyMode entry will not compile until it is mapped to a
     * service here.
     */
    fun getServiceClass(mode: ProxyMode): Class<*> = when (mode) {
        ProxyMode.SYSTEM_VPN -> ChuteVpnService::class.java
        ProxyMode.LOCAL_PROXY -> ChuteLocalProxyService::class.java
    }

    /**
     * Not locked; it overwrites every field, including traffic and pausedByNetwork.
     */
    fun setState(snapshot: ChuteVpnSnapshot) {
        state.value = snapshot
    }

    /**
     * The read-copy-write runs under the same lock as beginStart and stopVpn, so it cannot undo
     * their status changes.
     */
    fun setMessage(traffic: TrafficStats) {
        synchronized(this) {
            state.value = state.value.copy(traffic = traffic)
        }
    }

    /**
     * Returns true only to the caller that claimed the start. Because the check and the write
     * share one lock, two concurrent callers cannot both get true.
     */
    fun beginStart(mode: ProxyMode): Boolean = synchronized(this) {
        when (state.value.status) {
            RunState.STARTING,
            RunState.RUNNING,
            RunState.STOPPING,
            -> false

            RunState.STOPPED,
            RunState.FAILED,
            -> {
                // While paused by network, only the paused mode may restart. For example, paused
                // in SYSTEM_VPN, beginStart(LOCAL_PROXY) returns false. The new snapshot resets
                // every field except status and mode to its default.
                if (!state.value.pausedByNetwork || state.value.serviceMode == mode) {
                    state.value = ChuteVpnSnapshot(
                        status = RunState.STARTING,
                        serviceMode = mode,
                    )
                    true
                } else {
                    false
                }
            }
        }
    }

    fun prepareVpnPermission(context: Context): Intent? {
        val preferences = AppSettings.getPreferences(context)
        val mode = runCatching {
            ProxyMode.valueOf(
                preferences.getString(
                    "proxy_service_mode",
                    AppConstants.defaultMode.name,
                ) ?: ProxyMode.SYSTEM_VPN.name,
            )
        }.getOrDefault(AppConstants.defaultMode)
        // Only SYSTEM_VPN needs user consent. VpnService.prepare returns null once consent is
        // granted, and an Intent to show the consent screen otherwise.
        return if (mode == ProxyMode.SYSTEM_VPN) VpnService.prepare(context) else null
    }

    fun reloadConfiguration(context: Context): Boolean {
        // Returns true only when the service is RUNNING and startService did not throw.
        if (state.value.status != RunState.RUNNING) return false
        val mode = getProxyMode(context)
        return runCatching {
            context.startService(
                Intent(context, getServiceClass(mode)).setAction("com.calreza.chute.RELOAD_CONFIGURATION"),
            )
        }.isSuccess
    }

    fun startVpn(context: Context, ssidAccessRequested: Boolean) {
        val preferences = AppSettings.getPreferences(context)
        val mode = runCatching {
            ProxyMode.valueOf(
                preferences.getString(
                    "proxy_service_mode",
                    AppConstants.defaultMode.name,
                ) ?: ProxyMode.SYSTEM_VPN.name,
            )
        }.getOrDefault(AppConstants.defaultMode)
        // The mode is read straight from preferences, so a start in a mode other than the paused
        // one is refused by beginStart without any message.
        if (!beginStart(mode)) return
        val intent = Intent(context, getServiceClass(mode))
            .setAction("com.calreza.chute.START_VPN")
            .putExtra("com.calreza.chute.extra.SSID_ACCESS_REQUESTED", ssidAccessRequested)
        try {
            // If the platform rejects the start, the status becomes FAILED, which lets a later
            // startVpn pass beginStart again.
            ContextCompat.startForegroundService(context, intent)
        } catch (error: RuntimeException) {
            Log.w(
                "ChuteVpnController",
                "Foreground service start rejected",
                error,
            )
            setState(
                ChuteVpnSnapshot(
                    status = RunState.FAILED,
                    error = error.message ?: error.toString(),
                    serviceMode = mode,
                ),
            )
        }
    }

    fun stopVpn(context: Context) {
        // FAILED still sends a stop. STOPPED sends one only when paused by network, and STOPPING
        // never does, so repeated calls send one stop.
        val shouldStop = synchronized(this) {
            when (state.value.status) {
                RunState.STARTING,
                RunState.RUNNING,
                RunState.FAILED,
                -> true

                RunState.STOPPING -> false
                RunState.STOPPED -> state.value.pausedByNetwork

            }.also { stopRequested ->
                if (stopRequested) {
                    state.value = state.value.copy(status = RunState.STOPPING)
                }
            }
        }

        if (!shouldStop) return

        // Status is already STOPPING here, so the mode comes from the snapshot.
        val mode = getProxyMode(context)

        // Remember that the service was switched off so it is not resumed later.
        val preferences = AppSettings.getPreferences(context)
        when (mode) {
            ProxyMode.SYSTEM_VPN -> preferences.edit().putBoolean(
                "tunnel_left_on",
                false,
            ).apply()

            ProxyMode.LOCAL_PROXY -> preferences.edit().putBoolean(
                "local_proxy_left_on",
                false,
            ).apply()
        }

        val intent = Intent(context, getServiceClass(mode)).setAction("com.calreza.chute.STOP_VPN")
        try {
            context.startService(intent)
        } catch (error: RuntimeException) {
            // Fall back to stopping the service directly; report a failure if
            // that also throws.
            Log.w("ChuteVpnController", "Stop command rejected; stopping the service directly", error)
            // stopService returns false when no such service is running, so STOPPED is set here. A
            // true result leaves the status at STOPPING.
            val stopped = runCatching { context.stopService(intent) }
            if (stopped.getOrNull() == false) {
                setState(ChuteVpnSnapshot(status = RunState.STOPPED, serviceMode = mode))
            }
            // If stopService itself throws, the state becomes FAILED with that error's message.
            stopped.exceptionOrNull()?.let { stopError ->
                setState(ChuteVpnSnapshot(
                    status = RunState.FAILED,
                    error = stopError.message ?: stopError.toString(),
                    serviceMode = mode,
                ))
            }
        }
    }
}
