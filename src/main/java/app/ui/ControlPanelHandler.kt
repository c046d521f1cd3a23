/*
 * Routes control panel callbacks: the mode fixed at construction picks one branch of invoke, which
 * casts the value to that branch's type. Toggles take a Boolean, the exit node a String, the
 * pickers a policy or group option, and any mode outside 0 to 12 an Int rule index. Most toggles
 * change a KLNEKit manager, refresh ChuteCoreManager, then call syncValues on the activity, and
 * failures surface through showToast with NoticeType.FAIL. resolveControlApi checks the configured
 * controller URL and secret; it is shared by the HTTP API toggle (mode 11) and the web UI toggle
 * (mode 3), and both pass its result to KLControllerServer.start.
 */
package app.ui

import android.util.Log
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTailscaleRuntimeManager
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R
import app.callbacks2.VpnController
import app.chute.core.ChuteCoreManager
import app.chute.core.OutboundMode
import app.chute.core.ChutePolicyGroupOption
import app.chute.core.ChutePolicyOption
import app.ui2.NoticeType
import com.calreza.chute.ExternalUiCache
import config.ProxyMode
import java.net.InetAddress
import java.net.URL

// Handles the control panel callbacks; mode selects which setting the value belongs to.
class ControlPanelHandler(val activity: ControlPanelActivity, val mode: Int) :
    Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any {
        // Holds the single failure text the HTTP API branches may show; the other branches report
        // failures directly.
        var errorMessage: String? = null
        val unit = kotlin.Unit
        when (mode) {
            11 -> {
                // Turning the API off swallows any stop failure and clears the cached web UI flag,
                // so switching off never shows an error.
                if (!(value as Boolean)) {
                    runCatching {
                        KLControllerServer.stop()
                    }
                    ExternalUiCache.externalHttpUi = null
                } else {
                    // A throw from shadowConfiguration is folded into null, and both cases give
                    // the VPN-required message, since the controller URL and secret are read from
                    // this configuration.
                    val configuration =
                        runCatching {
                            KLRunManager.shadowConfiguration()
                        }.getOrNull()
                    if (configuration == null) {
                        errorMessage = activity.getString(R.string.cp_http_api_error_vpn_required)
                    } else {
                        val controlApi =
                            resolveControlApi(
                                configuration.externalHTTPController,
                                configuration.externalHTTPSecret
                            )
                        when (controlApi) {
                            is RejectReason ->
                                errorMessage = controlApi.formatMessage(activity)

                            is StartConfig -> {
                                val webUiEnabled = configuration.externalHTTPUI
                                val corsEnabled = configuration.externalHTTPCORS
                                // The cached web UI flag is written only after start returns, so a
                                // failed start leaves it unchanged. The failure text falls back to
                                // the exception's class name when its message is null.
                                runCatching {
                                    KLControllerServer.start(
                                        controlApi.host,
                                        controlApi.port,
                                        controlApi.secret,
                                        webUiEnabled,
                                        corsEnabled
                                    )
                                    ExternalUiCache.externalHttpUi = webUiEnabled
                                }
                                    .onFailure { error ->
                                        errorMessage =
                                            activity.getString(
                                                R.string.cp_http_api_error_start_failed,
                                                error.message ?: error::class.java.simpleName
                                            )
                                    }
                            }
                        }
                    }
                }
                // syncValues runs on every path of this branch, including rejection and start
                // failure, after any toast.
                errorMessage?.let { activity.showToast(it, NoticeType.FAIL) }
                activity.syncValues()
                return unit
            }

            10 -> {
                val enabled = value as Boolean
                KLRunManager.setExternalAccessEnabled(enabled)
                ChuteCoreManager.refreshState()
                activity.syncValues()
                return unit
            }

            9 -> {
                val enabled = value as Boolean
                // shadowConfiguration is not wrapped in runCatching here, so a throw leaves
                // invoke. A null configuration skips the apply, but syncValues still runs. The
                // whole configuration is re-applied with the selected policy, policy name and
                // outbound mode taken from ChuteCoreManager's current state.
                KLRunManager.shadowConfiguration()?.let { configuration ->
                    configuration.optimisticDNS = enabled
                    val state = ChuteCoreManager.state
                    ChuteCoreManager.applyConfiguration(
                        configuration,
                        state.value.selectedPolicy,
                        state.value.selectedPolicyName,
                        state.value.outboundMode,
                    )
                }
                activity.syncValues()
                return unit
            }

            8 -> {
                val enabled = value as Boolean
                // Same flow as the optimistic DNS branch, with sniffingEnabled as the changed
                // field.
                KLRunManager.shadowConfiguration()?.let { configuration ->
                    configuration.sniffingEnabled = enabled
                    val state = ChuteCoreManager.state
                    ChuteCoreManager.applyConfiguration(
                        configuration,
                        state.value.selectedPolicy,
                        state.value.selectedPolicyName,
                        state.value.outboundMode,
                    )
                }
                activity.syncValues()
                return unit
            }

            7 -> {
                val enabled = value as Boolean
                // When the gate returns false nothing changes and syncValues is not called, unlike
                // the ungated toggles.
                if (
                    ControlPanelActivity.checkFeatureGate(
                        activity,
                        "mitm",
                        activity.getString(R.string.cp_feature_mitm)
                    )
                ) {
                    KLRunManager.setMitMEnabled(enabled)
                    ChuteCoreManager.refreshState()
                    activity.syncValues()
                }
                return unit
            }

            6 -> {
                val enabled = value as Boolean
                // Gated the same way as MITM, under the recorder feature.
                if (
                    ControlPanelActivity.checkFeatureGate(
                        activity,
                        "recorder",
                        activity.getString(R.string.cp_feature_traffic_recorder)
                    )
                ) {
                    KLRunManager.setRecordTrafficEnabled(enabled)
                    ChuteCoreManager.refreshState()
                    activity.syncValues()
                }
                return unit
            }

            5 -> {
                val enabled = value as Boolean
                // Only enabling is gated, so LAN access can always be turned off. A denied enable
                // returns before any change or sync.
                if (
                    enabled &&
                    !ControlPanelActivity.checkFeatureGate(
                        activity,
                        "server",
                        activity.getString(R.string.lic_feature_server_title)
                    )
                ) {
                    return unit
                }
                var lanCredentials: List<String>? = null
                // Credentials are built only when enabling in LOCAL_PROXY service mode; otherwise
                // lanCredentials stays null.
                if (
                    enabled && VpnController.stateStore.value.serviceMode == ProxyMode.LOCAL_PROXY
                ) {
                    val username = activity.settingsRepository.localProxyUsername
                    val password = activity.settingsRepository.localProxyPassword
                    val credentials =
                        if (
                            (username.isBlank() || password.isBlank())
                        ) {
                            emptyList()
                        } else {
                            listOf(
                                "$username:$password"
                            )
                        }
                    // Both fields must be non-blank. Username "u" with a blank password gives an
                    // empty list, which takeIf turns into null, while "u" and "p" give the single
                    // entry "u:p".
                    lanCredentials = credentials.takeIf { it.isNotEmpty() }
                }
                // A failed switch is only logged under the ChuteCoreManager tag; refreshState and
                // syncValues still run afterwards.
                runCatching {
                    KLRunManager.setLanAccess(enabled, lanCredentials)
                }
                    .onFailure { error -> Log.w("ChuteCoreManager", "LAN access switch failed", error) }
                ChuteCoreManager.refreshState()
                activity.syncValues()
                return unit
            }

            4 -> {
                val enabled = value as Boolean
                if (enabled) {
                    // Starting is only attempted. Whether the failure toast appears is decided
                    // afterwards by isSOCKS5ProxyServerRunning, which is checked after
                    // refreshState.
                    KLProxyServerManager.tryStartSOCKS5ProxyServer()
                } else {
                    KLProxyServerManager.stopSOCKS5ProxyServer()
                }
                ChuteCoreManager.refreshState()
                if (
                    enabled && !KLProxyServerManager.isSOCKS5ProxyServerRunning()
                ) {
                    activity.showToast(
                        activity.getString(
                            R.string.cp_listener_start_failed,
                            activity.getString(R.string.cp_socks5_server)
                        ),
                        NoticeType.FAIL
                    )
                }
                activity.syncValues()
                return unit
            }

            3 -> {
                val webUiEnabled = value as Boolean
                // The web UI flag can change only while the controller runs. This branch calls
                // start again with the freshly resolved host, port and secret and the new flag.
                // failureMessage takes the if-expression's value, which is errorMessage as last
                // assigned on each path.
                val failureMessage =
                    if (!KLControllerServer.running) {
                        errorMessage = activity.getString(R.string.cp_http_api_error_not_running)
                        errorMessage
                    } else {
                        val configuration =
                            runCatching {
                                KLRunManager.shadowConfiguration()
                            }.getOrNull()
                        if (configuration == null) {
                            errorMessage = activity.getString(R.string.cp_web_ui_error_vpn_required)
                            errorMessage
                        } else {
                            val controlApi =
                                resolveControlApi(
                                    configuration.externalHTTPController,
                                    configuration.externalHTTPSecret
                                )
                            when (controlApi) {
                                is RejectReason ->
                                    errorMessage = controlApi.formatMessage(activity)

                                is StartConfig -> {
                                    val corsEnabled = configuration.externalHTTPCORS
                                    runCatching {
                                        KLControllerServer.start(
                                            controlApi.host,
                                            controlApi.port,
                                            controlApi.secret,
                                            webUiEnabled,
                                            corsEnabled
                                        )
                                        ExternalUiCache.externalHttpUi = webUiEnabled
                                    }
                                        .onFailure { error ->
                                            errorMessage =
                                                activity.getString(
                                                    R.string.cp_http_api_error_start_failed,
                                                    error.message ?: error::class.java.simpleName
                                                )
                                        }
                                    if (errorMessage == null) {
                                        ExternalUiCache.externalHttpUi = webUiEnabled
                                    }
                                }
                            }
                            errorMessage
                        }
                    }
                failureMessage?.let { activity.showToast(it, NoticeType.FAIL) }
                activity.syncValues()
                return unit
            }

            2 -> {
                val exitNode = value as String
                // The picker is closed before the switch is attempted, so it stays closed even
                // when the switch fails.
                activity.exitNodePickerVisible.value = false
                val switchResult = KLTailscaleRuntimeManager.INSTANCE.selectExitNode(exitNode)
                // The switch result is turned into a Result so that success and failure take
                // separate paths; only success calls syncValues.
                val switchOutcome =
                    if (switchResult.success) {
                        Result.success(unit)
                    } else {
                        Result.failure(
                            IllegalStateException(
                                switchResult.error?.message ?: "Failed to switch exit node"
                            )
                        )
                    }
                switchOutcome
                    .onSuccess {
                        activity.showToast(
                            activity.getString(R.string.cp_tailscale_exit_switched),
                            NoticeType.SUCCESS
                        )
                        activity.syncValues()
                    }
                    .onFailure {
                        activity.showToast(
                            it.message
                                ?: activity.getString(R.string.cp_tailscale_exit_switch_failed),
                            NoticeType.FAIL
                        )
                    }
                return unit
            }

            1 -> {
                val enabled = value as Boolean
                // Same pattern as the SOCKS5 branch: start is attempted, then
                // isHTTPProxyServerRunning decides whether the failure toast shows.
                if (enabled) KLProxyServerManager.tryStartHTTPProxyServer() else KLProxyServerManager.stopHTTPProxyServer()
                ChuteCoreManager.refreshState()
                if (enabled && !KLProxyServerManager.isHTTPProxyServerRunning()) {
                    activity.showToast(
                        activity.getString(
                            R.string.cp_listener_start_failed,
                            activity.getString(R.string.cp_http_server)
                        ),
                        NoticeType.FAIL
                    )
                }
                activity.syncValues()
                return unit
            }

            12 -> {
                // Only records the chosen group; nothing is applied or synced here.
                activity.selectedPolicyGroup.value = value as ChutePolicyGroupOption
                return unit
            }

            0 -> {
                val option = value as ChutePolicyOption
                val policyName = option.name
                // The option's name is passed as both arguments and stored under both keys. Prefs
                // are written, the picker hidden and values synced only when selectGlobalPolicy
                // returns true, so on false the picker stays open.
                if (ChuteCoreManager.selectGlobalPolicy(policyName, policyName)) {
                    activity.settingsRepository.prefs.edit()
                        .putString("selected_global_policy_name", policyName).apply()
                    activity.settingsRepository.prefs.edit()
                        .putString("selected_global_policy_shown_name", policyName).apply()
                    activity.policyPickerVisible.value = false
                    activity.syncValues()
                }
                return unit
            }
        }
        // Any mode outside 0 to 12 reaches here and expects an Int rule index, which is stored
        // unchanged before it is mapped.
        val index = value as Int
        activity.ruleIndex.intValue = index
        val currentIndex = activity.ruleIndex.intValue
        val outboundMode =
            if (currentIndex in OutboundMode.entries.indices) {
                OutboundMode.entries[currentIndex]
            } else {
                OutboundMode.RULE
            }
        activity.settingsRepository.outboundMode = outboundMode
        ChuteCoreManager.applyOutboundMode(outboundMode)
        return unit
    }
}

