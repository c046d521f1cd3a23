/*
 * Renders the settings screen's general, rules, MITM and advanced cards as stateless Compose
 * sections over an immutable configuration draft. No section keeps its own state. Every control
 * reads from the passed draft and reports an edit by calling onChange with a copy that differs in
 * one field, so the caller must store that copy and recompose before the change shows. The general
 * section builds three endpoint cards: external access, HTTP API and MCP. Each card reveals its
 * detail fields only when enabled and ends with a validation outcome that picks either an error
 * line or a reach footer. The other sections are lists of clickable rows that summarise part of
 * the draft, mostly as a pluralised count, and pass a Section value to onOpen for navigation.
 */
package app.settings

import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import app.controller.isExternalEndpoint
import app.controller.validateEndpoint
import app.converter.EndpointValidation
import app.converter.McpEndpointValidation
import app.converter.PortState
import app.converter.StructuredConfigurationDraft
import app.endpoint.extractPassword
import app.endpoint.isValidEndpoint
import app.endpoint.normalizeHost
import app.endpoint.setPassword
import app.endpoint.setWifiReach
import app.endpoint.stripCredentials
import app.endpoint.validateExternalAccess
import app.util2.PrimaryText
import app.util2.SecondaryText
import app.util2.quantityString
import com.calreza.chute.R
import net.elrara.eqLAN
import net.elrara.getHost
import net.elrara.getPort
import net.elrara.setHost
import net.elrara.setPort
import net.elrara.validateMcpEndpoint

/**
 * The first two cards take their visibility from the controllerEnabled and httpApiEnabled
 * parameters, while their checkboxes write externalAccessEnabled and externalHTTPControllerEnabled
 * into the draft. A toggle therefore only takes visible effect once the caller derives those flags
 * again from the new draft. The MCP card reads config.mcp directly instead.
 */
