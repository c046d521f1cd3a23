package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.core.ChuteConfigurationDocument
import app.converter.StructuredConfigurationDraft
import app.editor.ConfigReference
import app.editor.ConfigViewModel
import app.editor.ConnectionPoolDraft
import app.editor.EditorDestination
import app.editor.PickerDismissButton
import app.editor.RuleEditorDraft
import app.editor.SurgeConfigUtils
import app.editor.SurgeConfigUtils.isLogicalOperator
import app.editor.SurgeConfigUtils.parseRuleValues
import app.editor.SurgeConfigUtils.toPolicyProviderRules
import app.proxy.editor.AdvancedTunConfigBar
import app.proxy.editor.ControllerSection
import app.proxy.editor.DnsOptionsBar
import app.proxy.editor.DnsOverHttp3Section
import app.proxy.editor.DnsOverHttpsSection
import app.proxy.editor.DnsOverProxySection
import app.proxy.editor.DnsOverQuicSection
import app.proxy.editor.DnsOverTlsSection
import app.proxy.editor.DnsSection
import app.proxy.editor.DumpSection
import app.proxy.editor.EditableConfigSections
import app.proxy.editor.EditorMode
import app.proxy.editor.ExternalHttpControllerSection
import app.proxy.editor.FormComponents
import app.proxy.editor.GeneralExecutionBar
import app.proxy.editor.GeneralNetworkPolicyBar
import app.proxy.editor.GeneralSection
import app.proxy.editor.MitmSection
import app.proxy.editor.PolicySection
import app.proxy.editor.StandarDnsSection
import app.proxy.editor.TailscaleSection
import app.settings.NetworkSelectorDialog
import app.settings.RuleTextSupplier
import app.settings.ScriptEditor
import app.ui3.HostRulesScreen
import app.ui3.PolicyGroupSection
import app.ui3.RuleEditorDialog
import app.ui3.RuleListContent
import app.ui3.RuleListUtils
import app.ui3.SsidRuleEditor
import app.ui3.UrlRewriteEditor
import app.ui3.showEditGroup
import app.ui3.withEntry
import app.ui5.TailscaleRefreshAction
import app.util2.ExitNodePicker
import app.util2.HeaderRewriteEditorDialog
import app.util2.MockDataDialogs
import app.util2.PolicyReferences
import app.util2.ProviderEditor
import app.util2.TailscaleSettings
import app.util2.editHostDialog
import app.util2.editProfileDialog
import app.util2.renderProviderEditor
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleProbeResult
import com.CalreZa.KLNEKit.Configurations.kLPolicyUnquotedName
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLRunManager
import config.SettingsStore
import kotlinx.coroutines.CoroutineScope
import net.elrara.endpointWithPort
import net.elrara.getHost
import net.elrara.getPort
import net.elrara.isLoopbackHost
import net.elrara.normalizeEndpoint

/**
 * One page of the structured editor, chosen by the destination's mode: the overview, a section of
 * settings, the entries of a line section, or the form for one entry (the destination's index, or
 * a new entry when it has none).
 */
