/*
 * Compose sections that edit a StructuredConfigurationDraft, plus overview rows that summarize it.
 * Each editing section reads draft fields into form controls. On any change it passes onAction a
 * copy of the draft with that one field replaced, so nothing here holds state and the caller must
 * store the result and recompose for the edit to show. The overview sections instead show counts
 * or statuses taken from the draft and report which EditableConfigSections page to open through
 * the callbacks parameter. The Tailscale row gets its status from the draft's tailscale map and
 * from a scan of its rules and policy groups.
 */
package app.proxy.editor

import app.converter.StructuredConfigurationDraft
import app.proxy.editor.FormComponents.CheckboxRow
import app.proxy.editor.FormComponents.ClickableInfoRow
import app.proxy.editor.FormComponents.DropdownSelector
import app.proxy.editor.FormComponents.LabeledSwitchInput
import app.proxy.editor.FormComponents.ListInputField
import app.proxy.editor.FormComponents.SelectField
import app.proxy.editor.FormComponents.splitCommaList
import app.proxy.editor.FormComponents.toNonEmptyLines
import app.ui3.isTailscaleConfig
import app.ui3.splitWords
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.calreza.chute.R

/**
 * Binds dnsServers to a list field. The callback copies from the profile given to this
 * composition, so later edits only build on this one once the caller passes the emitted draft back
 * in.
 */
@Composable
internal fun ColumnScope.DnsSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    ListInputField(
        title = stringResource(R.string.ef_dns_servers),
        value = profile.dnsServers,
        placeholder = stringResource(R.string.ef_dns_field_server),
        onValueChange = { onAction(profile.copy(dnsServers = it)) }
    )
}

/**
 * Same pattern for the DNS-over-TLS list. It is stored in dotServices and shows the plain server
 * placeholder.
 */
@Composable
internal fun ColumnScope.DnsOverTlsSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    ListInputField(
        title = stringResource(R.string.ef_dns_over_tls),
        value = profile.dotServices,
        placeholder = stringResource(R.string.ef_dns_field_server),
        onValueChange = { onAction(profile.copy(dotServices = it)) }
    )
}

/**
 * DNS-over-HTTPS entries go into dohServices and use the URL placeholder rather than the server
 * one, because these entries are URLs.
 */
@Composable
internal fun ColumnScope.DnsOverHttpsSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    ListInputField(
        title = stringResource(R.string.ef_dns_over_https),
        value = profile.dohServices,
        placeholder = stringResource(R.string.ef_dns_field_server_url),
        onValueChange = { onAction(profile.copy(dohServices = it)) }
    )
}

/**
 * DNS-over-QUIC entries are kept in doqServers and show the plain server placeholder.
 */
@Composable
internal fun ColumnScope.DnsOverQuicSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    ListInputField(
        title = stringResource(R.string.ef_dns_over_quic),
        value = profile.doqServers,
        placeholder = stringResource(R.string.ef_dns_field_server),
        onValueChange = { onAction(profile.copy(doqServers = it)) }
    )
}

/**
 * HTTP/3 DNS entries go into doh3Services and use the URL placeholder, like the DoH section.
 */
@Composable
internal fun ColumnScope.DnsOverHttp3Section(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    ListInputField(
        title = stringResource(R.string.ef_dns_over_http3),
        value = profile.doh3Services,
        placeholder = stringResource(R.string.ef_dns_field_server_url),
        onValueChange = { onAction(profile.copy(doh3Services = it)) }
    )
}

/**
 * Edits directDNSServers, the list shown under the direct pool detail label.
 */
@Composable
internal fun ColumnScope.StandarDnsSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    ListInputField(
        title = stringResource(R.string.ef_dns_direct_pool_detail),
        value = profile.directDNSServers,
        placeholder = stringResource(R.string.ef_dns_field_server),
        onValueChange = { onAction(profile.copy(directDNSServers = it)) }
    )
}

/**
 * Edits proxyDNSServers, the list shown under the proxy pool detail label.
 */