@Composable
fun GeneralSection(
    config: StructuredConfigurationDraft,
    controllerEnabled: Boolean,
    httpApiEnabled: Boolean,
    onChange: (StructuredConfigurationDraft) -> Unit,
) {
    SectionCard {
        CheckboxRow(
            stringResource(R.string.ef_ec_external_access),
            controllerEnabled,
            onCheckedChange = { onChange(config.copy(externalAccessEnabled = it)) },
        )
        PrimaryText(stringResource(R.string.ef_ec_controller_footer))
        if (controllerEnabled) {
            HorizontalDivider(color = MaterialTheme.colorScheme.B.copy(alpha = 0.5f))
            // The field shows the host after normalizeHost rather than the stored string, and each
            // keystroke is written back through setHost. The next recomposition displays whatever
            // normalizeHost makes of the edited value.
            LabeledTextField(
                stringResource(R.string.ef_ec_host),
                config.externalAccess.normalizeHost(),
                enabled = true,
                hint = "127.0.0.1 / 0.0.0.0",
                onValueChange = { onChange(config.copy(externalAccess = config.externalAccess.setHost(it))) },
            )
            // The port is read from the stripCredentials form of the endpoint. The HTTP card below
            // calls getPort on its endpoint directly.
            LabeledTextField(
                stringResource(R.string.ef_ec_port),
                config.externalAccess.stripCredentials().getPort(),
                enabled = true,
                keyboardType = KeyboardType.Number,
                onValueChange = { onChange(config.copy(externalAccess = config.externalAccess.setPort(it))) },
            )
            // The password is kept inside the externalAccess value itself. It is read with
            // extractPassword and written with setPassword, unlike the HTTP card, which stores its
            // secret in a separate draft field.
            TextFieldRow(
                stringResource(R.string.ef_ec_password),
                config.externalAccess.extractPassword(),
                onValueChange = {
                    onChange(config.copy(externalAccess = config.externalAccess.setPassword(it)))
                },
            )
            // The checked state comes from isValidEndpoint, and toggling it goes through
            // setWifiReach. The same isValidEndpoint call also picks the host suggested for an
            // invalid host and the footer text, so the box, the suggestion and the footer follow
            // one value.
            CheckboxRow(
                stringResource(R.string.ef_ec_mcp_allow_wifi),
                config.externalAccess.isValidEndpoint(),
                onCheckedChange = {
                    onChange(config.copy(externalAccess = config.externalAccess.setWifiReach(it)))
                },
            )
            // A null result means the endpoint is valid.
            when (config.externalAccess.validateExternalAccess(requirePassword = true)) {
                EndpointValidation.InvalidPort -> SecondaryText(stringResource(R.string.ef_ec_port_invalid))
                EndpointValidation.MissingRequired -> SecondaryText(stringResource(R.string.ef_ec_password_required))
                EndpointValidation.InvalidHost -> {
                    SecondaryText(stringResource(R.string.ef_ec_host_invalid))
                    // The label here and the host in onClick are computed separately from the same
                    // draft. A change to one choice must be made in the other as well, or the
                    // button will show one host and write another.
                    val hint = if (config.externalAccess.isValidEndpoint()) "0.0.0.0" else "127.0.0.1"
                    Button(
                        onClick = {
                            onChange(
                                config.copy(
                                    externalAccess = config.externalAccess.setHost(
                                        if (config.externalAccess.isValidEndpoint()) "0.0.0.0" else "127.0.0.1",
                                    ),
                                ),
                            )
                        },
                    ) {
                        Text(hint)
                    }
                }
                // Once validation passes, the footer shows the LAN-access text when
                // isValidEndpoint is true and the Wi-Fi footer otherwise.
                null -> PrimaryText(
                    stringResource(
                        if (config.externalAccess.isValidEndpoint()) R.string.ef_ec_access_lan
                        else R.string.ef_ec_controller_wifi_footer,
                    ),
                )
            }
        }
    }

    // This card follows the external-access card step by step. Its endpoint is
    // externalHTTPController, its reach test is isExternalEndpoint, and its secret is a separate
    // draft field.
    SectionCard {
        CheckboxRow(
            stringResource(R.string.ef_ec_http_api_controller),
            httpApiEnabled,
            onCheckedChange = { onChange(config.copy(externalHTTPControllerEnabled = it)) },
        )
        PrimaryText(stringResource(R.string.ef_ec_http_api_footer))
        if (httpApiEnabled) {
            HorizontalDivider(color = MaterialTheme.colorScheme.B.copy(alpha = 0.5f))
            // The host is shown with getHost and is not normalised, so the field shows the stored
            // host text.
            LabeledTextField(
                stringResource(R.string.ef_ec_host),
                config.externalHTTPController.getHost(),
                enabled = true,
                hint = "127.0.0.1 / 0.0.0.0",
                onValueChange = {
                    onChange(config.copy(externalHTTPController = config.externalHTTPController.setHost(it)))
                },
            )
            LabeledTextField(
                stringResource(R.string.ef_ec_port),
                config.externalHTTPController.getPort(),
                enabled = true,
                keyboardType = KeyboardType.Number,
                onValueChange = {
                    onChange(config.copy(externalHTTPController = config.externalHTTPController.setPort(it)))
                },
            )
            // The secret in externalHTTPSecret is also passed to the MCP card's validation.
            // Editing it here can change the MCP card's result too.
            TextFieldRow(
                stringResource(R.string.ef_ec_secret),
                config.externalHTTPSecret,
                onValueChange = { onChange(config.copy(externalHTTPSecret = it)) },
            )
            // The UI and CORS flags are copied into the draft as they are toggled; this card runs
            // no validation on them.
            CheckboxRow(
                stringResource(R.string.ef_ec_http_api_ui),
                config.externalHTTPUI,
                onCheckedChange = { onChange(config.copy(externalHTTPUI = it)) },
            )
            CheckboxRow(
                stringResource(R.string.ef_ec_enable_cors),
                config.externalHTTPCORS,
                onCheckedChange = { onChange(config.copy(externalHTTPCORS = it)) },
            )
            // The checked state and the later host suggestion and footer all come from
            // isExternalEndpoint.
            CheckboxRow(
                stringResource(R.string.ef_ec_mcp_allow_wifi),
                config.externalHTTPController.isExternalEndpoint(),
                onCheckedChange = {
                    onChange(
                        config.copy(
                            externalHTTPController = config.externalHTTPController.setWifiReach(it),
                        ),
                    )
                },
            )
            // A null result means the endpoint is valid.
            when (config.externalHTTPController.validateEndpoint(config.externalHTTPSecret, requirePassword = true)) {
                PortState.InvalidPort -> SecondaryText(stringResource(R.string.ef_ec_port_invalid))
                // This case shows the secret-required message because this card passes
                // externalHTTPSecret with requirePassword = true.
                PortState.MissingRequired -> SecondaryText(stringResource(R.string.ef_ec_secret_required))
                PortState.InvalidHost -> {
                    SecondaryText(stringResource(R.string.ef_ec_host_invalid))
                    val hint = if (config.externalHTTPController.isExternalEndpoint()) "0.0.0.0" else "127.0.0.1"
                    Button(
                        onClick = {
                            onChange(
                                config.copy(
                                    externalHTTPController = config.externalHTTPController.setHost(
                                        if (config.externalHTTPController.isExternalEndpoint()) "0.0.0.0"
                                        else "127.0.0.1",
                                    ),
                                ),
                            )
                        },
                    ) {
                        Text(hint)
                    }
                }
                // The footer picks LAN text or the HTTP API Wi-Fi footer from isExternalEndpoint.
                null -> PrimaryText(
                    stringResource(
                        if (config.externalHTTPController.isExternalEndpoint()) R.string.ef_ec_access_lan
                        else R.string.ef_ec_http_api_wifi_footer,
                    ),
                )
            }
        }
    }

    // The MCP card is shown or hidden by config.mcp directly. It has no host field, so its host
    // changes only through setWifiReach from the checkbox.
    SectionCard {
        CheckboxRow(
            stringResource(R.string.mcp_server),
            config.mcp,
            onCheckedChange = { onChange(config.copy(mcp = it)) },
        )
        PrimaryText(stringResource(R.string.mcp_server_footer))
        if (config.mcp) {
            HorizontalDivider(color = MaterialTheme.colorScheme.B.copy(alpha = 0.5f))
            // The lambdas below capture this snapshot of mcpAccess. Each edit is applied to the
            // draft from this composition, and any later edit must wait for the next
            // recomposition.
            val mcpAccess = config.mcpAccess
            // mcpLan drives both the checkbox, which shows its negation, and the footer choice.
            // For example, a host for which eqLAN is true leaves "allow Wi-Fi" unchecked and
            // selects the local-access footer.
            val mcpLan = mcpAccess.getHost().eqLAN()
            LabeledTextField(
                stringResource(R.string.ef_ec_port),
                mcpAccess.getPort(),
                enabled = true,
                keyboardType = KeyboardType.Number,
                onValueChange = { onChange(config.copy(mcpAccess = mcpAccess.setPort(it))) },
            )
            // The secret is shared with the HTTP API; it is edited here only while that section hides it.
            if (!httpApiEnabled) {
                TextFieldRow(
                    stringResource(R.string.ef_ec_secret),
                    config.externalHTTPSecret,
                    onValueChange = { onChange(config.copy(externalHTTPSecret = it)) },
                )
            }
            // Checked means the host is not eqLAN. Toggling the box rewrites the endpoint through
            // setWifiReach rather than storing a separate flag.
            CheckboxRow(
                stringResource(R.string.ef_ec_mcp_allow_wifi),
                !mcpLan,
                onCheckedChange = { onChange(config.copy(mcpAccess = mcpAccess.setWifiReach(it))) },
            )
            // A null result means the endpoint is valid.
            when (mcpAccess.validateMcpEndpoint(config.externalHTTPSecret, requireSecret = true)) {
                // Only the port and missing-secret outcomes are handled, since this card offers no
                // host to correct. The shared externalHTTPSecret is checked because requireSecret
                // = true.
                McpEndpointValidation.InvalidPort -> SecondaryText(stringResource(R.string.ef_ec_port_invalid))
                McpEndpointValidation.MissingSecret ->
                    SecondaryText(stringResource(R.string.ef_ec_mcp_wifi_needs_secret))
                null -> PrimaryText(
                    stringResource(if (!mcpLan) R.string.ef_ec_mcp_access_lan else R.string.mcp_access_local),
                )
            }
            // This note is shown whether or not the HTTP API card is enabled.
            PrimaryText(stringResource(R.string.ef_ec_mcp_secret_shared))
            HorizontalDivider(color = MaterialTheme.colorScheme.B.copy(alpha = 0.5f))
            // The mask flag is copied straight into externalMCPMaskSecrets with no dependency on
            // the endpoint settings above.
            CheckboxRow(
                stringResource(R.string.mcp_mask_secrets),
                config.externalMCPMaskSecrets,
                onCheckedChange = { onChange(config.copy(externalMCPMaskSecrets = it)) },
            )
            PrimaryText(stringResource(R.string.mcp_mask_secrets_footer))
        }
    }
}

