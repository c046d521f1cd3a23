/*
 * Renders one settings section of a structured configuration editor as Compose rows bound to
 * fields of a StructuredConfigurationDraft; the section is chosen by an integer id. Each control
 * reads its current value from the draft passed in. Every edit goes back through onChange as a
 * small mutation lambda with the draft as receiver, so this class never writes to the draft
 * itself. The general, policy and Tailscale sections edit no setting: they show counts or status
 * text, and a click changes selectedTab or selectedSettingTab through the same onChange path. The
 * companion constants are the ids a caller passes in, and the when in invoke decides what each id
 * draws.
 */
package app.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import app.converter.StructuredConfigurationDraft
import app.converter.TailscaleStatus
import app.tailscale.TailscaleUtils
import app.ui6.DetailSectionScope
import app.util2.ActionBatch
import app.util2.PrimaryText
import app.util2.StringResources
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.calreza.chute.R

/**
 * Settings tab sections.
 */
internal class SettingsSections(
    val sectionId: Int,
    val onChange: (StructuredConfigurationDraft.() -> Unit) -> Unit,
    val settings: StructuredConfigurationDraft,
) : Function3<DetailSectionScope, Composer, Int, Unit> {
    /**
     * Entry point shaped like a composable content lambda over DetailSectionScope. The body reads
     * neither composer nor changed and picks what to draw only from sectionId, so one instance
     * renders the same section on every call.
     */
    @Composable
    override fun invoke(scope: DetailSectionScope, composer: Composer, changed: Int) {
        // Each branch emits its controls in source order, which is their order on screen. An id
        // not listed in the companion object falls to the else branch at the end, so for example
        // sectionId 20 or -1 draws the MITM never-decrypt hostname list.
        when (sectionId) {
            // The TUN section has three plain text fields with no placeholder or keyboard hint,
            // and each writes its own draft property.
            TUN -> {
                // Each onValueChange lambda is wrapped in remember keyed on onChange and settings,
                // so the same instance is reused across recompositions until the caller passes a
                // new callback or a different draft object. The lambda wraps the new value in an
                // edit of one draft property and hands that edit to onChange.
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_tun_excluded_routes),
                    value = settings.tunExcludedRoutes,
                    onValueChange = remember(onChange, settings) { { value -> onChange { tunExcludedRoutes = value } } },
                )
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_tun_included_routes),
                    value = settings.tunIncludedRoutes,
                    onValueChange = remember(onChange, settings) { { value -> onChange { tunIncludedRoutes = value } } },
                )
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_bypass_tun),
                    value = settings.bypassTUN,
                    onValueChange = remember(onChange, settings) { { value -> onChange { bypassTUN = value } } },
                )
            }
            TLS_CLIENT -> {
                // The fingerprint is free text, unlike the fixed-choice UDP fallback below. The
                // detail Text that follows is a separate composable, not part of the field.
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_client_fingerprint),
                    value = settings.globalClientFingerprint,
                    onValueChange = remember(onChange, settings) { { value -> onChange { globalClientFingerprint = value } } },
                    isCode = true,
                    placeholder = stringResource(R.string.ef_adv_client_fingerprint_placeholder),
                )
                Text(
                    text = stringResource(R.string.ef_adv_client_fingerprint_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )

                // The UDP fallback is limited to the two literals REJECT and DIRECT. The stored
                // string is passed as value unchanged, even if it is not one of these options.
                OptionSelectField(
                    label = stringResource(R.string.ef_adv_udp_without_relay),
                    value = settings.udpPolicyNotSupportedBehaviour,
                    options = listOf("REJECT", "DIRECT"),
                    onValueChange = remember(onChange, settings) { { value -> onChange { udpPolicyNotSupportedBehaviour = value } } },
                )
                Text(
                    text = stringResource(R.string.ef_adv_udp_without_relay_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            // These toggles are independent of one another, except that the NTP server field
            // appears only while NTP is enabled.
            PROXY_MODE_BEHAVIOR -> {
                CheckboxRow(
                    label = stringResource(R.string.ef_adv_network_framework),
                    value = settings.networkFrameworkEnabled,
                    onValueChange = remember(onChange, settings) { { value -> onChange { networkFrameworkEnabled = value } } },
                )

                CheckboxRow(
                    label = stringResource(R.string.ef_adv_optimistic_dns),
                    value = settings.optimisticDNS,
                    onValueChange = remember(onChange, settings) { { value -> onChange { optimisticDNS = value } } },
                )
                CheckboxRow(
                    label = stringResource(R.string.ef_adv_bypass_system),
                    value = settings.bypassSystem,
                    onValueChange = remember(onChange, settings) { { value -> onChange { bypassSystem = value } } },
                )
                CheckboxRow(
                    label = stringResource(R.string.ef_adv_interrupt_connections),
                    value = settings.interruptExistConnections,
                    onValueChange = remember(onChange, settings) { { value -> onChange { interruptExistConnections = value } } },
                )
                // blockQUIC is a three-way string rather than a boolean. The options are off, on
                // and auto, and the chosen literal is written straight into the draft.
                OptionSelectField(
                    label = stringResource(R.string.ef_adv_block_quic),
                    value = settings.blockQUIC,
                    options = listOf("off", "on", "auto"),
                    onValueChange = remember(onChange, settings) { { value -> onChange { blockQUIC = value } } },
                )
                CheckboxRow(
                    label = stringResource(R.string.ef_adv_sniffing_enabled),
                    value = settings.sniffingEnabled,
                    onValueChange = remember(onChange, settings) { { value -> onChange { sniffingEnabled = value } } },
                )
                // sniffingTimeout is edited as plain text, with no numeric keyboard hint and no
                // range check in this branch.
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_sniffing_timeout_ms),
                    value = settings.sniffingTimeout,
                    onValueChange = remember(onChange, settings) { { value -> onChange { sniffingTimeout = value } } },
                )
                CheckboxRow(
                    label = stringResource(R.string.ef_adv_menu_bar_speed),
                    value = settings.showSpeedOnMenubar,
                    onValueChange = remember(onChange, settings) { { value -> onChange { showSpeedOnMenubar = value } } },
                )

                CheckboxRow(
                    label = stringResource(R.string.ef_adv_ntp_enabled),
                    value = settings.ntpEnabled,
                    onValueChange = remember(onChange, settings) { { value -> onChange { ntpEnabled = value } } },
                )
                // The server field is drawn only while ntpEnabled is true. Turning NTP off sets
                // only ntpEnabled, so any text already in ntpServers stays in the draft and
                // reappears when NTP is turned back on. The description Text below is shown in
                // both cases.
                if (settings.ntpEnabled) {
                    LabeledTextField(
                        label = stringResource(R.string.ef_adv_ntp_servers),
                        value = settings.ntpServers,
                        onValueChange = remember(onChange, settings) { { value -> onChange { ntpServers = value } } },
                        isCode = true,
                        placeholder = stringResource(R.string.ef_adv_ntp_servers_placeholder),
                    )
                }
                Text(
                    text = stringResource(R.string.ef_adv_ntp_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            // Each toggle here is followed by a detail line at 11.sp in onSurfaceVariant, the same
            // secondary style as the earlier advanced sections; the DNS and MITM sections use
            // 12.sp instead.
            HOSTS_AND_ICMP -> {
                CheckboxRow(
                    label = stringResource(R.string.ef_adv_read_etc_hosts),
                    value = settings.readEtcHosts,
                    onValueChange = remember(onChange, settings) { { value -> onChange { readEtcHosts = value } } },
                )
                Text(
                    text = stringResource(R.string.ef_adv_read_etc_hosts_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                CheckboxRow(
                    label = stringResource(R.string.ef_adv_icmp_auto_reply),
                    value = settings.icmpAutoReply,
                    onValueChange = remember(onChange, settings) { { value -> onChange { icmpAutoReply = value } } },
                )
                Text(
                    text = stringResource(R.string.ef_adv_icmp_auto_reply_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            // The two URL placeholders are fixed literals rather than string resources, so they
            // read the same in every locale.
            CONNECTIVITY_TEST -> {
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_proxy_test_url),
                    value = settings.proxyTestURL,
                    onValueChange = remember(onChange, settings) { { value -> onChange { proxyTestURL = value } } },
                    isCode = true,
                    placeholder = "http://www.gstatic.com/generate_204",
                )
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_internet_test_url),
                    value = settings.internetTestURL,
                    onValueChange = remember(onChange, settings) { { value -> onChange { internetTestURL = value } } },
                    isCode = true,
                    placeholder = "http://www.apple.com/library/test/success.html",
                )
                // KeyboardType.Number only selects the keyboard layout. Nothing in this branch
                // parses or bounds testTimeout, unlike nothing else here either.
                LabeledTextField(
                    label = stringResource(R.string.ef_adv_test_timeout),
                    value = settings.testTimeout,
                    onValueChange = remember(onChange, settings) { { value -> onChange { testTimeout = value } } },
                    isCode = true,
                    keyboardType = KeyboardType.Number,
                )
                Text(
                    text = stringResource(R.string.ef_adv_testing_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            // The three DNS core flags each have their own explanation line. This code links none
            // of them to another, so each toggles on its own.
            DNS_CORE -> {
                CheckboxRow(
                    label = stringResource(R.string.ef_dns_allow_svcb),
                    value = settings.allowDNSSVCB,
                    onValueChange = remember(onChange, settings) { { value -> onChange { allowDNSSVCB = value } } },
                )
                Text(
                    text = stringResource(R.string.ef_dns_allow_svcb_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )

                CheckboxRow(
                    label = stringResource(R.string.ef_dns_follow_outbound),
                    value = settings.encryptedDNSFollowOutboundMode,
                    onValueChange = remember(onChange, settings) { { value -> onChange { encryptedDNSFollowOutboundMode = value } } },
                )
                Text(
                    text = stringResource(R.string.ef_dns_follow_outbound_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )

                CheckboxRow(
                    label = stringResource(R.string.ef_dns_skip_cert_verify),
                    value = settings.encryptedDNSSkipCertVerification,
                    onValueChange = remember(onChange, settings) { { value -> onChange { encryptedDNSSkipCertVerification = value } } },
                )
                Text(
                    text = stringResource(R.string.ef_dns_skip_cert_verify_detail),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Ids 6 through 13 each bind one CommaSeparatedField to one server-list property of
            // the draft. They differ only in label, target property and placeholder: the DoH and
            // DoH3 lists use the URL placeholder and the others use the plain server one.
            DNS_SYSTEM -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_servers),
                    value = settings.dnsServers,
                    onValueChange = remember(onChange, settings) { { value -> onChange { dnsServers = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server),
                )
            }
            DNS_DOT -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_over_tls),
                    value = settings.dotServices,
                    onValueChange = remember(onChange, settings) { { value -> onChange { dotServices = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server),
                )
            }
            DNS_DOH -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_over_https),
                    value = settings.dohServices,
                    onValueChange = remember(onChange, settings) { { value -> onChange { dohServices = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server_url),
                )
            }
            DNS_QUIC -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_over_quic),
                    value = settings.doqServers,
                    onValueChange = remember(onChange, settings) { { value -> onChange { doqServers = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server),
                )
            }
            DNS_DOH3 -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_over_http3),
                    value = settings.doh3Services,
                    onValueChange = remember(onChange, settings) { { value -> onChange { doh3Services = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server_url),
                )
            }
            DNS_DIRECT -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_direct_pool_detail),
                    value = settings.directDNSServers,
                    onValueChange = remember(onChange, settings) { { value -> onChange { directDNSServers = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server),
                )
            }
            DNS_PROXY -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_proxy_pool_detail),
                    value = settings.proxyDNSServers,
                    onValueChange = remember(onChange, settings) { { value -> onChange { proxyDNSServers = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server),
                )
            }
            DNS_FALLBACK -> {
                CommaSeparatedField(
                    label = stringResource(R.string.ef_dns_fallback_detail),
                    value = settings.fallbackDNSServers,
                    onValueChange = remember(onChange, settings) { { value -> onChange { fallbackDNSServers = value } } },
                    placeholder = stringResource(R.string.ef_dns_field_server),
                )
            }
            // From id 14 on, sections are drawn by private composable helpers. Each helper reads
            // settings and onChange from this instance, in the same way as the inline branches.
            DUMP -> renderDumpSection(scope)
            LEVEL2_EC -> renderEcControllerSection(scope)
            LEVEL2_GENERAL -> renderGeneralSection(scope)
            LEVEL2_POLICY -> renderPolicySection(scope)
            LEVEL2_TAILSCALE -> renderTailscaleSection(scope)
            LEVEL2_MITM -> renderMitmSection(scope)
            else -> {
                // Fallback for any unknown id. It edits mitmHostnameDisabled, which is a different
                // draft property from the mitmHostnames edited in the LEVEL2_MITM section, even
                // though both fields use the same label resource.
                CommaSeparatedField(
                    label = stringResource(R.string.ef_mitm_hostnames),
                    value = settings.mitmHostnameDisabled,
                    onValueChange = remember(onChange, settings) { { value -> onChange { mitmHostnameDisabled = value } } },
                )
                Text(
                    text = stringResource(R.string.ef_mitm_never_decrypt_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }

    /**
     * Traffic dump options. Only the keyword filter type selector depends on another value; the
     * keywords and record backend fields are always drawn.
     */
    @Composable
    private fun renderDumpSection(scope: DetailSectionScope) {
        CheckboxRow(
            label = stringResource(R.string.ef_dump_record_traffic),
            value = settings.recordTraffic,
            onValueChange = remember(onChange, settings) { { value -> onChange { recordTraffic = value } } },
        )
        CheckboxRow(
            label = stringResource(R.string.ef_dump_hide_apple),
            value = settings.hideAppleRequest,
            onValueChange = remember(onChange, settings) { { value -> onChange { hideAppleRequest = value } } },
        )
        CheckboxRow(
            label = stringResource(R.string.ef_dump_hide_crashlytics),
            value = settings.hideCrashlyticsRequest,
            onValueChange = remember(onChange, settings) { { value -> onChange { hideCrashlyticsRequest = value } } },
        )
        CheckboxRow(
            label = stringResource(R.string.ef_dump_hide_udp),
            value = settings.hideUdp,
            onValueChange = remember(onChange, settings) { { value -> onChange { hideUdp = value } } },
        )
        CheckboxRow(
            label = stringResource(R.string.ef_dump_keyword_filter),
            value = settings.keywordFilter,
            onValueChange = remember(onChange, settings) { { value -> onChange { keywordFilter = value } } },
        )
        // Hidden while keywordFilter is false. Switching the filter off does not reset
        // keywordFilterType, so the earlier whitelist or blacklist choice returns when it is
        // switched back on.
        if (settings.keywordFilter) {
            SelectField(
                label = stringResource(R.string.ef_dump_keyword_filter_type),
                value = settings.keywordFilterType,
                options = listOf("whitelist", "blacklist"),
                onValueChange = remember(onChange, settings) { { value -> onChange { keywordFilterType = value } } },
            )
        }
        // Shown whether or not keywordFilter is on, so keywords can be edited while the filter is
        // disabled.
        LabeledTextField(
            label = stringResource(R.string.ef_dump_keywords),
            value = settings.keywords,
            onValueChange = remember(onChange, settings) { { value -> onChange { keywords = value } } },
        )
        LabeledTextField(
            label = stringResource(R.string.ef_dump_record_backend),
            value = settings.recordBackend,
            onValueChange = remember(onChange, settings) { { value -> onChange { recordBackend = value } } },
        )
        CheckboxRow(
            label = stringResource(R.string.ef_dump_disable_db),
            value = settings.disableDB,
            onValueChange = remember(onChange, settings) { { value -> onChange { disableDB = value } } },
        )
    }

    /**
     * Controller options. The API selector offers com, http and both, and the local socket and USB
     * toggles each reveal their own detail field only while they are on.
     */
    @Composable
    private fun renderEcControllerSection(scope: DetailSectionScope) {
        SelectField(
            label = stringResource(R.string.ef_ec_controller_api),
            value = settings.controllerAPI,
            options = listOf("com", "http", "both"),
            onValueChange = remember(onChange, settings) { { value -> onChange { controllerAPI = value } } },
        )
        PrimaryText(text = stringResource(R.string.ef_ec_controller_api_hint))
        CheckboxRow(
            label = stringResource(R.string.ef_ec_local_socket),
            value = settings.controllerLocalSocket,
            onValueChange = remember(onChange, settings) { { value -> onChange { controllerLocalSocket = value } } },
        )
        // The socket path field is hidden when controllerLocalSocket is false, and its text stays
        // in the draft.
        if (settings.controllerLocalSocket) {
            LabeledTextField(
                label = stringResource(R.string.ef_ec_socket_path),
                value = settings.controllerLocalSocketPath,
                onValueChange = remember(onChange, settings) { { value -> onChange { controllerLocalSocketPath = value } } },
                isCode = true,
            )
        }
        CheckboxRow(
            label = stringResource(R.string.ef_ec_usb_controller),
            value = settings.controllerUSB,
            onValueChange = remember(onChange, settings) { { value -> onChange { controllerUSB = value } } },
        )
        // The USB port is text with a numeric keyboard hint. Like the socket path, it is drawn
        // only while its toggle is on and is not cleared when the toggle goes off.
        if (settings.controllerUSB) {
            LabeledTextField(
                label = stringResource(R.string.ef_ec_usb_port),
                value = settings.controllerUSBPort,
                onValueChange = remember(onChange, settings) { { value -> onChange { controllerUSBPort = value } } },
                isCode = true,
                keyboardType = KeyboardType.Number,
            )
        }
    }

    /**
     * Summary rows that open nested screens. No row edits a setting field: a click sets
     * selectedTab or selectedSettingTab through onChange, so navigation state is stored in the
     * draft as well. These click lambdas are remembered on onChange alone because they capture
     * nothing from settings.
     */
    @Composable
    private fun renderGeneralSection(scope: DetailSectionScope) {
        // The value line formats logLevel and an on/off word for ipv6Enabled into one string
        // resource. The nested stringResource is resolved first; for example, a draft with
        // ipv6Enabled false passes the off string as the second format argument.
        ClickableRow(
            label = stringResource(R.string.el_screen_general),
            value = stringResource(
                R.string.el_general_value,
                settings.logLevel,
                stringResource(if (settings.ipv6Enabled) R.string.el_on else R.string.el_off),
            ),
            description = stringResource(R.string.el_general_detail),
            showDivider = true,
            onClick = remember(onChange) { { onChange { selectedTab = DtoLabels.TAB_GENERAL } } },
        )
        // The count is the size of what ActionBatch.parse returns for authArray. getQuantityText
        // then picks the plural form that matches that number.
        ClickableRow(
            label = stringResource(R.string.el_screen_proxy_authentication),
            value = StringResources.getQuantityText(
                ActionBatch.parse(settings.authArray).size,
                R.plurals.el_count_entries,
            ),
            description = stringResource(R.string.el_auth_detail),
            showDivider = true,
            onClick = remember(onChange) { { onChange { selectedSettingTab = AuthenticationTab } } },
        )
        // Shows off only when all five controller sources are unset: externalAccess and
        // externalHTTPController are blank, and the MCP server, USB and local socket flags are
        // false. Any one of them is enough to show on; for example, controllerUSB true with
        // everything else empty shows on.
        ClickableRow(
            label = stringResource(R.string.el_screen_external_controller),
            value = if (
                settings.externalAccess.isBlank() &&
                settings.externalHTTPController.isBlank() &&
                !settings.externalMCPServerEnabled &&
                !settings.controllerUSB &&
                !settings.controllerLocalSocket
            ) {
                stringResource(R.string.el_off)
            } else {
                stringResource(R.string.el_on)
            },
            description = stringResource(R.string.el_external_controller_detail),
            onClick = remember(onChange) { { onChange { selectedSettingTab = ExternalController } } },
        )
    }

    /**
     * Three count rows for policies, policy groups and proxy providers. Each counts the entries
     * splitLines returns for the matching draft text, and only the first two rows set showDivider.
     */
    @Composable
    private fun renderPolicySection(scope: DetailSectionScope) {
        ClickableRow(
            label = stringResource(R.string.el_screen_policy),
            value = StringResources.getQuantityText(
                splitLines(settings.policies).size,
                R.plurals.el_count_policies,
            ),
            description = stringResource(R.string.el_policy_detail),
            showDivider = true,
            onClick = remember(onChange) { { onChange { selectedSettingTab = Policy } } },
        )
        ClickableRow(
            label = stringResource(R.string.el_screen_policy_group),
            value = StringResources.getQuantityText(
                splitLines(settings.policyGroups).size,
                R.plurals.el_count_groups,
            ),
            description = stringResource(R.string.el_policy_group_detail),
            showDivider = true,
            onClick = remember(onChange) { { onChange { selectedSettingTab = PolicyGroup } } },
        )
        ClickableRow(
            label = stringResource(R.string.el_screen_proxy_provider),
            value = StringResources.getQuantityText(
                splitLines(settings.proxyProviderRules).size,
                R.plurals.el_count_providers,
            ),
            description = stringResource(R.string.el_proxy_provider_detail),
            onClick = remember(onChange) { { onChange { selectedSettingTab = ProxyProvider } } },
        )
    }

    /**
     * Reduces the Tailscale configuration to one of four statuses, checked in order, and shows the
     * matching value text. Only ExitNodeUnused replaces the description with its own detail
     * string.
     */
    @Composable
    private fun renderTailscaleSection(scope: DetailSectionScope) {
        // A null section and an empty one both count as not configured. The safe call yields null
        // for a missing section, and comparing with true turns that into false.
        val hasTailscale = settings.tailscaleSection?.isNotEmpty() == true
        // Order matters. Incomplete is reached only when a section exists, and the exit-node check
        // runs only when TailscaleUtils.isConfigured accepts the draft. For example, an accepted
        // section with an exit-node value and no rule or group targeting TAILSCALE yields
        // ExitNodeUnused; add one rule whose direction is TAILSCALE and it becomes Configured.
        val status = if (!hasTailscale) {
            TailscaleStatus.NotConfigured
        } else if (!TailscaleUtils.isConfigured(settings)) {
            TailscaleStatus.Incomplete
        } else {
            // A missing exit-node key gives an empty string through orEmpty. A blank value skips
            // the route search, so hasTailscaleRoute runs only when an exit node is named.
            val exitNode = settings.tailscaleSection?.get("exit-node").orEmpty()
            // An exit node is set but no rule or policy group routes traffic to it
            if (exitNode.isNotBlank() && !hasTailscaleRoute(settings)) {
                TailscaleStatus.ExitNodeUnused
            } else {
                TailscaleStatus.Configured
            }
        }
        // The when over status is used as an expression with no else branch, so a new
        // TailscaleStatus value would need its own branch here.
        ClickableRow(
            label = stringResource(R.string.el_screen_tailscale),
            value = when (status) {
                TailscaleStatus.NotConfigured -> stringResource(R.string.el_tailscale_status_not_configured)
                TailscaleStatus.Incomplete -> stringResource(R.string.el_tailscale_status_incomplete)
                TailscaleStatus.Configured -> stringResource(R.string.el_configured)
                TailscaleStatus.ExitNodeUnused -> stringResource(R.string.el_tailscale_status_exit_node_unused)
            },
            description = stringResource(
                if (status == TailscaleStatus.ExitNodeUnused) {
                    R.string.el_tailscale_exit_node_unused_detail
                } else {
                    R.string.el_tailscale_detail
                }
            ),
            onClick = remember(onChange) { { onChange { selectedTab = DtoLabels.TAB_TAILSCALE } } },
        )
    }

    /**
     * Returns true as soon as any rule or policy group points at the TAILSCALE policy name. Rules
     * are checked first and short-circuit the search, so groups are parsed only when no rule
     * matches.
     */
    private fun hasTailscaleRoute(settings: StructuredConfigurationDraft): Boolean {
        // The comparison ignores case, so tailscale and Tailscale also match. A null value, such
        // as a failed parse produces, gives false.
        fun isTailscaleTarget(value: String?): Boolean = value.equals("TAILSCALE", ignoreCase = true)

        // Each rule line is parsed with KLRule inside runCatching. A line that throws while being
        // parsed or while its direction is read counts as not targeting Tailscale, and the rest of
        // the check still runs.
        val ruleUsesTailscale = TailscaleUtils.splitRules(settings.rules).any { line ->
            isTailscaleTarget(runCatching { KLRule(line).direction }.getOrNull())
        }
        if (ruleUsesTailscale) return true

        // A group counts if any of its listed policy names is TAILSCALE or, for SSID groups only,
        // if the default, cellular or any per-SSID policy is. Because && binds tighter than ||,
        // the SSID type test guards only the second half. A group that fails to parse yields null,
        // which the comparison with true turns into false.
        return TailscaleUtils.splitRules(settings.policyGroups).any { line ->
            runCatching { KLPolicyGroup(line) }.getOrNull()?.let { group ->
                group.policyNames.any(::isTailscaleTarget) ||
                    group.type == KLPolicyGroupType.SSID && (
                        isTailscaleTarget(group.defaultPolicyName) ||
                            isTailscaleTarget(group.cellularPolicyName) ||
                            group.ssidPolicy.values.any(::isTailscaleTarget)
                    )
            } == true
        }
    }

    /**
     * The enable toggle and the hostname list are separate fields, so hostnames are kept while
     * MITM is off. This list edits mitmHostnames, not the mitmHostnameDisabled list drawn by the
     * fallback branch.
     */
    @Composable
    private fun renderMitmSection(scope: DetailSectionScope) {
        CheckboxRow(
            label = stringResource(R.string.ef_label_enabled),
            value = settings.mitmEnabled,
            onValueChange = remember(onChange, settings) { { value -> onChange { mitmEnabled = value } } },
        )
        CommaSeparatedField(
            label = stringResource(R.string.ef_mitm_hostnames),
            value = settings.mitmHostnames,
            onValueChange = remember(onChange, settings) { { value -> onChange { mitmHostnames = value } } },
        )
        Text(
            text = stringResource(R.string.ef_mitm_hostnames_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }

    /**
     * Section ids passed as sectionId, running from 0 to 19. They must stay unique because invoke
     * matches on them with a when, and any id outside this set draws the fallback branch.
     */
    companion object {
        const val TUN = 0
        const val TLS_CLIENT = 1
        const val PROXY_MODE_BEHAVIOR = 2
        const val HOSTS_AND_ICMP = 3
        const val CONNECTIVITY_TEST = 4
        const val DNS_CORE = 5
        const val DNS_SYSTEM = 6
        const val DNS_DOT = 7
        const val DNS_DOH = 8
        const val DNS_QUIC = 9
        const val DNS_DOH3 = 10
        const val DNS_DIRECT = 11
        const val DNS_PROXY = 12
        const val DNS_FALLBACK = 13
        const val DUMP = 14
        const val LEVEL2_EC = 15
        const val LEVEL2_GENERAL = 16
        const val LEVEL2_POLICY = 17
        const val LEVEL2_TAILSCALE = 18
        const val LEVEL2_MITM = 19
    }
}
