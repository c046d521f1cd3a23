/*
 * Dispatches a control-panel event on caseIndex. Each case casts p1 to the type it expects:
 * ChutePolicyOption, Boolean, String, ChutePolicyGroupOption or Int. It then switches a listener,
 * policy, exit node or route kind through the KLNEKit managers and ChuteCoreManager. Most cases
 * then call ChuteCoreManager.syncRuntime() and activity.refreshState(), and report failures as
 * toasts. The activity's settingsRepository, pendingToggle, pendingFlagC, ruleIndex and
 * mainEntries are the state it shares with the screen. Cases 3, 5 and 9 also depend on
 * activity.checkFeatureGate passing.
 */
package app.ui5

import android.util.Log
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTailscaleRuntimeManager
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R
import controller.HttpControllerResolver
import controller.HttpControllerState
import core.ChuteCoreManager
import app.chute.core.ChutePolicyGroupOption
import app.chute.core.ChutePolicyOption
import core.ChuteRouteKind
import app.ui2.NoticeType
import proxy.ProxyController
import settings.ProxyMode

/**
 * 控制面板各项开关与选择的回调，按 caseIndex 分派。
 */
class ControlPanelCallback2(
    val activity: ControlPanelActivity,
    val caseIndex: Int,
) : (Any?) -> Any? {

    /**
     * A p1 of the wrong type throws ClassCastException before any side effect. Every normal exit
     * returns Unit.
     */
    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val option = p1 as ChutePolicyOption
                val optionName = option.name

                // Only when selectGlobalPolicy returns true are the name saved, the toggle cleared
                // and the screen refreshed. On false nothing is written. The same name goes under
                // both keys, each through its own editor and apply().
                if (ChuteCoreManager.selectGlobalPolicy(optionName, optionName)) {
                    activity.settingsRepository.preferences.edit()
                        .putString("selected_global_policy_name", optionName).apply()
                    activity.settingsRepository.preferences.edit()
                        .putString("selected_global_policy_shown_name", optionName).apply()
                    activity.pendingToggle.value = false
                    activity.refreshState()
                }
            }
            1 -> {
                val enabled = p1 as Boolean
                if (!ChuteCoreManager.setHttpServerEnabled(enabled)) {
                    activity.showToast(
                        activity.getString(
                            R.string.cp_listener_start_failed,
                            activity.getString(R.string.cp_http_server),
                        ),
                        NoticeType.FAIL,
                    )
                }
                // Runs whether or not the switch succeeded, so the screen reflects the listener's
                // actual state after a failed start.
                activity.refreshState()
            }
            2 -> {
                val nodeName = p1 as String
                // Cleared before the switch is attempted, so the flag ends false on both success
                // and failure.
                activity.pendingFlagC.value = false
                val result = KLTailscaleRuntimeManager.selectExitNode(nodeName)
                // A failure carries result.error's message, or the fixed text when error or its
                // message is null. The failure toast shows that message. Only success refreshes
                // the screen.
                val outcome: Result<Unit> = if (result.success) {
                    Result.success(Unit)
                } else {
                    Result.failure(
                        IllegalStateException(result.error?.message ?: "Failed to switch exit node")
                    )
                }
                outcome.onSuccess {
                    activity.showToast(
                        activity.getString(R.string.cp_tailscale_exit_switched),
                        NoticeType.SUCCESS,
                    )
                    activity.refreshState()
                }.onFailure {
                    activity.showToast(
                        it.message ?: activity.getString(R.string.cp_tailscale_exit_switch_failed),
                        NoticeType.FAIL,
                    )
                }
            }
            3 -> {
                val checked = p1 as Boolean
                // When the gate returns false, the recorder setting is left alone and neither sync
                // nor refresh runs.
                if (activity.checkFeatureGate(
                    activity.getString(R.string.cp_feature_traffic_recorder),
                    "type_5",
                )) {
                    KLRunManager.setRecordTrafficEnabled(checked)
                    ChuteCoreManager.syncRuntime()
                    activity.refreshState()
                }
            }
            4 -> {
                val checked = p1 as Boolean
                if (checked) KLProxyServerManager.tryStartSOCKS5ProxyServer()
                else KLProxyServerManager.stopSOCKS5ProxyServer()
                ChuteCoreManager.syncRuntime()
                // Running state is read only after the start attempt and syncRuntime. So the toast
                // appears only when enabling left the SOCKS5 server down; stopping never toasts.
                if (checked && !KLProxyServerManager.isSOCKS5ProxyServerRunning()) {
                    activity.showToast(
                        activity.getString(
                            R.string.cp_listener_start_failed,
                            activity.getString(R.string.cp_socks5_server),
                        ),
                        NoticeType.FAIL,
                    )
                }
                activity.refreshState()
            }
            5 -> {
                val checked = p1 as Boolean
                // The gate is checked only when enabling; turning LAN access off skips it. A
                // failed gate returns at once, with no sync or refresh.
                if (checked) {
                    if (!activity.checkFeatureGate(
                        activity.getString(R.string.lic_feature_server_title),
                        "type_2",
                    )) {
                        return Unit
                    }
                }
                // 本地代理模式下，把代理账号作为局域网访问凭据
                var credentials: List<String>? = null
                // Credentials are passed only in LOCAL_PROXY mode with a non-blank username and
                // password, as a single "user:pass" entry. Otherwise null is passed, never an
                // empty list. E.g. username "a" with a blank password gives null.
                if (checked && ProxyController.shared.state.value.mode == ProxyMode.LOCAL_PROXY) {
                    val username = activity.settingsRepository.proxyUsername()
                    val password = activity.settingsRepository.proxyPassword()
                    val entries =
                        if (!username.isBlank() && !password.isBlank()) listOf("$username:$password")
                        else emptyList()
                    if (entries.isNotEmpty()) {
                        credentials = entries
                    }
                }
                // A throwing setLanAccess is only logged; syncRuntime and refreshState still run
                // afterwards.
                runCatching {
                    KLRunManager.setLanAccess(checked, credentials)
                }.onFailure {
                    Log.w("ChuteCoreManager", "LAN access switch failed", it)
                }
                ChuteCoreManager.syncRuntime()
                activity.refreshState()
            }
            6 -> {
                val checked = p1 as Boolean
                // No feature gate guards this switch, unlike cases 3, 5 and 9.
                KLRunManager.setExternalAccessEnabled(checked)
                ChuteCoreManager.syncRuntime()
                activity.refreshState()
            }
            7 -> {
                val checked = p1 as Boolean
                var failure: String? = null
                // Turning off swallows any error from stop() and clears webUiEnabled. failure
                // stays null, so no toast is shown.
                if (!checked) {
                    runCatching { KLControllerServer.stop() }
                    HttpControllerState.webUiEnabled = null
                } else {
                    // A null or throwing shadowConfiguration yields the VPN-required message, and
                    // the server is not started.
                    val shadow = runCatching { KLRunManager.shadowConfiguration() }.getOrNull()
                    failure = if (shadow == null) {
                        activity.getString(R.string.cp_http_api_error_vpn_required)
                    } else {
                        when (val launch = HttpControllerResolver.resolve(
                            shadow.externalHTTPController,
                            shadow.externalHTTPSecret,
                        )) {
                            is HttpControllerSetupError -> launch.describe(activity)
                            is HttpControllerSetupReady -> {
                                val ui = shadow.externalHTTPUI
                                val cors = shadow.externalHTTPCORS
                                // webUiEnabled takes the configuration's UI flag only if start()
                                // returns without throwing. A thrown error becomes the
                                // start-failed text, using its message or, when that is null, its
                                // class's simple name.
                                runCatching {
                                    KLControllerServer.start(launch.controller, launch.secret, launch.webRoot, ui, cors)
                                    HttpControllerState.webUiEnabled = ui
                                }.exceptionOrNull()?.let { error ->
                                    activity.getString(
                                        R.string.cp_http_api_error_start_failed,
                                        error.message ?: error.javaClass.simpleName,
                                    )
                                }
                            }
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                }
                // Non-null for a missing configuration, a resolver error or a failed start.
                // refreshState runs in every case.
                failure?.let {
                    activity.showToast(it, NoticeType.FAIL)
                }
                activity.refreshState()
            }
            8 -> {
                val checked = p1 as Boolean
                // Needs the controller already running. It then restarts it with the freshly
                // resolved controller, secret, web root and the configured CORS, and passes
                // checked as the UI flag.
                val error: String? = if (!KLControllerServer.running) {
                    activity.getString(R.string.cp_http_api_error_not_running)
                } else {
                    val shadow = runCatching { KLRunManager.shadowConfiguration() }.getOrNull()
                    if (shadow == null) {
                        activity.getString(R.string.cp_web_ui_error_vpn_required)
                    } else {
                        when (val launch = HttpControllerResolver.resolve(
                            shadow.externalHTTPController,
                            shadow.externalHTTPSecret,
                        )) {
                            is HttpControllerSetupError -> launch.describe(activity)
                            is HttpControllerSetupReady -> {
                                val cors = shadow.externalHTTPCORS
                                val message = runCatching {
                                    KLControllerServer.start(launch.controller, launch.secret, launch.webRoot, checked, cors)
                                    HttpControllerState.webUiEnabled = checked
                                }.exceptionOrNull()?.let { failure ->
                                    activity.getString(
                                        R.string.cp_http_api_error_start_failed,
                                        failure.message ?: failure.javaClass.simpleName,
                                    )
                                }
                                // webUiEnabled equals checked only if the restart did not throw;
                                // on error it keeps its earlier value.
                                if (message == null) {
                                    HttpControllerState.webUiEnabled = checked
                                }
                                message
                            }
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                }
                if (error != null) {
                    activity.showToast(error, NoticeType.FAIL)
                }
                activity.refreshState()
            }
            9 -> {
                val checked = p1 as Boolean
                if (activity.checkFeatureGate(
                    activity.getString(R.string.cp_feature_mitm),
                    "type_4",
                )) {
                    // Same gate pattern as the traffic recorder: a false gate leaves the MITM
                    // setting, runtime and screen unchanged.
                    KLRunManager.setMitMEnabled(checked)
                    ChuteCoreManager.syncRuntime()
                    activity.refreshState()
                }
            }
            10 -> {
                val checked = p1 as Boolean
                // The flag is written into the returned configuration, which is then reapplied
                // with the current profile id, name and source. On null only the refresh runs.
                val configuration = KLRunManager.shadowConfiguration()
                if (configuration != null) {
                    configuration.sniffingEnabled = checked
                    val state = ChuteCoreManager.runtimeState
                    ChuteCoreManager.applyConfiguration(
                        configuration,
                        state.value.profileId,
                        state.value.profileName,
                        state.value.profileSource,
                        true,
                    )
                }
                activity.refreshState()
            }
            11 -> {
                val checked = p1 as Boolean
                val configuration = KLRunManager.shadowConfiguration()
                if (configuration != null) {
                    // Same flow as the sniffing switch, applied to optimisticDNS.
                    configuration.optimisticDNS = checked
                    val state = ChuteCoreManager.runtimeState
                    ChuteCoreManager.applyConfiguration(
                        configuration,
                        state.value.profileId,
                        state.value.profileName,
                        state.value.profileSource,
                        true,
                    )
                }
                activity.refreshState()
            }
            12 -> {
                // Only stores the selected group; no sync or refresh happens here.
                activity.ruleIndex.value = p1 as ChutePolicyGroupOption
            }
            else -> {
                // Reached for caseIndex 13 and above and for negatives. The route kind comes from
                // entries.value read after entries.i(index), not from index directly.
                val index = p1 as Int
                val entries = activity.mainEntries
                entries.i(index)
                // 越界时回退为 RULE
                val target = ChuteRouteKind.all.getOrElse(entries.value) {
                    ChuteRouteKind.RULE
                }
                // The kind is saved before ChuteCoreManager is told, and this branch does not call
                // refreshState.
                activity.settingsRepository.saveRouteKind(target)
                ChuteCoreManager.setRouteKind(target)
            }
        }
        return Unit
    }
}