/**
 * Each row shows a pluralised count of one draft list, measured with entryList, and opens the
 * matching Section. Rule providers, inline rulesets, rules and DNS are always enabled. The
 * rewrite, mock and script rows follow active.
 */
@Composable
fun RulesSection(
    config: StructuredConfigurationDraft,
    active: Boolean,
    onOpen: (Section) -> Unit,
) {
    SectionCard {
        ClickableRow(
            stringResource(R.string.el_screen_rule_provider),
            quantityString(entryList(config.ruleProviderRules).size, R.plurals.el_count_providers),
            stringResource(R.string.el_rule_provider_detail),
            onClick = { onOpen(Section.RULE_PROVIDER) },
            showChevron = true,
        )
        // inlineRulesets may be null. It is counted directly, with null treated as 0, instead of
        // being passed through entryList.
        ClickableRow(
            stringResource(R.string.el_screen_inline_rulesets),
            quantityString(config.inlineRulesets?.size ?: 0, R.plurals.el_count_rule_sets),
            stringResource(R.string.el_inline_rulesets_detail),
            onClick = { onOpen(Section.INLINE_RULESETS) },
            showChevron = true,
        )
        ClickableRow(
            stringResource(R.string.el_screen_rule),
            quantityString(entryList(config.rules).size, R.plurals.el_count_rules),
            stringResource(R.string.el_rule_detail),
            onClick = { onOpen(Section.RULE) },
            showChevron = true,
        )
        ClickableRow(
            stringResource(R.string.el_screen_dns),
            quantityString(entryList(config.hostRules).size, R.plurals.el_count_rules),
            stringResource(R.string.el_dns_detail),
            onClick = { onOpen(Section.DNS) },
            showChevron = true,
        )
        // From this row through the script row, each one is enabled only while active is true.
        ClickableRow(
            stringResource(R.string.el_screen_http_header),
            quantityString(entryList(config.headerRewriteRules).size, R.plurals.el_count_rules),
            stringResource(R.string.el_http_header_detail),
            enabled = active,
            onClick = { onOpen(Section.HTTP_HEADER) },
            showChevron = true,
        )
        ClickableRow(
            stringResource(R.string.el_screen_url_rewrite),
            quantityString(entryList(config.urlRewriteRules).size, R.plurals.el_count_rules),
            stringResource(R.string.el_url_rewrite_detail),
            enabled = active,
            onClick = { onOpen(Section.URL_REWRITE) },
            showChevron = true,
        )
        ClickableRow(
            stringResource(R.string.el_screen_mock),
            quantityString(entryList(config.mockRules).size, R.plurals.el_count_rules),
            stringResource(R.string.el_mock_detail),
            enabled = active,
            onClick = { onOpen(Section.MOCK) },
            showChevron = true,
        )
        ClickableRow(
            stringResource(R.string.el_screen_body_rewrite),
            quantityString(entryList(config.bodyRewriteRules).size, R.plurals.el_count_rules),
            stringResource(R.string.el_body_rewrite_detail),
            enabled = active,
            onClick = { onOpen(Section.BODY_REWRITE) },
            showChevron = true,
        )
        ClickableRow(
            stringResource(R.string.el_screen_script),
            quantityString(entryList(config.scriptRules).size, R.plurals.el_count_scripts),
            stringResource(R.string.el_script_detail),
            enabled = active,
            onClick = { onOpen(Section.SCRIPT) },
            showChevron = true,
        )
        // This row passes enabled = false, so it stays disabled whatever active is, and it sets no
        // showChevron argument.
        ClickableRow(
            stringResource(R.string.el_screen_module),
            quantityString(entryList(config.moduleUrls).size, R.plurals.el_count_modules),
            stringResource(R.string.el_module_detail),
            enabled = false,
            onClick = { onOpen(Section.MODULE) },
        )
    }
}