@Composable
internal fun ConfigurationEditorPage(
    destination: EditorDestination,
    document: ChuteConfigurationDocument?,
    subscriptionReadOnly: Boolean,
    activity: ConfigurationStructuredEditorActivity,
    viewModel: ConfigViewModel,
    hasChanges: Boolean,
    formActions: MutableState<Triple<Boolean, () -> Unit, () -> Unit>?>,
    leaveForm: (Boolean) -> Unit,
    failingRuleProviders: Map<String, String?>,
    running: Boolean,
    coroutineScope: CoroutineScope,
    poolDraft: MutableState<ConnectionPoolDraft>,
    settingsStore: SettingsStore,
) {
    val draftState = viewModel.configState
    val draft = draftState.value
    val onDraftChange: (StructuredConfigurationDraft) -> Unit = { draftState.value = it }
    val licensed = activity.hasConfigurations.value
    val open = { target: EditorMode, index: Int? ->
        ConfigEditorContent.navigateTo(
            subscriptionReadOnly, activity, viewModel.lock, viewModel.errorState, viewModel.tabState,
            viewModel.entryIndexState, viewModel.formDirtyState, formActions, target, index,
        )
    }
    val index = destination.editIndex
    // A policy or group that other entries name waits here for the user to confirm its deletion.
    val pendingDelete = remember { mutableStateOf<PendingDelete?>(null) }
    pendingDelete.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    pending.delete()
                }) { Text(stringResource(R.string.el_delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text(stringResource(R.string.el_cancel)) } },
            title = { Text(stringResource(R.string.el_delete_refs_title, pending.name)) },
            text = { Text(stringResource(R.string.el_delete_refs_message, pending.references.joinToString(", ") { it.name })) },
        )
    }
    when (destination.screen) {
        EditorMode.Main -> Page {
            FormComponents.SectionCard(stringResource(R.string.el_section_basic)) {
                FormComponents.LabeledSwitchInput(
                    stringResource(R.string.el_label_file),
                    viewModel.nameState.value,
                    singleLine = true,
                ) { viewModel.nameState.value = it }
                FormComponents.ClickableInfoRow(
                    stringResource(R.string.el_text), "", "",
                    onClick = OpenTextEditorAction(
                        document, activity, viewModel, draftState, false, viewModel.nameState, viewModel.errorState,
                    ),
                )
            }
            val openSection: (EditableConfigSections) -> Unit = { open(it.mode, null) }
            FormComponents.SectionCard(stringResource(R.string.el_screen_general)) { GeneralSection(draft, openSection) }
            FormComponents.SectionCard(stringResource(R.string.el_screen_policy)) { PolicySection(draft, openSection) }
            FormComponents.SectionCard(stringResource(R.string.el_screen_rule)) {
                SectionRow(R.string.el_screen_rule_provider, count(draft.ruleProviderRules, R.plurals.el_count_providers), R.string.el_rule_provider_detail) { open(EditorMode.RuleProviderList, null) }
                SectionRow(R.string.el_screen_rule, count(draft.rules, R.plurals.el_count_rules), R.string.el_rule_detail) { open(EditorMode.RuleList, null) }
                SectionRow(R.string.el_screen_dns, count(draft.hostRules, R.plurals.el_count_rules), R.string.el_dns_detail) { open(EditorMode.Dns, null) }
                SectionRow(R.string.el_screen_http_header, count(draft.headerRewriteRules, R.plurals.el_count_rules), R.string.el_http_header_detail, !licensed) { open(EditorMode.HeaderRewriteList, null) }
                SectionRow(R.string.el_screen_url_rewrite, count(draft.urlRewriteRules, R.plurals.el_count_rules), R.string.el_url_rewrite_detail, !licensed) { open(EditorMode.UrlRewriteList, null) }
                SectionRow(R.string.el_screen_mock, count(draft.mockRules, R.plurals.el_count_rules), R.string.el_mock_detail, !licensed) { open(EditorMode.MockList, null) }
                SectionRow(R.string.el_screen_body_rewrite, count(draft.bodyRewriteRules, R.plurals.el_count_rules), R.string.el_body_rewrite_detail, !licensed) { open(EditorMode.BodyRewriteList, null) }
                SectionRow(R.string.el_screen_script, count(draft.scriptRules, R.plurals.el_count_scripts), R.string.el_script_detail, !licensed) { open(EditorMode.ScriptList, null) }
                SectionRow(R.string.el_screen_module, count(draft.moduleUrls, R.plurals.el_count_modules), R.string.el_module_detail, divider = false) { open(EditorMode.ModuleList, null) }
            }
            FormComponents.SectionCard(stringResource(R.string.el_screen_mitm)) {
                // A blank mitmP12, including one of whitespace only, is shown as no CA.
                SectionRow(
                    R.string.el_screen_configure_ca,
                    stringResource(if (draft.mitmP12.isBlank()) R.string.el_no_ca else R.string.el_ca_configured),
                    R.string.el_configure_ca_detail, !licensed,
                ) { open(EditorMode.Ca, null) }
                SectionRow(
                    R.string.el_decrypt_https,
                    count(draft.mitmHostnames.replace(",", "\n"), R.plurals.el_count_hostnames),
                    R.string.el_decrypt_https_detail, !licensed, divider = false,
                ) { open(EditorMode.Mitm, null) }
            }
            FormComponents.SectionCard(stringResource(R.string.el_screen_tailscale)) { TailscaleSection(draft, openSection) }
            FormComponents.SectionCard(stringResource(R.string.el_section_other)) {
                SectionRow(
                    R.string.el_screen_dump_configuration,
                    stringResource(if (draft.recordTraffic) R.string.el_on else R.string.el_off),
                    R.string.el_dump_detail, !licensed,
                ) { open(EditorMode.Dump, null) }
                SectionRow(R.string.el_screen_advanced, stringResource(R.string.el_advanced_value), R.string.el_advanced_detail) { open(EditorMode.Advanced, null) }
                SectionRow(R.string.el_screen_ssid_suspend, count(draft.ssidSuspendRules, R.plurals.el_count_rules), R.string.el_ssid_suspend_detail) { open(EditorMode.SSIDSuspendList, null) }
                // A blank wireGuardConfig, whitespace included, reads as none.
                SectionRow(
                    R.string.el_screen_wireguard,
                    stringResource(if (draft.wireGuardConfig.isBlank()) R.string.el_none else R.string.el_configured),
                    R.string.el_wireguard_detail, divider = false,
                ) { open(EditorMode.WireGuard, null) }
            }
        }

        EditorMode.General -> Page {
            FormComponents.SectionCard(stringResource(R.string.ef_general_section)) {
                FormComponents.SelectField(
                    stringResource(R.string.ef_general_log_level), draft.logLevel,
                    listOf("none", "fatal", "warning", "notify", "info", "verbose", "developer", "developing"),
                ) { onDraftChange(draft.copy(logLevel = it)) }
                FormComponents.CheckboxRow(stringResource(R.string.ef_general_ipv6_support), draft.ipv6Enabled) {
                    onDraftChange(draft.copy(ipv6Enabled = it))
                }
                SectionRow(
                    R.string.ef_general_proxy_auth,
                    pluralStringResource(R.plurals.ef_count_entry, authEntries(draft).size, authEntries(draft).size),
                    R.string.ef_general_proxy_auth_detail, divider = false,
                ) { open(EditorMode.AuthList, null) }
            }
            FormComponents.SectionCard(stringResource(R.string.ef_general_section_local_proxy)) {
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_general_http_port), draft.httpPort, singleLine = true) {
                    onDraftChange(draft.copy(httpPort = FormComponents.keepLeadingDigits(5, it)))
                }
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_general_socks_port), draft.socksPort, singleLine = true) {
                    onDraftChange(draft.copy(socksPort = FormComponents.keepLeadingDigits(5, it)))
                }
                FormComponents.CheckboxRow(stringResource(R.string.ef_general_allow_wifi), draft.allowWifiAccess) {
                    onDraftChange(draft.copy(allowWifiAccess = it))
                }
            }
        }

        EditorMode.AuthList -> LinesPanel(
            stringResource(R.string.el_screen_proxy_authentication), authEntries(draft), stringResource(R.string.el_none),
            open, EditorMode.AuthForm,
        ) { onDraftChange(draft.copy(authArray = it.joinToString(", "))) }
        EditorMode.AuthForm -> LineForm(
            R.string.el_screen_proxy_authentication, authEntries(draft).getOrNull(index ?: -1), leaveForm,
            stringResource(R.string.ef_auth_username_colon),
        ) { line ->
            val entries = authEntries(draft).toMutableList()
            if (index != null && index in entries.indices) entries[index] = line.trim() else entries.add(line.trim())
            onDraftChange(draft.copy(authArray = entries.joinToString(", ")))
            true
        }

        EditorMode.ExternalController -> Page {
            FormComponents.SectionCard(stringResource(R.string.ef_ec_section)) { ControllerSection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_ec_section_http_api)) { ExternalHttpControllerSection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.mcp_title)) {
                FormComponents.CheckboxRow(stringResource(R.string.mcp_server), draft.externalMCPServerEnabled) {
                    onDraftChange(draft.copy(externalMCPServerEnabled = it))
                }
                Note(stringResource(R.string.mcp_server_footer))
                if (draft.externalMCPServerEnabled) {
                    val endpoint = draft.externalMCPServer
                    // The card edits the port; the Wi-Fi switch moves the host between loopback and
                    // all interfaces.
                    FormComponents.LabeledSwitchInput(stringResource(R.string.ef_ec_port), getPort(endpoint), singleLine = true) {
                        onDraftChange(draft.copy(externalMCPServer = endpointWithPort(endpoint, FormComponents.keepLeadingDigits(5, it))))
                    }
                    val lan = !isLoopbackHost(getHost(endpoint))
                    FormComponents.CheckboxRow(stringResource(R.string.ef_ec_mcp_allow_wifi), lan) {
                        onDraftChange(draft.copy(externalMCPServer = normalizeEndpoint(endpoint, it)))
                    }
                    Note(stringResource(if (lan) R.string.ef_ec_mcp_access_lan else R.string.mcp_access_local))
                    Note(stringResource(R.string.ef_ec_mcp_secret_shared))
                    FormComponents.CheckboxRow(stringResource(R.string.mcp_mask_secrets), draft.externalMCPMaskSecrets) {
                        onDraftChange(draft.copy(externalMCPMaskSecrets = it))
                    }
                    Note(stringResource(R.string.mcp_mask_secrets_footer))
                }
            }
        }

        EditorMode.Advanced -> Page {
            FormComponents.SectionCard(stringResource(R.string.ef_adv_section_dns_proxy)) {
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_adv_front_proxy), draft.globalUnderlyingProxy, singleLine = true) {
                    onDraftChange(draft.copy(globalUnderlyingProxy = it))
                }
                Note(stringResource(R.string.ef_adv_front_proxy_desc))
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_adv_skip_proxy), draft.skipProxy) { onDraftChange(draft.copy(skipProxy = it)) }
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_adv_hijack_dns), draft.hijackDNS) { onDraftChange(draft.copy(hijackDNS = it)) }
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_adv_always_real_ip), draft.alwaysRealIPs) { onDraftChange(draft.copy(alwaysRealIPs = it)) }
                FormComponents.CheckboxRow(stringResource(R.string.ef_adv_reject_error_page), draft.showErrorPageForReject) {
                    onDraftChange(draft.copy(showErrorPageForReject = it))
                }
                FormComponents.CheckboxRow(stringResource(R.string.ef_adv_exclude_simple_hostnames), draft.excludeSimpleHostnames) {
                    onDraftChange(draft.copy(excludeSimpleHostnames = it))
                }
            }
            FormComponents.SectionCard(stringResource(R.string.ef_adv_section_tun)) { AdvancedTunConfigBar(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_adv_section_runtime)) {
                GeneralExecutionBar(draft, onDraftChange)
                GeneralNetworkPolicyBar(draft, onDraftChange)
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_adv_proxy_test_url), draft.proxyTestURL, singleLine = true) {
                    onDraftChange(draft.copy(proxyTestURL = it))
                }
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_adv_internet_test_url), draft.internetTestURL, singleLine = true) {
                    onDraftChange(draft.copy(internetTestURL = it))
                }
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_adv_test_timeout), draft.testTimeout, singleLine = true) {
                    onDraftChange(draft.copy(testTimeout = FormComponents.keepLeadingDigits(6, it)))
                }
                Note(stringResource(R.string.ef_adv_testing_detail))
            }
        }

        EditorMode.Dns -> Page {
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_host_rules)) {
                SectionRow(R.string.ef_dns_host_rules, count(draft.hostRules, R.plurals.el_count_rules), R.string.ef_dns_host_rules_detail, divider = false) {
                    open(EditorMode.HostList, null)
                }
            }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_global_dns)) { DnsSection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_global_dot)) { DnsOverTlsSection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_global_doh)) { DnsOverHttpsSection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_global_doq)) { DnsOverQuicSection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_global_doh3)) { DnsOverHttp3Section(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_direct_pool)) { StandarDnsSection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_proxy_pool)) { DnsOverProxySection(draft, onDraftChange) }
            FormComponents.SectionCard(stringResource(R.string.ef_dns_section_options)) { DnsOptionsBar(draft, onDraftChange) }
        }

        EditorMode.Mitm -> Page {
            FormComponents.SectionCard(stringResource(R.string.ef_mitm_section_decrypt)) { MitmSection(draft, onDraftChange) }
        }
        EditorMode.Ca -> Page {
            FormComponents.SectionCard(stringResource(R.string.ef_ca_section)) {
                FormComponents.CheckboxRow(stringResource(R.string.ef_ca_mitm_enabled), draft.mitmEnabled) { onDraftChange(draft.copy(mitmEnabled = it)) }
                FormComponents.CheckboxRow(stringResource(R.string.ef_ca_skip_cert_verify), draft.mitmSkipCertVerify) { onDraftChange(draft.copy(mitmSkipCertVerify = it)) }
                FormComponents.CheckboxRow(stringResource(R.string.ef_ca_h2), draft.mitmH2Enabled) { onDraftChange(draft.copy(mitmH2Enabled = it)) }
                FormComponents.CheckboxRow(stringResource(R.string.ef_ca_auto_quic_block), draft.mitmAutoQUICBlock) { onDraftChange(draft.copy(mitmAutoQUICBlock = it)) }
                Note(stringResource(R.string.ef_ca_options_footer))
                FormComponents.LabeledSwitchInput(stringResource(R.string.ef_ca_p12), draft.mitmP12, singleLine = true) { onDraftChange(draft.copy(mitmP12 = it)) }
                FormComponents.LabeledTextField(stringResource(R.string.ef_ca_passphrase), draft.mitmPassphrase) { onDraftChange(draft.copy(mitmPassphrase = it)) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Button(onClick = { activity.filePickerLauncher.launch(arrayOf("*/*")) }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.ef_ca_import_p12))
                    }
                    // Any failure, a missing P12, a wrong passphrase or no certificate, ends in the
                    // message; a started installer says so.
                    Button(onClick = {
                        viewModel.errorState.value = runCatching {
                            ConfigurationStructuredEditorActivity.installCaCertificate(activity, draft.mitmP12, draft.mitmPassphrase)
                        }.fold(
                            { activity.getString(R.string.el_opened_certificate_installer) },
                            { it.message ?: it.toString() },
                        )
                    }, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.ef_ca_install))
                    }
                }
                Note(stringResource(R.string.ef_ca_footer))
            }
        }

        EditorMode.Dump -> Page {
            FormComponents.SectionCard(stringResource(R.string.ef_dump_section)) { DumpSection(draft, onDraftChange) }
        }

        EditorMode.Tailscale -> Page {
            TailscalePage(draftState, activity, viewModel.errorState, running, coroutineScope) {
                // A verification that ends while the page still shows goes on to the nodes.
                if (viewModel.tabState.value == EditorMode.Tailscale) open(EditorMode.TailscaleNodes, null)
            }
        }
        // Picking a node asks first, then makes it the exit node; picking the exit node again clears it.
        EditorMode.TailscaleNodes -> Page {
            ExitNodePicker(activity.tailscaleNodes.value, draft.tailscaleSection?.get("exit-node")) {
                onDraftChange(draft.withEntry("exit-node", it))
            }
        }
        EditorMode.WireGuard -> Page {
            FormComponents.SectionCard(stringResource(R.string.el_screen_wireguard)) {
                FormComponents.LabeledSwitchInput(stringResource(R.string.el_screen_wireguard), draft.wireGuardConfig) {
                    onDraftChange(draft.copy(wireGuardConfig = it))
                }
                Note(stringResource(R.string.el_wireguard_detail))
            }
        }

        EditorMode.PolicyList -> app.ui3.PolicySection(
            FormComponents.toNonEmptyLines(draft.policies),
            { open(EditorMode.PolicyForm, null) }, { open(EditorMode.PolicyForm, it) },
            { requestDelete(draft, draft.policies, it, pendingDelete) { text -> onDraftChange(draft.copy(policies = text)) } },
            { onDraftChange(draft.copy(policies = FormComponents.duplicateLineAt(it, draft.policies))) },
            { from, to -> onDraftChange(draft.copy(policies = FormComponents.moveLine(from, to, draft.policies))) },
        )
        EditorMode.PolicyGroupList -> PolicyGroupSection(
            FormComponents.toNonEmptyLines(draft.policyGroups),
            { open(EditorMode.PolicyGroupForm, null) }, { open(EditorMode.PolicyGroupForm, it) },
            { requestDelete(draft, draft.policyGroups, it, pendingDelete) { text -> onDraftChange(draft.copy(policyGroups = text)) } },
            { onDraftChange(draft.copy(policyGroups = FormComponents.duplicateLineAt(it, draft.policyGroups))) },
            { from, to -> onDraftChange(draft.copy(policyGroups = FormComponents.moveLine(from, to, draft.policyGroups))) },
        )
        // A logical (AND, OR, NOT) rule opens the compound rule form. "+" first asks for the kind of the new rule.
        EditorMode.RuleList -> {
            val choosing = remember { mutableStateOf(false) }
            if (choosing.value) {
                val add = { kind: Int ->
                    ResetRuleAction(
                        choosing, subscriptionReadOnly, activity, viewModel.lock, viewModel.errorState, viewModel.tabState,
                        viewModel.entryIndexState, viewModel.formDirtyState, formActions, kind,
                    )
                }
                AlertDialog(
                    onDismissRequest = { choosing.value = false },
                    confirmButton = {
                        Column {
                            TextButton(onClick = add(0)) { Text(stringResource(R.string.el_simple_rule)) }
                            TextButton(onClick = add(1)) { Text(stringResource(R.string.el_logical_rule_and_or_not)) }
                        }
                    },
                    dismissButton = { PickerDismissButton(choosing) },
                    title = { Text(stringResource(R.string.el_add_rule)) },
                    text = { Text(stringResource(R.string.el_select_rule_type)) },
                )
            }
            RuleListUtils.ruleList(
                FormComponents.toNonEmptyLines(draft.rules),
                { choosing.value = true },
                { open(if (FormComponents.toNonEmptyLines(draft.rules)[it].isLogicalOperator()) EditorMode.CompoundRuleForm else EditorMode.RuleForm, it) },
                { onDraftChange(draft.copy(rules = FormComponents.removeLineAt(it, draft.rules))) },
                { onDraftChange(draft.copy(rules = FormComponents.duplicateLineAt(it, draft.rules))) },
                { from, to -> onDraftChange(draft.copy(rules = FormComponents.moveLine(from, to, draft.rules))) },
            )
        }
        EditorMode.HostList -> HostRulesScreen.HostRulesContent(
            FormComponents.toNonEmptyLines(draft.hostRules),
            { open(EditorMode.HostForm, null) }, { open(EditorMode.HostForm, it) },
            { onDraftChange(draft.copy(hostRules = FormComponents.removeLineAt(it, draft.hostRules))) },
            { onDraftChange(draft.copy(hostRules = FormComponents.duplicateLineAt(it, draft.hostRules))) },
            { from, to -> onDraftChange(draft.copy(hostRules = FormComponents.moveLine(from, to, draft.hostRules))) },
        )
        EditorMode.UrlRewriteList -> RuleListContent(
            FormComponents.toNonEmptyLines(draft.urlRewriteRules),
            { open(EditorMode.UrlRewriteForm, null) }, { open(EditorMode.UrlRewriteForm, it) },
            { onDraftChange(draft.copy(urlRewriteRules = FormComponents.removeLineAt(it, draft.urlRewriteRules))) },
            { onDraftChange(draft.copy(urlRewriteRules = FormComponents.duplicateLineAt(it, draft.urlRewriteRules))) },
            { from, to -> onDraftChange(draft.copy(urlRewriteRules = FormComponents.moveLine(from, to, draft.urlRewriteRules))) },
        )
        EditorMode.SSIDSuspendList -> SsidRuleEditor.ssidRuleList(
            FormComponents.toNonEmptyLines(draft.ssidSuspendRules),
            { open(EditorMode.SSIDSuspendForm, null) }, { open(EditorMode.SSIDSuspendForm, it) },
            { onDraftChange(draft.copy(ssidSuspendRules = FormComponents.removeLineAt(it, draft.ssidSuspendRules))) },
            { onDraftChange(draft.copy(ssidSuspendRules = FormComponents.duplicateLineAt(it, draft.ssidSuspendRules))) },
            { from, to -> onDraftChange(draft.copy(ssidSuspendRules = FormComponents.moveLine(from, to, draft.ssidSuspendRules))) },
        )
        EditorMode.ProxyProviderList -> SectionLines(
            R.string.el_screen_proxy_provider, R.string.el_none, draft.proxyProviderRules, open, EditorMode.ProxyProviderForm,
        ) { onDraftChange(draft.copy(proxyProviderRules = it)) }
        // A provider whose last update failed shows its error under its line.
        EditorMode.RuleProviderList -> SectionLines(
            R.string.el_screen_rule_provider, R.string.el_none, draft.ruleProviderRules, open, EditorMode.RuleProviderForm,
            detail = { line -> failingRuleProviders[line.substringBefore('=').trim()] },
        ) { onDraftChange(draft.copy(ruleProviderRules = it)) }
        EditorMode.HeaderRewriteList -> SectionLines(
            R.string.el_screen_http_header, R.string.el_no_header_rewrite_rules, draft.headerRewriteRules, open, EditorMode.HeaderRewriteForm,
        ) { onDraftChange(draft.copy(headerRewriteRules = it)) }
        EditorMode.MockList -> SectionLines(
            R.string.el_screen_mock, R.string.el_no_mock_rules, draft.mockRules, open, EditorMode.MockForm,
        ) { onDraftChange(draft.copy(mockRules = it)) }
        EditorMode.BodyRewriteList -> SectionLines(
            R.string.el_screen_body_rewrite, R.string.el_no_body_rewrite_rules, draft.bodyRewriteRules, open, EditorMode.BodyRewriteForm,
        ) { onDraftChange(draft.copy(bodyRewriteRules = it)) }
        EditorMode.ScriptList -> SectionLines(
            R.string.el_title_scripts, R.string.el_no_scripts, draft.scriptRules, open, EditorMode.ScriptForm,
        ) { onDraftChange(draft.copy(scriptRules = it)) }
        EditorMode.ModuleList -> SectionLines(
            R.string.el_title_modules, R.string.el_no_modules, draft.moduleUrls, open, EditorMode.ModuleForm,
        ) { onDraftChange(draft.copy(moduleUrls = it)) }

        // The forms: the entry's configuration line, stored back into its section.
        // Policies and groups share one name space: a name another entry has is refused.
        // A renamed policy or group is renamed where groups, rules and the other sections name it.
        EditorMode.PolicyForm -> SectionLineForm(
            destination.screen, draft.policies, index, leaveForm,
            { takenName(activity, it, draft.policies, index, draft.policyGroups) }, viewModel.errorState,
        ) { onDraftChange(renameReferences(draft.copy(policies = it), draft.policies, it, index)) }
        // The group form: its members are the built-in policies, the policies, the other groups
        // and the proxy providers.
        EditorMode.PolicyGroupForm -> Page {
            val lines = FormComponents.toNonEmptyLines(draft.policyGroups)
            showEditGroup(
                lines.getOrNull(index ?: -1), listOf("DIRECT", "REJECT") + draft.policies.parseRuleValues(),
                draft.proxyProviderRules.toPolicyProviderRules(),
                lines.filterIndexed { i, _ -> i != index }.mapNotNull(SurgeConfigUtils::extractValue), emptyList(),
                { leaveForm(false) },
            ) { line ->
                val stored = storeLine(
                    draft.policyGroups, line, index, { takenName(activity, it, draft.policyGroups, index, draft.policies) },
                    viewModel.errorState,
                ) { onDraftChange(renameReferences(draft.copy(policyGroups = it), draft.policyGroups, it, index)) }
                if (stored) leaveForm(true)
            }
        }
        // The provider forms: a proxy provider's underlying proxy and either's download policy
        // are picked among the policies and groups.
        EditorMode.ProxyProviderForm -> TypedLineForm(draft.proxyProviderRules, index, leaveForm, onTextChange = { onDraftChange(draft.copy(proxyProviderRules = it)) }) { line, cancel, save ->
            ProviderEditor(line, (draft.policies.parseRuleValues() + draft.policyGroups.parseRuleValues()).distinct(), cancel, save)
        }
        // A rule line the engine can't read is refused, unless it is a RULE-SET of a known provider or inline set.
        EditorMode.RuleForm -> Page {
            val ruleSets = draft.ruleProviderRules.parseRuleValues() + draft.inlineRulesetNames
            RuleEditorDialog(
                FormComponents.toNonEmptyLines(draft.rules).getOrNull(index ?: -1),
                (listOf("DIRECT", "REJECT") + draft.policies.parseRuleValues() + draft.policyGroups.parseRuleValues()).distinct(),
                ruleSets, draft.scriptRules.parseRuleValues(), { leaveForm(false) },
            ) { line ->
                if (storeLine(draft.rules, line, index, ruleCheck(draft), viewModel.errorState) { onDraftChange(draft.copy(rules = it)) }) {
                    leaveForm(true)
                }
            }
        }
        // A logical rule's sub-rules are of the rule form's types.
        EditorMode.CompoundRuleForm -> Page {
            editProfileDialog(
                FormComponents.toNonEmptyLines(draft.rules).getOrNull(index ?: -1),
                (listOf("DIRECT", "REJECT") + draft.policies.parseRuleValues() + draft.policyGroups.parseRuleValues()).distinct(),
                ArrayList(RuleEditorDraft.supportedTypes), draft.scriptRules.parseRuleValues(), onCancel = { leaveForm(false) },
            ) { line ->
                if (storeLine(draft.rules, line, index, ruleCheck(draft), viewModel.errorState) { onDraftChange(draft.copy(rules = it)) }) {
                    leaveForm(true)
                }
            }
        }
        EditorMode.RuleProviderForm -> TypedLineForm(draft.ruleProviderRules, index, leaveForm, onTextChange = { onDraftChange(draft.copy(ruleProviderRules = it)) }) { line, cancel, save ->
            renderProviderEditor(line, (listOf("DIRECT") + draft.policies.parseRuleValues() + draft.policyGroups.parseRuleValues()).distinct(), cancel) { provider ->
                // The provider's line is written by the rule provider writer (RuleTextSupplier's provider mode).
                RuleTextSupplier(
                    save, mutableStateOf<Any?>(provider.name), mutableStateOf<Any?>(provider.type), mutableStateOf<Any?>(provider.behavior), mutableStateOf<Any?>(provider.url),
                    mutableStateOf<Any?>(provider.path), mutableStateOf<Any?>(provider.interval), mutableStateOf<Any?>(provider.format), mutableStateOf<Any?>(provider.downloadPolicy),
                ).invoke()
            }
        }
        EditorMode.HostForm -> TypedLineForm(draft.hostRules, index, leaveForm, viewModel.errorState, ::KLHost, { onDraftChange(draft.copy(hostRules = it)) }) { line, cancel, save ->
            editHostDialog(line, cancel, save)
        }
        EditorMode.UrlRewriteForm -> TypedLineForm(draft.urlRewriteRules, index, leaveForm, viewModel.errorState, ::KLURLRewrite, { onDraftChange(draft.copy(urlRewriteRules = it)) }) { line, cancel, save ->
            UrlRewriteEditor(line, cancel, save)
        }
        EditorMode.HeaderRewriteForm -> TypedLineForm(draft.headerRewriteRules, index, leaveForm, viewModel.errorState, ::KLHeaderRewrite, { onDraftChange(draft.copy(headerRewriteRules = it)) }) { line, cancel, save ->
            HeaderRewriteEditorDialog(line, cancel, save)
        }
        EditorMode.MockForm -> TypedLineForm(draft.mockRules, index, leaveForm, viewModel.errorState, ::KLMock, { onDraftChange(draft.copy(mockRules = it)) }) { line, cancel, save ->
            MockDataDialogs.showMockEditor(line, cancel, save)
        }
        EditorMode.BodyRewriteForm -> SectionLineForm(destination.screen, draft.bodyRewriteRules, index, leaveForm) { onDraftChange(draft.copy(bodyRewriteRules = it)) }
        EditorMode.ScriptForm -> TypedLineForm(draft.scriptRules, index, leaveForm, onTextChange = { onDraftChange(draft.copy(scriptRules = it)) }) { line, cancel, save ->
            ScriptEditor(line, cancel, save)
        }
        EditorMode.ModuleForm -> SectionLineForm(destination.screen, draft.moduleUrls, index, leaveForm) { onDraftChange(draft.copy(moduleUrls = it)) }
        EditorMode.SSIDSuspendForm -> TypedLineForm(draft.ssidSuspendRules, index, leaveForm, onTextChange = { onDraftChange(draft.copy(ssidSuspendRules = it)) }) { line, cancel, save ->
            NetworkSelectorDialog(line, cancel, save)
        }
    }
}

