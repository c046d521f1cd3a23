/*
 * Renders one of twenty-one Compose UI sections, chosen by an integer variant. The sections range
 * from a status overlay and configuration form groups to dashboard lists, MCP connection panels,
 * segmented button rows and license details. An instance is built from three untyped values plus
 * the variant, and Content casts each value to whatever that variant needs, so callers must pass
 * them in the exact roles and types the matching branch expects or composition throws a
 * ClassCastException. The object is itself the lambda handed to Compose: invoke forwards the
 * scope, composer and change flags to the stored composable, which dispatches on variant. Handlers
 * are wrapped in remember, mostly with keys, so a handler is rebuilt only when the values it
 * closes over change.
 */
package app.ui2

import android.text.format.DateFormat
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.u0_2
import app.clipboard.CopyTextAction
import app.common.LabelSemantics
import app.converter.StructuredConfigurationDraft
import app.tunnel.ConnectionRecord
import app.diagnostics2.DashboardData
import app.tunnel.LoadMoreButtonContent
import app.diagnostics2.StateUpdateAction
import app.license.LicenseState2
import app.license.LicenseStatus
import app.mcp.ActionsFooter
import app.mcp.ClientConfigCopyAction
import app.mcp.McpComposables
import app.mcp.McpConnection
import app.mcp.NoConfigurationFooter
import app.mcp.PageState
import app.mcp.SubscriptionFooter
import app.mcp.TokenShown
import app.mcp.TokenUnset
import app.menu.PopupState
import app.popup.PopupAction
import app.screens.AboutRowAction
import app.screens.CopyValueAction
import app.screens.EditDeleteAction
import app.screens.ScreenDimens
import app.screens.ScreenStateAction
import app.screens.SegmentSelectAction
import app.settings.AdvancedOptionAction
import app.settings.FilterStateAction
import app.settings.FormComponents
import app.settings.GeneralOptionAction
import app.settings.ProxyChoiceAction
import app.settings.TailscaleOptionAction
import app.settings.TokenButtonLabel
import app.tailscale.TailscaleFlags
import app.util2.AnimatedVisibilityHelper
import app.util2.CopyableValueRow
import app.util2.DashboardUi
import app.util2.EditConfirmRow
import app.util2.EntryParser
import app.util2.LoadingCard
import app.util2.McpScreenComponents
import app.util2.TailscaleScreens
import app.util2.UiComponents
import com.CalreZa.KLNEKit.AdapterSocket.Factory.ErrorReportListContent
import com.CalreZa.KLNEKit.Configurations.ConfigTextAction
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.McpCopyAction
import com.calreza.chute.AboutActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import java.util.Date
import kotlinx.coroutines.delay

/**
 * Implements the three-argument function type so an instance can stand in for a composable lambda
 * that takes one scope parameter. target, payload and extra have no fixed meaning and are read
 * differently per variant: variants 1 to 3 read the draft from target, while variant 4 reads the
 * option map from target and the draft from extra.
 */