/**
 * Both rows are enabled only while active is true. They summarise the CA state and the number of
 * MITM hostnames.
 */
@Composable
fun MitmSection(
    config: StructuredConfigurationDraft,
    active: Boolean,
    onOpen: (Section) -> Unit,
) {
    SectionCard {
        // isBlank treats both an empty and a whitespace-only mitmP12 as no CA configured.
        ClickableRow(
            stringResource(R.string.el_screen_configure_ca),
            if (config.mitmP12.isBlank()) stringResource(R.string.el_no_ca)
            else stringResource(R.string.el_ca_configured),
            stringResource(R.string.el_configure_ca_detail),
            enabled = active,
            onClick = { onOpen(Section.CERTIFICATE_AUTHORITY) },
            showChevron = true,
        )
        // The count comes from hostnameList rather than entryList, and this row is drawn without a
        // chevron.
        ClickableRow(
            stringResource(R.string.el_decrypt_https),
            quantityString(hostnameList(config.mitmHostnames).size, R.plurals.el_count_hostnames),
            stringResource(R.string.el_decrypt_https_detail),
            enabled = active,
            onClick = { onOpen(Section.DECRYPT_HTTPS) },
            showChevron = false,
        )
    }
}

/**
 * Only the dump row depends on active. The advanced, SSID-suspend and WireGuard rows stay enabled
 * regardless of it.
 */