/**
 * The controller start settings from the configuration's external-http-controller and
 * external-http-secret: a [RejectReason] when the URL is missing, has no port, or binds a remote
 * host without a secret ("none" counts as none); otherwise a [StartConfig] (a blank host is
 * 127.0.0.1, a blank secret none). An unresolvable host counts as remote.
 */
internal fun resolveControlApi(controller: URL?, secret: String?): Any {
    if (controller == null) {
        return RejectReason("external-http-controller is not configured", R.string.cp_http_api_error_not_configured, emptyList())
    }
    val port = controller.port
    if (port <= 0) {
        return RejectReason("HTTP control API port is invalid", R.string.cp_http_api_error_port_invalid, emptyList())
    }
    val host = controller.host.orEmpty().ifBlank { "127.0.0.1" }
    // given keeps "none" and is what StartConfig receives. explicit also drops "none" in any
    // letter case and only decides the remote-bind check below.
    val given = secret?.takeUnless { it.isBlank() }
    val explicit = given?.takeUnless { it.equals("none", ignoreCase = true) }
    val loopback = host == "localhost" || host == "::1" || host == "127.0.0.1" ||
        runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)
    if (!loopback && explicit == null) {
        return RejectReason(
            "HTTP control API remote bind $host:$port requires an explicit external-http-secret",
            R.string.cp_http_api_error_remote_needs_secret,
            listOf("$host:$port"),
        )
    }
    return StartConfig(host, port, given)
}