@OptIn(ExperimentalMaterial3Api::class)
class SectionContent(
    private val target: Any?,
    private val payload: Any?,
    private val extra: Any?,
    private val variant: Int
) : (Any?, Any?, Any?) -> Any? {

    /**
     * Takes extra second and the callback third, then stores the callback as payload, so
     * SectionContent(t, e, cb, v) builds the same object as the primary SectionContent(t, cb, e,
     * v).
     */
    constructor(target: Any?, extra: Any?, payload: () -> Unit, variant: Int) :
        this(target, payload as Any?, extra, variant)

    /**
     * Holds the section as a composable taking the scope; invoke reaches it through a cast, which
     * is why it is kept as a field of function type rather than called directly.
     */
    private val content: @Composable (Any?) -> Unit = { scope -> Content(scope) }

    /**
     * Called by Compose with the caller's scope, the current Composer and the change flags.
     * composer must be a Composer and changed a Number, or the casts throw; the result is always
     * Unit.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        // A composable lambda is compiled to a function that also takes the composer and the change flags.
        @Suppress("UNCHECKED_CAST")
        (content as (Any?, Composer, Int) -> Unit).invoke(scope, composer as Composer, (changed as Number).toInt())
        return Unit
    }

    /**
     * Each branch casts target, payload, extra and, for some, scope to the types it needs.
     * Variants 6 and 8 to 17 delegate to the private render functions below, and any variant
     * outside 0 to 19 falls to the copyable value row.
     */
    @Composable
    private fun Content(scope: Any?) {
        when (variant) {
            // Variant 0 draws a full-screen dimmed overlay showing the current status message from
            // state. Tapping the backdrop runs the remembered handler built from state and
            // onDismiss, and a finite timeout calls onTimeout later.
            0 -> {
                val onDismiss = payload as () -> Unit
                val state = target as State<StatusMessage?>
                val onTimeout = extra as () -> Unit
                // The interaction source is remembered so the same instance survives
                // recomposition; together with indication null, tapping the backdrop draws no
                // ripple.
                val interactionSource = remember { MutableInteractionSource() }
                // Keyed on state and onDismiss, so the backdrop handler is rebuilt only when one
                // of those objects changes.
                val onBackgroundClick = remember(state, onDismiss) { u0_2(state, onDismiss) }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x55000000))
                        .clickable(interactionSource = interactionSource, indication = null, onClick = onBackgroundClick),
                    contentAlignment = Alignment.Center
                ) {
                    if (state.value != null) {
                        // state.value is copied into a local so the null check smart-casts and
                        // every later read in this block uses the same snapshot.
                        val value = state.value
                        if (value != null) {
                            val message = value.message
                            val kind = value.kind
                            // LOADING gets the separate loading card; every other kind goes to the
                            // fixed 150 by 150 dp card with an icon above the text.
                            if (kind == StatusKind.LOADING) {
                                LoadingCard(message, Modifier.padding(horizontal = 40.dp))
                            } else {
                                // The same 20 dp value rounds the card's corners and pads the
                                // column inside it, keeping the content clear of the curve.
                                val cornerRadius = 20.dp
                                Box(
                                    modifier = Modifier
                                        .padding(start = 40.dp, end = 40.dp)
                                        .clip(RoundedCornerShape(cornerRadius))
                                        .background(Color.DarkGray),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(
                                        modifier = Modifier.size(150.dp, 150.dp).padding(cornerRadius),
                                        verticalArrangement = Arrangement.Center,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // LOADING cannot reach this point because it was handled
                                        // above, and a null kind shows only the text with no icon.
                                        when (kind) {
                                            StatusKind.LOADING -> Unit
                                            // All three icons share StatusIconSize for width and
                                            // height and the same content description; only the
                                            // drawable differs by kind.
                                            StatusKind.INFO -> Image(
                                                painter = painterResource(R.drawable.icon_info),
                                                contentDescription = stringResource(R.string.main_state_icon),
                                                modifier = Modifier.width(StatusIconSize).height(StatusIconSize)
                                            )
                                            StatusKind.SUCCESS -> Image(
                                                painter = painterResource(R.drawable.icon_success),
                                                contentDescription = stringResource(R.string.main_state_icon),
                                                modifier = Modifier.width(StatusIconSize).height(StatusIconSize)
                                            )
                                            StatusKind.FAILURE -> Image(
                                                painter = painterResource(R.drawable.icon_failure),
                                                contentDescription = stringResource(R.string.main_state_icon),
                                                modifier = Modifier.width(StatusIconSize).height(StatusIconSize)
                                            )
                                            null -> Unit
                                        }
                                        Text(message, color = Color.LightGray, textAlign = TextAlign.Center)
                                    }
                                }
                            }
                            // An infinite timeout keeps the message until it is dismissed. Any
                            // finite value is used as a delay in milliseconds, so a timeout of
                            // 2500f calls onTimeout about 2.5 seconds after the message appears.
                            if (value.timeout != Float.POSITIVE_INFINITY) {
                                // The effect is keyed on the message id, or on the text when id is
                                // null, so a new message restarts the countdown while
                                // recomposition with the same key leaves the running timer alone.
                                // If the message leaves composition first, the coroutine is
                                // cancelled and onTimeout never runs.
                                val effectKey = value.id ?: message
                                LaunchedEffect(effectKey) {
                                    delay(value.timeout.toLong())
                                    onTimeout()
                                }
                            }
                        }
                    }
                }
            }
            // Variant 1 shows the advanced proxy options for the draft in target. Each control
            // gets an action object built from onUpdate and the current draft.
            1 -> {
                val onUpdate = extra as (StructuredConfigurationDraft) -> Unit
                val draft = target as StructuredConfigurationDraft
                val noneLabel = stringResource(R.string.el_none)
                val frontProxy = draft.frontProxy.trim()
                val frontProxyLabel = stringResource(R.string.ef_adv_front_proxy)
                // A front proxy that is blank after trimming is displayed as the localized none
                // label.
                val selectedProxy = if (frontProxy.length == 0) noneLabel else frontProxy
                // Options are the none label, then the known proxies from payload, then the
                // current value if it is not blank, with duplicates removed in first-seen order.
                // Example: payload ["a", "b"] and frontProxy " c " give [none, a, b, c], while
                // frontProxy "b" gives [none, a, b], so the current value always appears among the
                // options.
                val proxyOptions = (listOf(noneLabel) + (payload as List<String>) +
                    listOfNotNull(if (frontProxy.length <= 0) null else frontProxy)).distinct()
                // Keyed on onUpdate, draft and the none label, so a new handler is created
                // whenever any of them changes instead of keeping the one captured at first
                // composition.
                val onProxySelect = remember(onUpdate, draft, noneLabel) { ProxyChoiceAction(onUpdate, draft, noneLabel, 0) }
                FormComponents.SelectField(frontProxyLabel, selectedProxy, proxyOptions, onSelect = onProxySelect)
                Text(
                    stringResource(R.string.ef_adv_front_proxy_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                val skipProxyLabel = stringResource(R.string.ef_adv_skip_proxy)
                // The five advanced-option handlers share one action class and differ only in the
                // integer tag passed first, 0 through 4, each paired with its own field.
                val onSkipProxyChange = remember(onUpdate, draft) { AdvancedOptionAction(0, onUpdate, draft) }
                FormComponents.LabeledTextField(skipProxyLabel, draft.skipProxy, onValueChange = onSkipProxyChange)
                val hijackDnsLabel = stringResource(R.string.ef_adv_hijack_dns)
                val onHijackDnsChange = remember(onUpdate, draft) { AdvancedOptionAction(1, onUpdate, draft) }
                FormComponents.LabeledTextField(hijackDnsLabel, draft.hijackDns, onValueChange = onHijackDnsChange)
                val alwaysRealIpLabel = stringResource(R.string.ef_adv_always_real_ip)
                val onAlwaysRealIpChange = remember(onUpdate, draft) { AdvancedOptionAction(2, onUpdate, draft) }
                FormComponents.LabeledTextField(alwaysRealIpLabel, draft.alwaysRealIp, onValueChange = onAlwaysRealIpChange)
                val rejectErrorPageLabel = stringResource(R.string.ef_adv_reject_error_page)
                val onRejectErrorPageChange = remember(onUpdate, draft) { AdvancedOptionAction(3, onUpdate, draft) }
                FormComponents.CheckboxRow(rejectErrorPageLabel, draft.rejectErrorPage, onCheckedChange = onRejectErrorPageChange)
                val excludeSimpleHostnamesLabel = stringResource(R.string.ef_adv_exclude_simple_hostnames)
                val onExcludeSimpleHostnamesChange = remember(onUpdate, draft) { AdvancedOptionAction(4, onUpdate, draft) }
                FormComponents.CheckboxRow(
                    excludeSimpleHostnamesLabel,
                    draft.excludeSimpleHostnames,
                    onCheckedChange = onExcludeSimpleHostnamesChange
                )
            }
            // Variant 2 shows the general settings: a log-level dropdown, an IPv6 checkbox and a
            // navigation row for the proxy authentication entries, whose click callback comes from
            // payload.
            2 -> {
                val onUpdate = extra as (StructuredConfigurationDraft) -> Unit
                val draft = target as StructuredConfigurationDraft
                val logLevelLabel = stringResource(R.string.ef_general_log_level)
                // The dropdown choices are these eight literal strings, in this order.
                val levels = listOf("none", "fatal", "warning", "notify", "info", "verbose", "developer", "developing")
                val onLogLevelSelect = remember(onUpdate, draft) { GeneralOptionAction(11, onUpdate, draft) }
                FormComponents.LabeledDropdown(logLevelLabel, draft.logLevel, levels, onSelect = onLogLevelSelect)
                val ipv6Label = stringResource(R.string.ef_general_ipv6_support)
                val onIpv6Change = remember(onUpdate, draft) { GeneralOptionAction(12, onUpdate, draft) }
                FormComponents.CheckboxRow(ipv6Label, draft.ipv6Enabled, onCheckedChange = onIpv6Change)
                // The subtitle counts the entries EntryParser returns for the stored proxy auth
                // text. The count both selects the plural form and fills the number, so 3 picks
                // the form for three items and shows 3.
                val entryCount = EntryParser.parse(draft.proxyAuth).size
                FormComponents.NavigationField(
                    stringResource(R.string.ef_general_proxy_auth),
                    pluralStringResource(R.plurals.ef_count_entry, entryCount, entryCount),
                    stringResource(R.string.ef_general_proxy_auth_detail),
                    onClick = payload as () -> Unit
                )
            }
            // Variant 3 shows the listener settings, with an optional error text in payload. When
            // interruptExistConnections is true, the HTTP and SOCKS boxes always show as checked
            // and their fourth argument becomes false.
            3 -> {
                val errorText = payload as String?
                val onUpdate = extra as (StructuredConfigurationDraft) -> Unit
                val draft = target as StructuredConfigurationDraft
                val enabled = draft.interruptExistConnections
                val httpLabel = stringResource(R.string.ef_general_http_default_on)
                val onHttpChange = remember(onUpdate, draft) { GeneralOptionAction(13, onUpdate, draft) }
                // Shown checked if FormComponents.isTruthy accepts httpEnabled or
                // interruptExistConnections is true; the third argument is true whenever an error
                // text is present.
                FormComponents.CheckboxRow(
                    httpLabel,
                    FormComponents.isTruthy(draft.httpEnabled) || enabled,
                    errorText != null,
                    !enabled,
                    onHttpChange
                )
                val httpPortLabel = stringResource(R.string.ef_general_http_port)
                // Port fields pass the draft's text through unchanged; the handler tags 14 and 16
                // are the only difference between the HTTP and SOCKS port handlers.
                val onHttpPortChange = remember(onUpdate, draft) { GeneralOptionAction(14, onUpdate, draft) }
                FormComponents.LabeledTextField(httpPortLabel, draft.httpPort, onValueChange = onHttpPortChange)
                val socksLabel = stringResource(R.string.ef_general_socks_default_on)
                val onSocksChange = remember(onUpdate, draft) { GeneralOptionAction(15, onUpdate, draft) }
                FormComponents.CheckboxRow(
                    socksLabel,
                    FormComponents.isTruthy(draft.socksEnabled) || enabled,
                    errorText != null,
                    !enabled,
                    onSocksChange
                )
                val socksPortLabel = stringResource(R.string.ef_general_socks_port)
                val onSocksPortChange = remember(onUpdate, draft) { GeneralOptionAction(16, onUpdate, draft) }
                FormComponents.LabeledTextField(socksPortLabel, draft.socksPort, onValueChange = onSocksPortChange)
                val allowWifiLabel = stringResource(R.string.ef_general_allow_wifi)
                val onAllowWifiChange = remember(onUpdate, draft) { GeneralOptionAction(17, onUpdate, draft) }
                FormComponents.CheckboxRow(
                    allowWifiLabel,
                    draft.interruptExistConnections,
                    errorText != null,
                    onCheckedChange = onAllowWifiChange
                )
                // The error text appears under the checkboxes only when payload is non-null.
                if (errorText != null) {
                    Text(errorText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
            // Variant 4 uses different argument roles from the earlier form variants: target is
            // the current option map, payload the update callback and extra the draft.
            4 -> {
                val options = target as Map<String, String>
                val onUpdate = payload as (StructuredConfigurationDraft) -> Unit
                val draft = extra as StructuredConfigurationDraft
                val hostnameLabel = stringResource(R.string.el_hostname)
                val onHostnameChange = remember(onUpdate, draft) { GeneralOptionAction(23, onUpdate, draft) }
                // A missing key reads as an empty string, so an absent hostname shows an empty
                // field.
                FormComponents.LabeledTextField(hostnameLabel, options["hostname"] ?: "", onValueChange = onHostnameChange)
                val exitNodeLabel = stringResource(R.string.ef_tailscale_exit_node)
                val onExitNodeChange = remember(onUpdate, draft) { GeneralOptionAction(24, onUpdate, draft) }
                FormComponents.LabeledTextField(exitNodeLabel, options["exit-node"] ?: "", onValueChange = onExitNodeChange)
                val acceptRoutesLabel = stringResource(R.string.ef_tailscale_accept_routes)
                // Checkbox states come from TailscaleFlags.isEnabled on the draft, not from the
                // options map used for the text fields.
                val acceptRoutes = TailscaleFlags.isEnabled("accept-routes", draft)
                val onAcceptRoutesChange = remember(onUpdate, draft) { GeneralOptionAction(25, onUpdate, draft) }
                FormComponents.CheckboxRow(acceptRoutesLabel, acceptRoutes, onCheckedChange = onAcceptRoutesChange)
                val forceDerpLabel = stringResource(R.string.ef_tailscale_force_derp)
                val forceDerp = TailscaleFlags.isEnabled("force-derp", draft)
                val onForceDerpChange = remember(onUpdate, draft) { GeneralOptionAction(26, onUpdate, draft) }
                FormComponents.CheckboxRow(forceDerpLabel, forceDerp, onCheckedChange = onForceDerpChange)
                val qualityGuardLabel = stringResource(R.string.ef_tailscale_direct_quality_guard)
                val qualityGuard = TailscaleFlags.isEnabled("direct-quality-guard", draft)
                val onQualityGuardChange = remember(onUpdate, draft) { GeneralOptionAction(27, onUpdate, draft) }
                FormComponents.CheckboxRow(qualityGuardLabel, qualityGuard, onCheckedChange = onQualityGuardChange)
                val peerRelayLabel = stringResource(R.string.ef_tailscale_peer_relay)
                val peerRelay = TailscaleFlags.isEnabled("peer-relay", draft)
                val onPeerRelayChange = remember(onUpdate, draft) { GeneralOptionAction(28, onUpdate, draft) }
                FormComponents.CheckboxRow(peerRelayLabel, peerRelay, onCheckedChange = onPeerRelayChange)
                val exitDnsLabel = stringResource(R.string.ef_tailscale_exit_dns)
                val onExitDnsChange = remember(onUpdate, draft) { GeneralOptionAction(29, onUpdate, draft) }
                FormComponents.LabeledTextField(exitDnsLabel, options["exit-dns"] ?: "", onValueChange = onExitDnsChange)
                val advertiseExitNodeLabel = stringResource(R.string.ef_tailscale_advertise_exit_node)
                val advertiseExitNode = TailscaleFlags.isEnabled("advertise-exit-node", draft)
                // These two handlers use TailscaleOptionAction with tags 0 and 1, unlike the
                // GeneralOptionAction tags 23 to 29 above.
                val onAdvertiseExitNodeChange = remember(onUpdate, draft) { TailscaleOptionAction(0, onUpdate, draft) }
                FormComponents.CheckboxRow(
                    advertiseExitNodeLabel,
                    advertiseExitNode,
                    onCheckedChange = onAdvertiseExitNodeChange
                )
                val advertiseRoutesLabel = stringResource(R.string.ef_tailscale_advertise_routes)
                val onAdvertiseRoutesChange = remember(onUpdate, draft) { TailscaleOptionAction(1, onUpdate, draft) }
                FormComponents.LabeledTextField(
                    advertiseRoutesLabel,
                    options["advertise-routes"] ?: "",
                    onValueChange = onAdvertiseRoutesChange
                )
                val hint1 = stringResource(R.string.ef_tailscale_advertise_hint)
                TailscaleScreens.TailscaleLabel(hint1)
                val hint2 = stringResource(R.string.ef_tailscale_options_hint)
                TailscaleScreens.TailscaleLabel(hint2)
            }
            // Variant 5 shows the error report list. scope supplies the padding, target the
            // messages, payload a string handed to the list builder and extra the click callback.
            5 -> {
                val innerPadding = scope as PaddingValues
                val onMsgClick = extra as (Any?) -> Unit
                val value = payload as String
                val messages = target as List<*>
                // An empty list shows a centered placeholder instead of an empty LazyColumn.
                if (messages.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(innerPadding),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            stringResource(R.string.cfg_error_report_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    // The LazyColumn content is remembered on value, messages and the callback, so
                    // the item builder is recreated only when one of them changes.
                    val listContent = remember(value, messages, onMsgClick) {
                        ErrorReportListContent(messages, value, onMsgClick)
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(innerPadding),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        content = listContent
                    )
                }
            }
            // The scope for variant 6 is the composable to be animated, not a layout scope.
            6 -> renderSpinnerSection(scope)
            7 -> {
                // Variant 7 lists the DNS cache from the dashboard data in target; extra holds the
                // filter text state.
                val entries = (target as DashboardData).dnsCache
                val msg = stringResource(R.string.dash_empty_dns_cache)
                val filterState = extra as MutableState<String>
                // Remembered with no keys, so the action stays bound to the MutableState seen on
                // first composition even if a different state object is passed later.
                val onFilter = remember { FilterStateAction(filterState, 24) }
                DashboardUi.itemList(entries, msg, onFilter, payload as (Any?) -> Unit)
            }
            8 -> renderRecentDnsSection()
            9 -> renderMcpSection()
            10 -> renderDeviceSection()
            11 -> renderClientConfigSection()
            12 -> renderSegmentedChoiceRow(scope)
            13 -> renderSegmentedChoiceRowAlt(scope)
            14 -> renderSegmentedChoiceRowThird(scope)
            15 -> renderNotificationSettings()
            16 -> renderEditableField(scope)
            17 -> renderLicenseDetails()
            // Variant 18 is a full-width banner of ScreenDimens.bannerHeight driven by two float
            // states; its click handler wraps the boolean state in extra.
            18 -> {
                val visibleState = extra as MutableState<Boolean>
                // Like the filter action, this is remembered without keys and keeps the first
                // visibleState it was given.
                val onClick = remember { ScreenStateAction(visibleState, 27) }
                AnimatedVisibilityHelper(
                    Modifier.fillMaxWidth().height(ScreenDimens.bannerHeight),
                    target as State<Float>,
                    payload as State<Float>,
                    onClick
                )
            }
            // Variant 19 uses the same helper at a fixed 54 dp height, with the states in target
            // and extra and a plain callback from payload.
            19 -> {
                AnimatedVisibilityHelper(
                    Modifier.fillMaxWidth().height(54.dp),
                    target as State<Float>,
                    extra as State<Float>,
                    payload as () -> Unit
                )
            }
            else -> {
                // Default branch: a copyable row for the string in target, with the clipboard from
                // extra and the copied callback from payload.
                val onCopied = payload as () -> Unit
                val clipboard = extra as ClipboardManager
                val typeName = target as String?
                val placeholder = typeName ?: "--"
                // The row shows "--" when the value is null, while the remembered copy action
                // still receives the null value itself.
                val onClick = remember(typeName, clipboard, onCopied) { CopyValueAction(typeName, clipboard, onCopied) }
                CopyableValueRow(placeholder, onClick)
            }
        }
    }

    /**
     * Wraps the composable passed as scope in a fade and scale entrance. target lists the items,
     * extra is the accessibility description, and payload is the popup state notified once the
     * fade ends.
     */
    @Composable
    private fun renderSpinnerSection(scope: Any?) {
        val content = scope as @Composable () -> Unit
        val description = extra as String
        val popupState = payload as PopupState
        // Null entries are dropped before counting, so they never affect the delay decision.
        val visibleItems = (target as ArrayList<*>).filterNotNull()
        // Several items appear after a short delay; a single one shows at once.
        val startDelay = if (visibleItems.size != 1) 75 else 0
        // Both animations share the delay. For example, three items start at 75 ms and finish at
        // 225 ms, and a single item runs from 0 to 150 ms. An empty list also takes the 75 ms
        // delay, because only a size of exactly one skips it.
        val fadeSpec = tween<Float>(durationMillis = 150, delayMillis = startDelay, easing = LinearEasing)
        val onShown = remember(popupState) { PopupAction(3, popupState) }
        val alpha = remember { Animatable(0f) }
        // Keyed on the constant true, so each effect runs once when the section enters composition
        // and is not restarted by recomposition. onShown runs only after the fade completes and is
        // skipped if the coroutine is cancelled first.
        LaunchedEffect(true) {
            alpha.animateTo(1f, fadeSpec)
            onShown()
        }
        val scaleSpec = tween<Float>(durationMillis = 150, delayMillis = startDelay, easing = FastOutSlowInEasing)
        // Starts at 80 percent size and grows to full size alongside the fade, with
        // fast-out-slow-in easing instead of linear.
        val scale = remember { Animatable(0.8f) }
        LaunchedEffect(true) {
            scale.animateTo(1f, scaleSpec)
        }
        val labelSemantics = remember(description) { LabelSemantics(description, 9) }
        // graphicsLayer reads the animated values, so each frame updates scale and alpha without
        // changing layout.
        Box(
            modifier = Modifier
                .graphicsLayer(scaleX = scale.value, scaleY = scale.value, alpha = alpha.value)
                .semantics(properties = labelSemantics)
        ) {
            content()
        }
    }

    /**
     * target is the full record list and payload the filtered one. The two empty checks give
     * different messages for no records at all and for no record matching the filter.
     */
    @Composable
    private fun renderRecentDnsSection() {
        val filtered = payload as List<ConnectionRecord>
        // The visible count starts at 80 and is remembered, so it persists across recompositions
        // while the lists change.
        val limit = remember { mutableIntStateOf(80) }
        if ((target as List<*>).isEmpty()) {
            val msg = stringResource(R.string.dash_empty_udp_recent)
            DashboardUi.emptyMessage(msg)
        } else if (filtered.isEmpty()) {
            val msg = stringResource(R.string.dash_empty_udp_filter)
            DashboardUi.emptyMessage(msg)
        } else {
            val select = extra as (ConnectionRecord) -> Unit

            // take returns the whole list when it is shorter than the limit, so no bounds check is
            // needed.
            for (record in filtered.take(limit.intValue)) {
                DashboardUi.coloredCaption(record, select)
            }

            // Example: 200 filtered records with a limit of 80 show 80 rows plus the button; once
            // the limit reaches 200 or more, the button disappears.
            if (filtered.size > limit.intValue) {
                // Remembered with no keys, so the button's action keeps the same limit state for
                // the life of this section.
                val onClick = remember { StateUpdateAction(limit, 5) }
                TextButton(onClick = onClick) {
                    LoadMoreButtonContent(filtered, limit)
                }
            }
        }
    }

    /**
     * Shows the server and secret-masking toggles for the PageState in target. A footer follows,
     * chosen by whether a file exists and whether it comes from a subscription.
     */
    @Composable
    private fun renderMcpSection() {
        val state = target as PageState
        val file = state.file
        val serverLabel = stringResource(R.string.mcp_server)
        // A pending value overrides the file's value, and with neither the toggle shows off.
        // Example: pendingEnabled null and file.enabled true give true, while a pendingEnabled of
        // false overrides it.
        val serverEnabled = state.pendingEnabled ?: (file?.enabled ?: false)
        val onServerToggle = payload as (Boolean) -> Unit
        // The third argument is true only when a file exists, it is not a subscription and the
        // engine is not running; both toggles use the same rule.
        McpScreenComponents.ToggleRow(
            serverLabel,
            serverEnabled,
            file != null && !file.subscription && !state.engineRunning,
            onServerToggle
        )
        val maskLabel = stringResource(R.string.mcp_mask_secrets)
        // Masking defaults to true when there is no pending value and no file, unlike the server
        // toggle, which defaults to false.
        val maskEnabled = state.pendingMaskSecrets ?: (file?.maskSecrets ?: true)
        val onMaskToggle = extra as (Boolean) -> Unit
        McpScreenComponents.ToggleRow(
            maskLabel,
            maskEnabled,
            file != null && !file.subscription && !state.engineRunning,
            onMaskToggle
        )
        // The no-file case is checked first, so file is non-null in the later branches.
        val footer = when {
            file == null -> NoConfigurationFooter
            file.subscription -> SubscriptionFooter
            else -> ActionsFooter(file.actions)
        }
        // The when has no else branch. It covers the two footer objects and the ActionsFooter
        // type, and the action footer's actions value fills the format argument.
        val footerText = when (footer) {
            NoConfigurationFooter -> stringResource(R.string.mcp_footer_no_configuration)
            SubscriptionFooter -> stringResource(R.string.mcp_footer_subscription)
            is ActionsFooter -> stringResource(R.string.mcp_footer_actions, footer.actions)
        }
        McpScreenComponents.FooterText(footerText)
        val maskFooter = stringResource(R.string.mcp_mask_secrets_footer)
        McpScreenComponents.FooterText(maskFooter)
    }

    /**
     * Shows rows for this device and, if present, other devices, then the token block and an
     * optional local-access note, all for the McpConnection in target. extra receives the text to
     * copy and payload runs the token button.
     */
    @Composable
    private fun renderDeviceSection() {
        val connection = target as McpConnection
        val exportUri = extra as (String) -> Unit
        val thisLabel = stringResource(R.string.mcp_this_device)
        val thisDevice = connection.thisDevice
        // Keyed on the callback and the connection, so a new connection object gets a copy action
        // bound to it.
        val onCopyThisDevice = remember(exportUri, connection) { McpCopyAction(exportUri, 24, connection) }
        McpScreenComponents.SecretRow(thisLabel, thisDevice, onCopyThisDevice)
        val otherDevices = connection.otherDevices
        // The other-devices row appears only when the connection has a non-null value for it.
        if (otherDevices != null) {
            val otherLabel = stringResource(R.string.mcp_other_devices)
            val onCopyOtherDevices = remember(exportUri, otherDevices) { CopyTextAction(otherDevices, 1, exportUri) }
            McpScreenComponents.SecretRow(otherLabel, otherDevices, onCopyOtherDevices)
        }
        val tokenValue = connection.token
        // TokenUnset shows a placeholder, TokenShown shows the value in monospace with two
        // buttons, and a null token renders nothing.
        when (tokenValue) {
            TokenUnset -> {
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    McpScreenComponents.SectionLabel(stringResource(R.string.mcp_token))
                    Text(
                        stringResource(R.string.mcp_token_none),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            is TokenShown -> {
                val onTokenAction = payload as () -> Unit
                Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    McpScreenComponents.SectionLabel(stringResource(R.string.mcp_token))
                    Text(
                        tokenValue.value,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = onTokenAction) {
                            TokenButtonLabel(tokenValue)
                        }
                        // Keyed on the shown token, so a new token value gets a copy action bound
                        // to it.
                        val onCopyToken = remember(exportUri, tokenValue) { McpCopyAction(exportUri, 25, tokenValue) }
                        TextButton(onClick = onCopyToken, content = McpComposables.copyTokenLabel)
                    }
                }
            }
            null -> Unit
        }
        // The local-access footer appears only for loopback connections.
        if (connection.loopback) {
            val localText = stringResource(R.string.mcp_access_local)
            McpScreenComponents.FooterText(localText)
        }
    }

    /**
     * Shows two copyable code blocks for the connection in target, a command line and a JSON
     * configuration. Both are built with this device's name and true as the second argument.
     */
    @Composable
    private fun renderClientConfigSection() {
        val copiedState = extra as MutableState<Boolean>
        val onCopy = payload as (String) -> Unit
        val connection = target as McpConnection
        val deviceName = connection.thisDevice
        val claudeCommand = connection.toClaudeCommand(deviceName, true)
        // Both copy actions share copiedState and the onCopy callback; tags 0 and 1 separate the
        // command from the JSON block.
        val onCopyCommand = remember(connection, onCopy) { ClientConfigCopyAction(connection, onCopy, copiedState, 0) }
        // The command block uses a literal heading, while the JSON block's heading comes from
        // resources.
        McpScreenComponents.CodeBlock("Claude Code", claudeCommand, onCopyCommand)
        val jsonLabel = stringResource(R.string.mcp_client_json)
        val jsonConfig = connection.toJsonConfig(deviceName, true)
        val onCopyJson = remember(connection, onCopy) { ClientConfigCopyAction(connection, onCopy, copiedState, 1) }
        // Only the JSON block passes false as a fourth argument.
        McpScreenComponents.CodeBlock(jsonLabel, jsonConfig, onCopyJson, false)
        val footerText = stringResource(R.string.mcp_footer_clients)
        McpScreenComponents.FooterText(footerText)
    }

    /**
     * Emits one SegmentedButton per choice in target, inside the row scope passed as scope. A
     * choice is selected when its first element equals payload.
     */
    @Composable
    private fun renderSegmentedChoiceRow(scope: Any?) {
        val rowScope = scope as SingleChoiceSegmentedButtonRowScope
        val choices = target as List<Pair<Any?, String>>
        val selected = payload
        val onSelect = extra as (Any?) -> Unit
        choices.forEachIndexed { index, choice ->
            val isSelected = selected == choice.first
            // The handler is remembered per choice, keyed on the callback and the pair.
            val onClick = remember(onSelect, choice) { SegmentSelectAction(onSelect, choice, 0) }
            with(rowScope) {
                SegmentedButton(
                    selected = isSelected,
                    onClick = onClick,
                    shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                    label = { Text(choice.second) }
                )
            }
        }
    }

    /**
     * Same layout and selection rule as renderSegmentedChoiceRow; only the tag given to
     * SegmentSelectAction differs, 1 here.
     */
    @Composable
    private fun renderSegmentedChoiceRowAlt(scope: Any?) {
        val rowScope = scope as SingleChoiceSegmentedButtonRowScope
        val choices = target as List<Pair<Any?, String>>
        val selected = payload
        val onSelect = extra as (Any?) -> Unit
        choices.forEachIndexed { index, choice ->
            val isSelected = selected == choice.first
            val onClick = remember(onSelect, choice) { SegmentSelectAction(onSelect, choice, 1) }
            with(rowScope) {
                SegmentedButton(
                    selected = isSelected,
                    onClick = onClick,
                    shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                    label = { Text(choice.second) }
                )
            }
        }
    }

    /**
     * A third copy of the segmented row, using tag 2 for SegmentSelectAction.
     */
    @Composable
    private fun renderSegmentedChoiceRowThird(scope: Any?) {
        val rowScope = scope as SingleChoiceSegmentedButtonRowScope
        val choices = target as List<Pair<Any?, String>>
        val selected = payload
        val onSelect = extra as (Any?) -> Unit
        choices.forEachIndexed { index, choice ->
            val isSelected = selected == choice.first
            val onClick = remember(onSelect, choice) { SegmentSelectAction(onSelect, choice, 2) }
            with(rowScope) {
                SegmentedButton(
                    selected = isSelected,
                    onClick = onClick,
                    shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                    label = { Text(choice.second) }
                )
            }
        }
    }

    /**
     * Shows a notification row tied to the AboutActivity in target and a widget group row whose
     * text comes from the selected group state in payload.
     */
    @Composable
    private fun renderNotificationSettings() {
        val selected = payload as MutableState<String>
        val activity = target as AboutActivity
        val notificationsLabel = stringResource(R.string.set_notifications)
        val openNotifications = remember(activity) { AboutRowAction(activity, 21) }
        UiComponents.NavigationRow(notificationsLabel, true, true, onClick = openNotifications)
        // A blank group, including one made only of whitespace, shows the none string; otherwise
        // the value fills the formatted string.
        val groupText = if (selected.value.isBlank()) {
            stringResource(R.string.set_widget_group_none)
        } else {
            stringResource(R.string.set_widget_group_value, selected.value)
        }
        val dialogVisible = extra as MutableState<Boolean>
        // Remembered with no keys, so the dialog action stays tied to the first dialog state
        // passed in extra.
        val openGroupDialog = remember { StateUpdateAction(dialogVisible, 21) }
        UiComponents.NavigationRow(groupText, true, onClick = openGroupDialog)
    }

    /**
     * Builds the edit row for one text value passed as scope. target is the field name, extra the
     * optional index and payload the state holding the entries.
     */
    @Composable
    private fun renderEditableField(scope: Any?) {
        val value = scope as String
        val index = extra as Int?
        val entries = payload as MutableState<*>
        // Values made only of whitespace count as blank, so the first argument is false for them.
        val isNotBlank = !value.isBlank()
        val fieldName = target as String
        val onConfirm = remember(value) { ConfigTextAction(value, 12) }
        // The remove action is keyed on the entries state and the index, so it is rebuilt when the
        // row moves to a different index; a null index is passed through unchanged.
        val onRemove = remember(entries, index) { EditDeleteAction(index, entries, 1) }
        EditConfirmRow(isNotBlank, fieldName, onConfirm, onRemove)
    }

    /**
     * Writes the license rows through the LicenseActivity in payload. The fields come from the
     * LicenseState2 in extra, plus an optional account name from target.
     */
    @Composable
    private fun renderLicenseDetails() {
        val activity = payload as LicenseActivity
        val state = extra as LicenseState2
        val account = target as String?
        if (account != null) {
            // The account row is left out entirely when target is null, so the number of rows
            // varies.
            val accountLabel = stringResource(R.string.lic_account)
            activity.renderKeyValueRow(accountLabel, account)
        }

        val keyLabel = stringResource(R.string.lic_key_id)
        val status = state.status
        val trial = state.trial
        // A blank key id becomes null, so the unknown label is shown instead of an empty formatted
        // value.
        val keyId = state.keyId.takeIf { !it.isBlank() }
        val keyText = keyId?.let {
            stringResource(R.string.lic_key_id_value, it)
        } ?: stringResource(R.string.lic_unknown)
        activity.renderKeyValueRow(keyLabel, keyText)

        val typeLabel = stringResource(R.string.lic_type)
        // Trial is checked first, so a trial that is also licensed is reported as a trial. A
        // licensed state counts as lifetime only when status is neither DEVICE_MISMATCH nor
        // UNKNOWN; every other case reports none.
        val type = when {
            trial -> stringResource(R.string.lic_trial)
            state.isLicensed() && status != LicenseStatus.DEVICE_MISMATCH &&
                status != LicenseStatus.UNKNOWN -> stringResource(R.string.lic_lifetime)
            else -> stringResource(R.string.lic_value_none)
        }
        activity.renderKeyValueRow(typeLabel, type)

        val expiryLabel = stringResource(R.string.lic_account_expiry)
        val expiry = state.expiresAtMillis
        // A trial with an expiry of zero or below shows none. Otherwise the expiry becomes a
        // medium date in the activity's locale, worded as ended or ends depending on
        // LicenseState2.isExpired. A non-trial lifetime license shows never, following the same
        // rule as the type row.
        val expiryText = when {
            trial -> when {
                expiry <= 0L -> stringResource(R.string.lic_value_none)
                else -> {
                    val dateStr = if (expiry <= 0L) {
                        stringResource(R.string.lic_never)
                    } else {
                        // expiresAtMillis is passed to Date, which reads it as milliseconds since
                        // the epoch.
                        DateFormat.getMediumDateFormat(activity).format(Date(expiry))
                    }
                    if (LicenseState2.isExpired(state)) {
                        stringResource(R.string.lic_trial_ended, dateStr)
                    } else {
                        stringResource(R.string.lic_trial_ends, dateStr)
                    }
                }
            }
            state.isLicensed() && status != LicenseStatus.DEVICE_MISMATCH &&
                status != LicenseStatus.UNKNOWN -> stringResource(R.string.lic_never)
            else -> stringResource(R.string.lic_value_none)
        }
        activity.renderKeyValueRow(expiryLabel, expiryText)

        val createDateLabel = stringResource(R.string.lic_create_date)
        val createdAt = state.createdAt
        // A blank creation date shows the unknown label; otherwise the stored text is shown as it
        // is.
        val createdText = if (createdAt.isBlank()) stringResource(R.string.lic_unknown) else createdAt
        activity.renderKeyValueRow(createDateLabel, createdText)

        val infoLabel = stringResource(R.string.lic_info)
        val licenseInfo = state.licenseInfo
        val infoText = if (licenseInfo.isBlank()) stringResource(R.string.lic_value_none) else licenseInfo
        // The info row is the only one that passes false as a third argument.
        activity.renderKeyValueRow(infoLabel, infoText, false)
    }
}