// The Tailscale page: the section's typed form with its verify, runtime, diagnostics and remove
// actions. A verification stores the tailnet's nodes and then calls [onNodes].
@Composable
private fun TailscalePage(
    draftState: MutableState<StructuredConfigurationDraft>,
    activity: ConfigurationStructuredEditorActivity,
    message: MutableState<String>,
    running: Boolean,
    scope: CoroutineScope,
    onNodes: () -> Unit,
) {
    val draft = draftState.value
    val diagnostics = remember { mutableStateOf<KLTailscaleEngineDiagnostics?>(null) }
    val verifying = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loggingOut = remember { mutableStateOf(false) }
    val runtimeEnabled = remember { mutableStateOf(KLRunManager.tailscaleEnabled) }
    TailscaleSettings(
        draft, verifying.value, running, runtimeEnabled.value, diagnostics.value, refreshing.value, loggingOut.value,
        onDraftChange = { draftState.value = it },
        onVerify = { authKey, controlServer ->
            if (!verifying.value) {
                verifying.value = true
                message.value = ""
                // The probe answers on its own thread; its nodes or its failure come back on the main one.
                val done = { result: KLTailscaleProbeResult ->
                    activity.runOnUiThread {
                        if (activity.isDestroyed) return@runOnUiThread
                        verifying.value = false
                        when (result) {
                            is KLTailscaleProbeResult.Success -> {
                                activity.tailscaleNodes.value = result.nodes
                                onNodes()
                            }
                            is KLTailscaleProbeResult.Failure -> message.value = result.error.message ?: result.error.toString()
                        }
                    }
                }
                runCatching { KLTailscaleEngine.probeControlServer(controlServer.ifBlank { "https://controlplane.tailscale.com" }, authKey, 30_000L, done) }
                    .onFailure { done(KLTailscaleProbeResult.Failure(it)) }
            }
        },
        onRuntimeEnabledChange = {
            KLRunManager.tailscaleEnabled = it
            runtimeEnabled.value = it
        },
        onRefreshDiagnostics = TailscaleRefreshAction(scope, refreshing, draftState, message, diagnostics),
        onRemove = LogoutTailscaleAction(
            scope, loggingOut, draftState, message, activity, runtimeEnabled, activity.tailscaleNodes, message, message,
        ),
    )
}

