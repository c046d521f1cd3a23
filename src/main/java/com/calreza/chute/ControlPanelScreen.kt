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
import app.ui5.ControlSectionContent
import app.ui5.ProxyControlSection
import com.calreza.chute.mcp.McpActivity
import app.ui.ControlPanelHandler
import app.ui2.NoticeType
import app.util2.PanelScreen
import app.util2.SettingsGroup
import app.util2.infoRow
import app.util2.valueRow
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import spinner.Spinner

/**
 * The control panel: outbound mode, the global policy and the policy groups, the servers and runtime
 * switches with the HTTP API, MCP, the DNS cache and the diagnostic bundle, the API secret and web
 * console address, and Tailscale.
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

                val confirmPurge = remember { mutableStateOf(false) }
                SettingsGroup(stringResource(R.string.cp_switches)) {
                    val running = activity.controllerRunning.value
                    val links = activity.controllerLinks.value
                    // Pro switches stay enabled: without a licence, their handler raises the Pro alert.
                    ControlSectionContent(
                        lanEnabled = activity.lanAccessRequested.value,
                        httpEnabled = activity.httpServerEnabled.value,
                        httpPort = KLProxyServerManager.httpPort(),
                        httpToggle = { ControlPanelHandler(activity, 1).invoke(it) },
                        socks5Enabled = activity.socksServerEnabled.value,
                        socks5Port = KLProxyServerManager.socksPort(),
                        socks5Toggle = { ControlPanelHandler(activity, 4).invoke(it) },
                        lanAccessEnabled = activity.lanAccessRequested.value,
                        lanAccessLocked = false,
                        lanAccessToggle = { ControlPanelHandler(activity, 5).invoke(it) },
                        lanAccessFlag = !licensed,
                        addresses = if (activity.lanAccessRequested.value) activity.localIps.value else emptyList(),
                        apiEnabled = running,
                        apiPort = activity.controllerPort.intValue,
                        apiAddress = activity.controllerAddress.value,
                        apiToggle = { ControlPanelHandler(activity, 11).invoke(it) },
                        webUi = links,
                        webUiEnabled = activity.externalUiEnabled.value,
                        webUiToggle = { ControlPanelHandler(activity, 3).invoke(it) },
                        webUiAction = { links?.let { openWebConsole(activity, it.tokenUrl) } },
                        mcpStatus = activity.listenState.value,
                        mcpAction = { activity.startActivity(Intent(activity, McpActivity::class.java)) },
                        externalAccessEnabled = true,
                        externalPortEnabled = activity.externalAccessEnabled.value,
                        externalPort = activity.externalPort.intValue,
                        externalAddress = "",
                        externalToggle = { ControlPanelHandler(activity, 10).invoke(it) },
                        // The bundle reads the running engine, so it is offered only while the tunnel runs.
                        diagnosticsEnabled = activity.tunnelEnabled.value,
                        diagnosticsAction = { activity.diagnosticExportLauncher.launch(KLDiagnosticBundle.suggestedFileName(false)) },
                    )
                    ProxyControlSection(
                        mitmEnabled = activity.mitmEnabled.value,
                        mitmToggle = { ControlPanelHandler(activity, 7).invoke(it) },
                        editable = false,
                        dumpEnabled = activity.dumpEnabled.value,
                        dumpDataToggle = { ControlPanelHandler(activity, 6).invoke(it) },
                        sniffingEnabled = activity.sniffingEnabled.value,
                        sniffingToggle = { ControlPanelHandler(activity, 8).invoke(it) },
                        dnsEnabled = activity.optimisticDnsEnabled.value,
                        dnsToggle = { ControlPanelHandler(activity, 9).invoke(it) },
                        purgeDnsCallback = { confirmPurge.value = true },
                    )
                }

                SettingsGroup(stringResource(R.string.cp_http_api)) {
                    val links = activity.controllerLinks.value
                    val token = activity.controllerSecret.value
                    if (activity.controllerRunning.value && token.isNotBlank()) {
                        infoRow(stringResource(R.string.cp_http_api_token), "••••••••") {
                            copyText(activity, "Chute HTTP API token", token)
                            activity.showToast(activity.getString(R.string.cp_http_api_token_copied), NoticeType.SUCCESS)
                        }
                    }
                    if (links != null) {
                        infoRow(
                            stringResource(R.string.cp_web_console_address),
                            links.url + if (token.isNotBlank()) "\n" + stringResource(R.string.cp_web_console_signin_note) else "",
                        ) {
                            copyText(activity, "Chute web console", links.url)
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