@Composable
internal fun ColumnScope.DnsOverProxySection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    ListInputField(
        title = stringResource(R.string.ef_dns_proxy_pool_detail),
        value = profile.proxyDNSServers,
        placeholder = stringResource(R.string.ef_dns_field_server),
        onValueChange = { onAction(profile.copy(proxyDNSServers = it)) }
    )
}

/**
 * Two DNS toggles, each followed by a smaller explanatory line.
 */
@Composable
internal fun ColumnScope.DnsOptionsBar(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    CheckboxRow(
        label = stringResource(R.string.ef_dns_allow_svcb),
        checked = profile.allowDNSSVCB,
        onCheckedChange = { onAction(profile.copy(allowDNSSVCB = it)) }
    )
    // ColumnScope lays out children in call order, so this detail text appears directly under the
    // SVCB checkbox it explains. Moving it would separate the two.
    Text(
        stringResource(R.string.ef_dns_allow_svcb_detail),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
    // Controls encryptedDNSFollowOutboundMode. Its detail text follows in the same way.
    CheckboxRow(
        label = stringResource(R.string.ef_dns_follow_outbound),
        checked = profile.encryptedDNSFollowOutboundMode,
        onCheckedChange = { onAction(profile.copy(encryptedDNSFollowOutboundMode = it)) }
    )
    Text(
        stringResource(R.string.ef_dns_follow_outbound_detail),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}

/**
 * Four unrelated boolean flags, each written back on its own.
 */
@Composable
internal fun ColumnScope.GeneralExecutionBar(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    CheckboxRow(
        label = stringResource(R.string.ef_adv_network_framework),
        checked = profile.networkFrameworkEnabled,
        onCheckedChange = { onAction(profile.copy(networkFrameworkEnabled = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_adv_optimistic_dns),
        checked = profile.optimisticDNS,
        onCheckedChange = { onAction(profile.copy(optimisticDNS = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_adv_bypass_system),
        checked = profile.bypassSystem,
        onCheckedChange = { onAction(profile.copy(bypassSystem = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_adv_interrupt_connections),
        checked = profile.interruptExistConnections,
        onCheckedChange = { onAction(profile.copy(interruptExistConnections = it)) }
    )
}

@Composable
internal fun ColumnScope.GeneralNetworkPolicyBar(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    // The stored blockQUIC value is the chosen option string itself, so the only values this
    // control can write are off, on or auto.
    DropdownSelector(
        label = stringResource(R.string.ef_adv_block_quic),
        selected = profile.blockQUIC,
        options = listOf("off", "on", "auto"),
        onSelect = { onAction(profile.copy(blockQUIC = it)) }
    )
    // Sniffing can be turned off here while the timeout field below stays editable, because this
    // section does not hide it.
    CheckboxRow(
        label = stringResource(R.string.ef_adv_sniffing_enabled),
        checked = profile.sniffingEnabled,
        onCheckedChange = { onAction(profile.copy(sniffingEnabled = it)) }
    )
    // The label gives the unit as milliseconds, but nothing is parsed or checked here. Whatever
    // the input emits is stored in sniffingTimeout as is.
    LabeledSwitchInput(
        label = stringResource(R.string.ef_adv_sniffing_timeout_ms),
        value = profile.sniffingTimeout,
        onValueChange = { onAction(profile.copy(sniffingTimeout = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_adv_menu_bar_speed),
        checked = profile.showSpeedOnMenubar,
        onCheckedChange = { onAction(profile.copy(showSpeedOnMenubar = it)) }
    )
}

/**
 * The three TUN routing values are edited as raw inputs and written straight to their fields with
 * no validation.
 */
@Composable
internal fun ColumnScope.AdvancedTunConfigBar(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    LabeledSwitchInput(
        label = stringResource(R.string.ef_adv_tun_excluded_routes),
        value = profile.tunExcludedRoutes,
        onValueChange = { onAction(profile.copy(tunExcludedRoutes = it)) }
    )
    LabeledSwitchInput(
        label = stringResource(R.string.ef_adv_tun_included_routes),
        value = profile.tunIncludedRoutes,
        onValueChange = { onAction(profile.copy(tunIncludedRoutes = it)) }
    )
    LabeledSwitchInput(
        label = stringResource(R.string.ef_adv_bypass_tun),
        value = profile.bypassTUN,
        onValueChange = { onAction(profile.copy(bypassTUN = it)) }
    )
}

/**
 * MITM switch followed by the hostname list that it applies to.
 */
@Composable
internal fun ColumnScope.MitmSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    CheckboxRow(
        label = stringResource(R.string.ef_label_enabled),
        checked = profile.mitmEnabled,
        onCheckedChange = { onAction(profile.copy(mitmEnabled = it)) }
    )
    // This list field passes no placeholder, unlike the DNS lists, so ListInputField's default is
    // used.
    ListInputField(
        title = stringResource(R.string.ef_mitm_hostnames),
        value = profile.mitmHostnames,
        onValueChange = { onAction(profile.copy(mitmHostnames = it)) }
    )
    // Hint text under the hostname list.
    Text(
        stringResource(R.string.ef_mitm_hostnames_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}

/**
 * Recording and filter options for captured traffic.
 */
@Composable
internal fun ColumnScope.DumpSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    // The positional arguments follow CheckboxRow's label, checked, onCheckedChange order used
    // with names elsewhere. The trailing lambda is the change callback.
    CheckboxRow(stringResource(R.string.ef_dump_record_traffic), profile.recordTraffic) { onAction(profile.copy(recordTraffic = it)) }
    CheckboxRow(stringResource(R.string.ef_dump_hide_apple), profile.hideAppleRequest) { onAction(profile.copy(hideAppleRequest = it)) }
    CheckboxRow(stringResource(R.string.ef_dump_hide_crashlytics), profile.hideCrashlyticsRequest) { onAction(profile.copy(hideCrashlyticsRequest = it)) }
    CheckboxRow(stringResource(R.string.ef_dump_hide_udp), profile.hideUdp) { onAction(profile.copy(hideUdp = it)) }
    CheckboxRow(stringResource(R.string.ef_dump_keyword_filter), profile.keywordFilter) { onAction(profile.copy(keywordFilter = it)) }
    // Keywords are editable whether or not keywordFilter is on.
    LabeledSwitchInput(
        label = stringResource(R.string.ef_dump_keywords),
        value = profile.keywords,
        onValueChange = { onAction(profile.copy(keywords = it)) }
    )
    // The recording backend is a free value, stored as typed.
    LabeledSwitchInput(
        label = stringResource(R.string.ef_dump_record_backend),
        value = profile.recordBackend,
        onValueChange = { onAction(profile.copy(recordBackend = it)) }
    )
    CheckboxRow(stringResource(R.string.ef_dump_disable_db), profile.disableDB) { onAction(profile.copy(disableDB = it)) }
}

/**
 * Settings for the external controller. The socket path and USB port stay editable even when their
 * toggles are off.
 */
@Composable
internal fun ColumnScope.ControllerSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    LabeledSwitchInput(
        label = stringResource(R.string.ef_ec_external_access),
        value = profile.externalAccess,
        onValueChange = { onAction(profile.copy(externalAccess = it)) }
    )
    // controllerAPI can only be set to com, http or both. The chosen string is stored directly.
    SelectField(
        label = stringResource(R.string.ef_ec_controller_api),
        selected = profile.controllerAPI,
        options = listOf("com", "http", "both"),
        onSelect = { onAction(profile.copy(controllerAPI = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_ec_local_socket),
        checked = profile.controllerLocalSocket,
        onCheckedChange = { onAction(profile.copy(controllerLocalSocket = it)) }
    )
    LabeledSwitchInput(
        label = stringResource(R.string.ef_ec_socket_path),
        value = profile.controllerLocalSocketPath,
        onValueChange = { onAction(profile.copy(controllerLocalSocketPath = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_ec_usb_controller),
        checked = profile.controllerUSB,
        onCheckedChange = { onAction(profile.copy(controllerUSB = it)) }
    )
    LabeledSwitchInput(
        label = stringResource(R.string.ef_ec_usb_port),
        value = profile.controllerUSBPort,
        onValueChange = { onAction(profile.copy(controllerUSBPort = it)) }
    )
}

/**
 * Settings for the HTTP API controller. The address and secret are plain values, and the UI and
 * CORS flags are booleans.
 */
@Composable
internal fun ColumnScope.ExternalHttpControllerSection(profile: StructuredConfigurationDraft, onAction: (StructuredConfigurationDraft) -> Unit) {
    LabeledSwitchInput(
        label = stringResource(R.string.ef_ec_http_api_controller),
        value = profile.externalHTTPController,
        onValueChange = { onAction(profile.copy(externalHTTPController = it)) }
    )
    // The secret is written to externalHTTPSecret exactly as entered.
    LabeledSwitchInput(
        label = stringResource(R.string.ef_ec_http_api_secret),
        value = profile.externalHTTPSecret,
        onValueChange = { onAction(profile.copy(externalHTTPSecret = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_ec_http_api_ui),
        checked = profile.externalHTTPUI,
        onCheckedChange = { onAction(profile.copy(externalHTTPUI = it)) }
    )
    CheckboxRow(
        label = stringResource(R.string.ef_ec_http_api_cors),
        checked = profile.externalHTTPCORS,
        onCheckedChange = { onAction(profile.copy(externalHTTPCORS = it)) }
    )
}

/**
 * Summary rows for the general pages. Each row shows a value taken from the draft and, when
 * tapped, reports a page identifier rather than editing anything.
 */
@Composable
internal fun ColumnScope.GeneralSection(profile: StructuredConfigurationDraft, callbacks: (EditableConfigSections) -> Unit) {
    ClickableInfoRow(
        title = stringResource(R.string.el_screen_general),
        value = stringResource(R.string.el_general_value, profile.logLevel, stringResource(if (profile.ipv6Enabled) R.string.el_on else R.string.el_off)),
        detail = stringResource(R.string.el_general_detail),
        showDivider = true,
        onClick = remember(callbacks) { { callbacks(EditableConfigSections.GENERAL) } },
    )
    ClickableInfoRow(
        title = stringResource(R.string.el_screen_proxy_authentication),
        value = splitCommaList(profile.authArray).size.let { pluralStringResource(R.plurals.el_count_entries, it, it) },
        detail = stringResource(R.string.el_auth_detail),
        showDivider = true,
        onClick = remember(callbacks) { { callbacks(EditableConfigSections.AUTHENTICATION) } },
    )
    ClickableInfoRow(
        title = stringResource(R.string.el_screen_external_controller),
        value = profile.externalAccess.ifBlank { stringResource(R.string.el_off) },
        detail = stringResource(R.string.el_external_controller_detail),
        onClick = remember(callbacks) { { callbacks(EditableConfigSections.EXTERNAL_CONTROLLER) } },
    )
}

/**
 * Summary rows for the policy pages. Each one counts the non-empty lines of its draft field.
 */
@Composable
internal fun ColumnScope.PolicySection(profile: StructuredConfigurationDraft, callbacks: (EditableConfigSections) -> Unit) {
    ClickableInfoRow(
        title = stringResource(R.string.el_screen_policy),
        value = toNonEmptyLines(profile.policies).size.let { pluralStringResource(R.plurals.el_count_policies, it, it) },
        detail = stringResource(R.string.el_policy_detail),
        showDivider = true,
        onClick = remember(callbacks) { { callbacks(EditableConfigSections.POLICY) } },
    )
    ClickableInfoRow(
        title = stringResource(R.string.el_screen_policy_group),
        value = toNonEmptyLines(profile.policyGroups).size.let { pluralStringResource(R.plurals.el_count_groups, it, it) },
        detail = stringResource(R.string.el_policy_group_detail),
        showDivider = true,
        onClick = remember(callbacks) { { callbacks(EditableConfigSections.POLICY_GROUP) } },
    )
    // Counts provider entries. Like the last row above, it omits showDivider.
    ClickableInfoRow(
        title = stringResource(R.string.el_screen_proxy_provider),
        value = toNonEmptyLines(profile.proxyProviderRules).size.let { pluralStringResource(R.plurals.el_count_providers, it, it) },
        detail = stringResource(R.string.el_proxy_provider_detail),
        onClick = remember(callbacks) { { callbacks(EditableConfigSections.PROXY_PROVIDER) } },
    )
}

/**
 * Summary row for the Tailscale page. Its value and detail text depend on a status derived from
 * the draft.
 */
@Composable
internal fun ColumnScope.TailscaleSection(profile: StructuredConfigurationDraft, callbacks: (EditableConfigSections) -> Unit) {
    val tailscale = profile.tailscaleSection
    // The branches are checked in order and the first match wins. An empty or null map gives
    // NotConfigured. A map that fails isTailscaleConfig gives Incomplete, even if exit-node is
    // set. A complete config with a non-blank exit-node but no route to TAILSCALE gives
    // ExitNodeUnused. Everything else gives Configured.
    val tailscaleState =
        when {
            tailscale.isNullOrEmpty() -> TailscaleState.NotConfigured
            !profile.isTailscaleConfig() -> TailscaleState.Incomplete
            // Because of the && short-circuit, usesTailscale parses rules and groups only when
            // exit-node is non-blank.
            !tailscale["exit-node"].isNullOrBlank() && profile.usesTailscale().not() -> TailscaleState.ExitNodeUnused
            else -> TailscaleState.Configured
        }
    ClickableInfoRow(
        title = stringResource(R.string.el_screen_tailscale),
        value =
            when (tailscaleState) {
                TailscaleState.NotConfigured -> stringResource(R.string.el_tailscale_status_not_configured)
                TailscaleState.Incomplete -> stringResource(R.string.el_tailscale_status_incomplete)
                TailscaleState.Configured -> stringResource(R.string.el_configured)
                TailscaleState.ExitNodeUnused -> stringResource(R.string.el_tailscale_status_exit_node_unused)
            },
        detail =
            stringResource(
                if (tailscaleState == TailscaleState.ExitNodeUnused) {
                    R.string.el_tailscale_exit_node_unused_detail
                } else {
                    R.string.el_tailscale_detail
                },
            ),
        onClick = remember(callbacks) { { callbacks(EditableConfigSections.TAILSCALE) } },
    )
}

// True when any rule or policy group routes traffic to the TAILSCALE policy.
private fun StructuredConfigurationDraft.usesTailscale(): Boolean {
    // Each entry from splitWords is parsed as a KLRule. A parse failure is caught by runCatching
    // and becomes null, so malformed rules count as not routing to TAILSCALE. The match ignores
    // case, so a direction of tailscale also counts.
    splitWords(rules).forEach { rawRule ->
        if (runCatching { KLRule(rawRule).direction }.getOrNull()?.equals("TAILSCALE", ignoreCase = true) == true) {
            // Returns on the first match. The remaining rules and all groups are skipped.
            return true
        }
    }
    // Checked only when no rule matched. Groups are parsed the same way as rules.
    splitWords(policyGroups).forEach { rawGroup ->
        val group = runCatching { KLPolicyGroup(rawGroup) }.getOrNull() ?: return@forEach
        // A group whose member policies include TAILSCALE counts as using it, whatever the group's
        // type.
        if (group.policyNames.any { it.equals("TAILSCALE", ignoreCase = true) }) return true
        // SSID groups can also route through a default policy, a cellular policy and per-SSID
        // policies. These are checked only for this type.
        if (group.type == KLPolicyGroupType.SSID) {
            if (group.defaultPolicyName.equals("TAILSCALE", ignoreCase = true)) {
                return true
            }
            if (group.cellularPolicyName.equals("TAILSCALE", ignoreCase = true)) {
                return true
            }
            // SSIDPolicy maps each network to a policy name, so only its values are compared.
            if (group.SSIDPolicy.values.any { it.equals("TAILSCALE", ignoreCase = true) }) {
                return true
            }
        }
    }
    // Reached only when no parsed rule or group references TAILSCALE, which includes empty rules
    // and empty group lists.
    return false
}

/** The overview's rows open these pages. */
enum class EditableConfigSections { GENERAL, AUTHENTICATION, EXTERNAL_CONTROLLER, POLICY, POLICY_GROUP, PROXY_PROVIDER, TAILSCALE }

/** How far the draft's [tailscale] section is set up, for the overview row. */
enum class TailscaleState { NotConfigured, Incomplete, Configured, ExitNodeUnused }
