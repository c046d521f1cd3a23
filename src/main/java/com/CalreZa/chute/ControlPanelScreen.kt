package com.calreza.chute

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.core.ChuteCoreManager
import app.chute.core.ChutePolicyOption
import app.chute.core.OutboundMode
import app.license.launchLicenseActivity
import app.mcp.McpStatus
import app.ui.ControlPanelHandler
import app.ui2.NoticeType
import app.util2.PanelScreen
import app.util2.SettingsGroup
import app.util2.addressList
import app.util2.infoRow
import app.util2.portLabel
import app.util2.toggleRow
import app.util2.valueRow
import app.util2.webUiRow
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import spinner.Spinner

/**
 * The control panel: outbound mode, the global policy and the policy groups, the runtime switches,
 * the HTTP API with its web console, Tailscale, MCP, the DNS cache and the diagnostic bundle.
 * Every switch goes through [ControlPanelHandler] with the mode of its setting.
 */
@Composable
fun ControlPanelScreen(activity: ControlPanelActivity) {
    ChuteTheme {
        Spinner(activity.toastMessage) {
            PanelScreen(stringResource(R.string.cp_title)) {
                val licensed = activity.licensed.value
                SettingsGroup(stringResource(R.string.cp_outbound_mode)) {
                    val labels = listOf(R.string.cp_mode_rule, R.string.cp_mode_global, R.string.cp_mode_direct)
                    OutboundMode.entries.forEachIndexed { index, _ ->
                        ChoiceRow(stringResource(labels[index]), activity.ruleIndex.intValue == index) {
                            ControlPanelHandler(activity, -1).invoke(index)
                        }
                    }
                }

                SettingsGroup(stringResource(R.string.cp_global_policy)) {
                    if (activity.mainEntries.value.isEmpty()) {
                        infoRow(stringResource(R.string.cp_no_selectable_policies), null, enabled = false)
                    } else {
                        infoRow(activity.activeProfile.value.ifBlank { "--" }, stringResource(R.string.cp_tap_choose_global)) {
                            ControlPanelActivity.initPolicyFactories(activity)
                            activity.policyPickerVisible.value = true
                        }
                    }
                }

                SettingsGroup(stringResource(R.string.cp_policy_groups)) {
                    val groups = activity.extraEntries.value
                    if (groups.isEmpty()) {
                        infoRow(stringResource(R.string.cp_no_policy_groups), null, enabled = false)
                    }
                    groups.forEach { group ->
                        val selected = group.options.getOrNull(group.selectedIndex)
                        infoRow(group.name, selected?.displayName ?: "--") {
                            ControlPanelHandler(activity, 12).invoke(group)
                        }
                    }
                }

                SettingsGroup(stringResource(R.string.cp_switches)) {
                    toggleRow(
                        portLabel(R.string.cp_http_port_fmt, KLProxyServerManager.httpPort(), activity.featureFlagG.value),
                        stringResource(R.string.cp_http_server_desc),
                        activity.featureFlagG.value,
                        { ControlPanelHandler(activity, 1).invoke(it) },
                    )
                    toggleRow(
                        portLabel(R.string.cp_socks5_port_fmt, KLProxyServerManager.socksPort(), activity.featureFlagH.value),
                        stringResource(R.string.cp_socks5_server_desc),
                        activity.featureFlagH.value,
                        { ControlPanelHandler(activity, 4).invoke(it) },
                    )
                    toggleRow(
                        stringResource(R.string.cp_lan_access),
                        stringResource(if (activity.lanAccessRequested.value) R.string.cp_lan_reachable else R.string.cp_lan_this_device_only),
                        activity.lanAccessRequested.value,
                        { ControlPanelHandler(activity, 5).invoke(it) },
                        flagged = !licensed,
                    )
                    if (activity.lanAccessRequested.value) addressList(activity.localIps.value)
                    toggleRow(
                        stringResource(R.string.cp_dump_data),
                        stringResource(R.string.cp_dump_data_desc),
                        activity.featureFlagI.value,
                        { ControlPanelHandler(activity, 6).invoke(it) },
                        flagged = !licensed,
                    )
                    toggleRow(
                        stringResource(R.string.cp_mitm),
                        if (activity.featureFlagK.value) stringResource(R.string.cp_mitm_enabled) else null,
                        activity.featureFlagK.value,
                        { ControlPanelHandler(activity, 7).invoke(it) },
                        flagged = !licensed,
                    )
                    toggleRow(
                        stringResource(R.string.cp_protocol_sniffing),
                        stringResource(R.string.cp_protocol_sniffing_desc),
                        activity.featureFlagL.value,
                        { ControlPanelHandler(activity, 8).invoke(it) },
                    )
                    toggleRow(
                        stringResource(R.string.cp_optimus_dns),
                        stringResource(R.string.cp_optimus_dns_desc),
                        activity.featureFlagM.value,
                        { ControlPanelHandler(activity, 9).invoke(it) },
                    )
                    toggleRow(
                        stringResource(R.string.cp_external_access),
                        if (activity.featureFlagN.value && activity.externalPort.intValue > 0) {
                            stringResource(R.string.cp_external_access_port_fmt, activity.externalPort.intValue.toString())
                        } else {
                            stringResource(R.string.cp_external_access_desc)
                        },
                        activity.featureFlagN.value,
                        { ControlPanelHandler(activity, 10).invoke(it) },
                    )
                }

                SettingsGroup(stringResource(R.string.cp_http_api)) {
                    val running = activity.controllerRunning.value
                    toggleRow(
                        portLabel(R.string.cp_http_api_port_fmt, activity.controllerPort.intValue, running),
                        if (running) stringResource(R.string.cp_serving_on, activity.controllerAddress.value) else stringResource(R.string.cp_http_api_desc),
                        running,
                        { ControlPanelHandler(activity, 11).invoke(it) },
                    )
                    val links = activity.controllerLinks.value
                    webUiRow(
                        stringResource(R.string.cp_web_ui),
                        activity.externalUiEnabled.value,
                        { ControlPanelHandler(activity, 3).invoke(it) },
                        running,
                        stringResource(R.string.cp_web_ui_desc),
                    ) { links?.let { openWebConsole(activity, it.tokenUrl) } }
                    val token = activity.controllerSecret.value
                    if (running && token.isNotBlank()) {
                        infoRow(stringResource(R.string.cp_http_api_token), "••••••••") {
                            copyText(activity, "Chute HTTP API token", token)
                            activity.showToast(activity.getString(R.string.cp_http_api_token_copied), NoticeType.SUCCESS)
                        }
                    }
                    if (links != null) {
                        infoRow(
                            stringResource(R.string.cp_web_console_address),
                            links.baseUrl + if (token.isNotBlank()) "\n" + stringResource(R.string.cp_web_console_signin_note) else "",
                        ) {
                            copyText(activity, "Chute web console", links.baseUrl)
                            activity.showToast(activity.getString(R.string.cp_web_console_copied), NoticeType.SUCCESS)
                        }
                    }
                }

                activity.tailscaleStatus.value?.let { status ->
                    SettingsGroup(stringResource(R.string.cp_tailscale)) {
                        val stateLabel = when {
                            status.isReady -> stringResource(R.string.cp_tailscale_state_running)
                            status.state == "failed" -> stringResource(R.string.cp_tailscale_state_failed)
                            else -> stringResource(R.string.cp_tailscale_state_starting)
                        }
                        valueRow(stringResource(R.string.cp_tailscale), stateLabel)
                        valueRow(
                            stringResource(R.string.cp_tailscale_nodes_title, status.totalCount.toString()),
                            "${status.onlineCount} " + stringResource(R.string.cp_tailscale_online),
                        )
                        if (status.homeDERPRTTMillis >= 0) {
                            valueRow("DERP", stringResource(R.string.cp_tailscale_rtt_fmt, status.homeDERPRTTMillis))
                        }
                        infoRow(
                            stringResource(
                                R.string.cp_tailscale_exit_fmt,
                                status.exitNode.ifBlank { stringResource(R.string.cp_tailscale_no_exit) },
                            ),
                            stringResource(R.string.cp_change),
                        ) { activity.exitNodePickerVisible.value = true }
                    }
                }

                activity.listenState.value?.let { mcp ->
                    SettingsGroup(stringResource(R.string.mcp_title)) {
                        valueRow(
                            stringResource(R.string.mcp_status),
                            stringResource(
                                when (mcp) {
                                    McpStatus.Running -> R.string.mcp_status_running
                                    McpStatus.NotListening -> R.string.mcp_status_not_listening
                                    McpStatus.StartsWithChute -> R.string.mcp_status_starts_with_chute
                                    else -> R.string.mcp_status_not_configured
                                },
                            ),
                        )
                    }
                }

                SettingsGroup(null) {
                    val confirmPurge = remember { mutableStateOf(false) }
                    infoRow(stringResource(R.string.cp_purge_dns_cache), stringResource(R.string.cp_purge_dns_desc)) {
                        confirmPurge.value = true
                    }
                    if (confirmPurge.value) {
                        AlertDialog(
                            onDismissRequest = { confirmPurge.value = false },
                            confirmButton = {
                                TextButton(onClick = {
                                    // The confirmation closes whether the purge succeeds or throws.
                                    confirmPurge.value = false
                                    val purged = runCatching { KLDNSManager.purgeRecords() }.isSuccess
                                    activity.showToast(
                                        activity.getString(if (purged) R.string.cp_dns_purged else R.string.cp_dns_purge_failed),
                                        if (purged) NoticeType.SUCCESS else NoticeType.FAIL,
                                    )
                                }) { Text(stringResource(R.string.cp_purge)) }
                            },
                            dismissButton = {
                                TextButton(onClick = { confirmPurge.value = false }) { Text(stringResource(R.string.common_cancel)) }
                            },
                            text = { Text(stringResource(R.string.cp_purge_dns_confirm)) },
                        )
                    }
                    // The bundle reads the running engine, so it is offered only while the tunnel runs.
                    val tunnel = activity.tunnelEnabled.value
                    infoRow(
                        stringResource(R.string.cp_runtime_diagnostic_bundle),
                        stringResource(if (tunnel) R.string.cp_runtime_diagnostic_bundle_desc else R.string.cp_runtime_diagnostic_bundle_hint),
                        enabled = tunnel,
                    ) { activity.diagnosticExportLauncher.launch(KLDiagnosticBundle.suggestedFileName(false)) }
                }
            }
        }

        if (activity.policyPickerVisible.value) {
            PickerDialog(stringResource(R.string.cp_global_policy), { activity.policyPickerVisible.value = false }) {
                activity.mainEntries.value.forEach { option ->
                    ChoiceRow(policyLabel(option), option.selected) { ControlPanelHandler(activity, 0).invoke(option) }
                }
            }
        }

        activity.selectedPolicyGroup.value?.let { group ->
            PickerDialog(group.name, { activity.selectedPolicyGroup.value = null }) {
                group.options.forEachIndexed { index, option ->
                    ChoiceRow(policyLabel(option), index == group.selectedIndex) {
                        ChuteCoreManager.selectGroupIndex(index, group.name)
                        activity.selectedPolicyGroup.value = null
                        activity.syncValues()
                    }
                }
            }
        }

        val tailscale = activity.tailscaleStatus.value
        if (activity.exitNodePickerVisible.value && tailscale != null) {
            PickerDialog(stringResource(R.string.cp_tailscale), { activity.exitNodePickerVisible.value = false }) {
                // An empty name sends traffic out directly, without an exit node.
                ChoiceRow(stringResource(R.string.cp_tailscale_direct), tailscale.exitNode.isBlank()) {
                    ControlPanelHandler(activity, 2).invoke("")
                }
                tailscale.nodes.filterIsInstance<com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary>()
                    .filter { it.offersExitNode }
                    .forEach { node ->
                        val name = node.name.ifBlank { node.hostName }
                        val label = name.ifBlank { stringResource(R.string.cp_tailscale_unnamed_node) } + " · " +
                            stringResource(if (node.online) R.string.cp_tailscale_online else R.string.cp_tailscale_offline)
                        ChoiceRow(label, name == tailscale.exitNode) { ControlPanelHandler(activity, 2).invoke(name) }
                    }
            }
        }

        activity.licenseAlert.value?.let { requirement ->
            AlertDialog(
                onDismissRequest = { activity.licenseAlert.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        // The alert is dismissed before the license screen opens with the feature's id.
                        activity.licenseAlert.value = null
                        launchLicenseActivity(activity, "alert", requirement.analyticsFeature)
                    }) { Text(stringResource(R.string.lic_unlock_title)) }
                },
                dismissButton = {
                    TextButton(onClick = { activity.licenseAlert.value = null }) { Text(stringResource(R.string.common_cancel)) }
                },
                text = { Text(stringResource(R.string.lic_requires_pro, requirement.name)) },
            )
        }
    }
}

/** A policy's name (with its endpoint) and its latency, "Timeout" when it has none. */
@Composable
private fun policyLabel(option: ChutePolicyOption): String {
    val ping = option.ping
    val latency = if (ping != null && ping > 0f) stringResource(R.string.cp_ping_ms, ping.toInt()) else stringResource(R.string.cp_ping_timeout)
    return option.displayName + " · " + latency
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
    }
}

@Composable
private fun PickerDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
        title = { Text(title) },
        text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) { content() } },
    )
}

private fun copyText(activity: ControlPanelActivity, label: String, text: String) {
    activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
}

private fun openWebConsole(activity: ControlPanelActivity, url: String) {
    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        .onFailure { activity.showToast(activity.getString(R.string.cp_web_console_open_failed), NoticeType.FAIL) }
}