@Composable
fun AdvancedSection(
    config: StructuredConfigurationDraft,
    active: Boolean,
    onOpen: (Section) -> Unit,
) {
    SectionCard {
        // The summary shows on or off from recordTraffic.
        ClickableRow(
            stringResource(R.string.el_screen_dump_configuration),
            stringResource(if (config.recordTraffic) R.string.el_on else R.string.el_off),
            stringResource(R.string.el_dump_detail),
            enabled = active,
            onClick = { onOpen(Section.DUMP_CONFIGURATION) },
            showChevron = true,
        )
        // The summary is a fixed string that does not read the draft.
        ClickableRow(
            stringResource(R.string.el_screen_advanced),
            stringResource(R.string.el_advanced_value),
            stringResource(R.string.el_advanced_detail),
            onClick = { onOpen(Section.ADVANCED) },
            showChevron = true,
        )
        // Counts the SSID suspend entries with entryList, like the rule rows.
        ClickableRow(
            stringResource(R.string.el_screen_ssid_suspend),
            quantityString(entryList(config.ssidSuspendRules).size, R.plurals.el_count_rules),
            stringResource(R.string.el_ssid_suspend_detail),
            onClick = { onOpen(Section.SSID_SUSPEND) },
            showChevron = true,
        )
        // A blank or whitespace-only wireGuardConfig shows as none, and anything else as
        // configured. The row has no chevron.
        ClickableRow(
            stringResource(R.string.el_screen_wireguard),
            if (config.wireGuardConfig.isBlank()) stringResource(R.string.el_none)
            else stringResource(R.string.el_configured),
            stringResource(R.string.el_wireguard_detail),
            onClick = { onOpen(Section.WIREGUARD) },
            showChevron = false,
        )
    }
}