// The overview rows take their page from here.
private val EditableConfigSections.mode: EditorMode
    get() = when (this) {
        EditableConfigSections.GENERAL -> EditorMode.General
        EditableConfigSections.AUTHENTICATION -> EditorMode.AuthList
        EditableConfigSections.EXTERNAL_CONTROLLER -> EditorMode.ExternalController
        EditableConfigSections.POLICY -> EditorMode.PolicyList
        EditableConfigSections.POLICY_GROUP -> EditorMode.PolicyGroupList
        EditableConfigSections.PROXY_PROVIDER -> EditorMode.ProxyProviderList
        EditableConfigSections.TAILSCALE -> EditorMode.Tailscale
    }

private fun authEntries(draft: StructuredConfigurationDraft): List<String> = FormComponents.splitCommaList(draft.authArray)

@Composable
private fun count(text: String, pluralRes: Int): String {
    val size = FormComponents.toNonEmptyLines(text).size
    return pluralStringResource(pluralRes, size, size)
}

@Composable
private fun Page(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
private fun Note(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

// A licence-gated row carries the Pro badge while the app is unlicensed.
@Composable
private fun SectionRow(titleRes: Int, value: String, detailRes: Int, badge: Boolean = false, divider: Boolean = true, onClick: () -> Unit) {
    FormComponents.ClickableInfoRow(
        stringResource(titleRes), value, stringResource(detailRes), showDivider = divider, showBadge = badge, onClick = onClick,
    )
}

// The lines of a section: add and edit open the form, copy, delete and drag change the text.
@Composable
private fun SectionLines(
    titleRes: Int,
    emptyRes: Int,
    text: String,
    open: (EditorMode, Int?) -> Unit,
    form: EditorMode,
    detail: (String) -> String? = { null },
    onTextChange: (String) -> Unit,
) {
    FormComponents.EditableListPanel(
        stringResource(titleRes),
        FormComponents.toNonEmptyLines(text),
        stringResource(emptyRes),
        onAdd = { open(form, null) },
        onEdit = { open(form, it) },
        onDelete = { onTextChange(FormComponents.removeLineAt(it, text)) },
        onMove = { from, to -> onTextChange(FormComponents.moveLine(from, to, text)) },
        onDuplicate = { onTextChange(FormComponents.duplicateLineAt(it, text)) },
        detailMapper = detail,
    )
}

@Composable
private fun LinesPanel(
    title: String,
    lines: List<String>,
    emptyText: String,
    open: (EditorMode, Int?) -> Unit,
    form: EditorMode,
    onLinesChange: (List<String>) -> Unit,
) {
    FormComponents.EditableListPanel(
        title,
        lines,
        emptyText,
        onAdd = { open(form, null) },
        onEdit = { open(form, it) },
        onDelete = { index -> onLinesChange(lines.filterIndexed { i, _ -> i != index }) },
        onMove = { from, to -> onLinesChange(lines.toMutableList().apply { add(to, removeAt(from)) }) },
        onDuplicate = { index -> onLinesChange(lines.toMutableList().apply { add(index + 1, lines[index]) }) },
    )
}

// The "name taken" message when the line's name is another entry's: the other lines of its own
// section (all but [index]) and every line of the section that shares the name space.
private fun takenName(
    activity: ConfigurationStructuredEditorActivity,
    line: String,
    ownText: String,
    index: Int?,
    sharedText: String,
): String? {
    fun names(text: String, skip: Int?) = FormComponents.toNonEmptyLines(text)
        .filterIndexed { i, _ -> i != skip }
        .map { it.substringBefore('=') }
    return ConfigurationStructuredEditorActivity.findDuplicateName(
        activity, line.substringBefore('='), ArrayList(names(ownText, index) + names(sharedText, null)),
    )
}

/** A deletion that waits for confirmation: the entry's name, what names it, and the deletion itself. */
private class PendingDelete(val name: String, val references: List<ConfigReference>, val delete: () -> Unit)

// Deletes the entry at [index] of a policy or group section at once when nothing names it (as
// PolicyReferences finds them); otherwise the deletion waits in [pending] for the user.
private fun requestDelete(
    draft: StructuredConfigurationDraft,
    text: String,
    index: Int,
    pending: MutableState<PendingDelete?>,
    onTextChange: (String) -> Unit,
) {
    val line = FormComponents.toNonEmptyLines(text).getOrNull(index) ?: return
    val name = entryName(line)
    val references = PolicyReferences.findAllRefs(name, draft)
    val delete = { onTextChange(FormComponents.removeLineAt(index, text)) }
    if (references.isEmpty()) delete() else pending.value = PendingDelete(name, references, delete)
}

// The name a policy or group line gives, without its quotes.
private fun entryName(line: String): String = kLPolicyUnquotedName(line.substringBefore('=').trim())

// After a policy or group line at [index] changed its name, the draft's references to the old name
// take the new one.
private fun renameReferences(updated: StructuredConfigurationDraft, oldText: String, newText: String, index: Int?): StructuredConfigurationDraft {
    val oldName = FormComponents.toNonEmptyLines(oldText).getOrNull(index ?: return updated)?.let(::entryName)
    val newName = FormComponents.toNonEmptyLines(newText).getOrNull(index)?.let(::entryName)
    if (oldName == null || newName == null) return updated
    return PolicyReferences.renameNamedRefs(updated, oldName, newName)
}

// One configuration line of a section, edited as written; an index past the end adds a line. A
// line that [check] refuses stays in the form, and the reason goes to [message].
@Composable
private fun SectionLineForm(
    mode: EditorMode,
    text: String,
    index: Int?,
    leaveForm: (Boolean) -> Unit,
    check: ((String) -> String?)? = null,
    message: MutableState<String>? = null,
    onTextChange: (String) -> Unit,
) {
    LineForm(mode.titleRes, FormComponents.toNonEmptyLines(text).getOrNull(index ?: -1), leaveForm, null) { line ->
        storeLine(text, line, index, check, message, onTextChange)
    }
}

// A typed form for the entry at [index] of a section's [text] (a new entry without one). The line
// it saves is stored unless the engine's [parse], where given, throws on it: then the reason goes
// to [message].
@Composable
private fun TypedLineForm(
    text: String,
    index: Int?,
    leaveForm: (Boolean) -> Unit,
    message: MutableState<String>? = null,
    parse: ((String) -> Any)? = null,
    onTextChange: (String) -> Unit,
    form: @Composable (String?, () -> Unit, (String) -> Unit) -> Unit,
) = Page {
    val check = parse?.let { { line: String -> runCatching { it(line) }.exceptionOrNull()?.let { e -> e.message ?: e.toString() } } }
    form(FormComponents.toNonEmptyLines(text).getOrNull(index ?: -1), { leaveForm(false) }) { line ->
        if (storeLine(text, line, index, check, message, onTextChange)) leaveForm(true)
    }
}

// Stores [line] at [index] of a section's [text] (an index past the end adds it) and answers true,
// unless [check] refuses it: then the reason goes to [message] and the answer is false.
private fun storeLine(
    text: String,
    line: String,
    index: Int?,
    check: ((String) -> String?)?,
    message: MutableState<String>?,
    onTextChange: (String) -> Unit,
): Boolean {
    val refused = check?.invoke(line.trim())
    if (refused != null) {
        message?.value = refused
        return false
    }
    onTextChange(FormComponents.setOrAppendLine(text, line.trim(), index))
    return true
}

// The rule check: the reason the engine can't read a rule line, or null.
private fun ruleCheck(draft: StructuredConfigurationDraft): (String) -> String? = { line ->
    runCatching { SurgeConfigUtils.validateRuleLine(line, draft.ruleProviderRules, draft.inlineRulesetNames) }
        .exceptionOrNull()?.let { it.message ?: it.toString() }
}

@Composable
private fun LineForm(
    titleRes: Int,
    line: String?,
    leaveForm: (Boolean) -> Unit,
    placeholder: String?,
    onSave: (String) -> Boolean,
) {
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        FormComponents.InputDialog(
            title = stringResource(titleRes),
            label = stringResource(R.string.el_label_config_line),
            value = line,
            placeholder = placeholder ?: stringResource(R.string.el_raw_line_hint),
            onCancel = { leaveForm(false) },
        ) {
            if (onSave(it)) leaveForm(true)
        }
    }
}
