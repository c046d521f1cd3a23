/*
 * Builds the onboarding wizard's step screens in Jetpack Compose, along with shared card,
 * list-editor, logging and shadow helpers. Each step takes its inputs as parameters and reports
 * taps through callbacks, so the caller decides which step comes next. Some steps share one
 * mutable OnboardingState. DnsStep writes its choices into it on every change. WebsitesStep edits
 * a local WebsiteState copy and writes it back through RegisterBackHandler and applyPolicyState,
 * but only when the step leaves the composition. Local state in each step is created with
 * remember, so it is seeded again from its inputs each time the step enters the composition.
 */
package app.util2

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ShadowGraphicsLayerElement
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.core.ChuteConfigurationDocument
import app.links.isHttpUrl
import app.links.isShareLinkText
import app.links.unwrapShareLink
import app.state.ActivateUiState
import app.state.DnsMode
import app.onboarding.IdleState
import app.onboarding.OnboardingState
import app.state.ServiceCatalog
import app.state.VerifySuccess
import app.state.WebsiteState
import app.widgets.confirmRow
import com.calreza.chute.R
import kotlinx.coroutines.awaitCancellation

/**
 * Groups the wizard composables and helpers in one object that declares no fields, so all state
 * lives in parameters or in remember blocks.
 */
object OnboardWizardScreens {

    // ── Step content composables ──────────────────────────────────────────────

    @Composable
    fun WebsitesStep(state: OnboardingState, onNext: () -> Unit) {
        // Seeded from `state` on each entry into the step. Leaving without edits therefore keeps
        // the policy collections in `state` as they were.
        var ws by remember {
            // Starts from an all-empty WebsiteState and copies in new collections made from state
            // by toSet and toList, so edits here never touch state's own collections until
            // applyPolicyState copies them back; any field not set by copy stays empty.
            mutableStateOf(
                WebsiteState(emptySet(), emptySet(), emptySet(), emptyList()).copy(
                    allowed = state.allowed.toSet(),
                    selected = state.selected.toList(),
                    blocked = state.blocked.toSet(),
                ),
            )
        }
        // RegisterBackHandler keeps the lambda from the first composition, but ws is a delegated
        // local, so the lambda reads the MutableState when it runs and applies the latest edits
        // rather than the seed; the Next button itself does not write ws back.
        RegisterBackHandler(onBack = { applyPolicyState(state, ws) })
        // Padding comes after verticalScroll, so the padding sits inside the scrolled content and
        // moves with it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.onboard_wz_websites_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            // Each list gets its own BulletListEditor, and every add or remove replaces ws with a
            // copy, which triggers recomposition; allowed and blocked are sets and do not keep
            // entry order, while selected is a list and does.
            confirmRow(label = stringResource(R.string.onboard_wz_websites_by_service)) {
                BulletListEditor(
                    items = ws.allowed.toList(),
                    onAdd = { p -> ws = ws.copy(allowed = ws.allowed + p) },
                    onRemove = { p -> ws = ws.copy(allowed = ws.allowed - p) },
                )
            }
            confirmRow(label = stringResource(R.string.onboard_wz_websites_custom)) {
                BulletListEditor(
                    items = ws.selected,
                    onAdd = { p -> ws = ws.copy(selected = ws.selected + p) },
                    onRemove = { p -> ws = ws.copy(selected = ws.selected - p) },
                )
            }
            confirmRow(label = stringResource(R.string.onboard_wz_websites_by_country)) {
                BulletListEditor(
                    items = ws.blocked.toList(),
                    onAdd = { p -> ws = ws.copy(blocked = ws.blocked + p) },
                    onRemove = { p -> ws = ws.copy(blocked = ws.blocked - p) },
                )
            }
            Spacer(Modifier.weight(1f))
            primaryButton(text = stringResource(R.string.onboard_wz_next), onClick = onNext)
        }
    }

    @Composable
    fun VerifyStep(state: OnboardingState, verifyState: VerifyState?, onRetry: () -> Unit, onContinueAnyway: () -> Unit) {
        // Used only to name the host in the connecting message.
        val host = state.host
        // Keyed on verifyState, so the effect restarts whenever a new state arrives; a
        // VerifySuccess calls onContinueAnyway at once, advancing without a tap.
        LaunchedEffect(verifyState) {
            if (verifyState is VerifySuccess) {
                onContinueAnyway()
            }
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.onboard_wz_verify_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Three outcomes: VerifySuccess shows a check mark and its detail, IdleState.EMPTY
            // shows a cross and the failure text, and IdleState.IDLE or null shows a loading
            // indicator naming the host.
            when (verifyState) {
                is VerifySuccess -> {
                    Text(
                        text = "✓",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The is-check smart-casts verifyState, so its detail can be formatted into
                    // the success string.
                    Text(
                        text = stringResource(R.string.onboard_wz_verify_success, verifyState.detail),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                IdleState.EMPTY -> {
                    Text(
                        text = "✗",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = stringResource(R.string.onboard_wz_verify_conn_failed),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // A blank host is shown as an ellipsis, so the connecting message never has an
                // empty gap.
                IdleState.IDLE, null -> {
                    loadingIndicator(
                        text = stringResource(
                            R.string.onboard_wz_verify_connecting,
                            host.ifBlank { "…" },
                        ),
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            // Only the failure state offers Retry, with Continue anyway as the secondary action;
            // every other state, success included, shows Continue anyway alone.
            when (verifyState) {
                IdleState.EMPTY -> primaryButton(
                    text = stringResource(R.string.onboard_wz_retry),
                    onClick = onRetry,
                    secondaryText = stringResource(R.string.onboard_wz_continue_anyway),
                    onSecondary = onContinueAnyway,
                )
                else -> primaryButton(
                    text = stringResource(R.string.onboard_wz_continue_anyway),
                    onClick = onContinueAnyway,
                )
            }
        }
    }

    @Composable
    fun SubscriptionLoadStep(onLoad: (String) -> Unit) {
        // Holds the typed or pasted text; it starts empty on each entry and is passed to onLoad
        // untrimmed.
        var url by remember { mutableStateOf("") }
        // Offer the clipboard text for pasting if it looks like a share link
        val clipboard = LocalClipboardManager.current
        // remember without keys computes the prefill once per entry into the step, so clipboard
        // changes made while the step is open do not update the paste button.
        val prefill: String? = remember {
            // runCatching turns any failure reading the clipboard into null, and null text becomes
            // an empty string before the checks run.
            val clipboardText = runCatching { clipboard.getText()?.text }.getOrNull()?.trim() ?: ""
            val unwrapped = clipboardText.unwrapShareLink()
            // The checks run on the unwrapped form, but the trimmed clipboard text itself is what
            // gets pasted; text passing neither check gives null and hides the paste button.
            if (unwrapped.isShareLinkText() || unwrapped.isHttpUrl()) clipboardText else null
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.onboard_wz_subscription_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.onboard_wz_card_subscription)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            // Pasting replaces the field's contents rather than appending to them.
            if (prefill != null) {
                TextButton(onClick = { url = prefill }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(android.R.string.paste))
                }
            }
            Spacer(Modifier.weight(1f))
            // Disabled while the field is empty or whitespace only; a URL with surrounding spaces
            // is enabled and handed to onLoad as typed.
            primaryButton(
                text = stringResource(R.string.onboard_wz_subscription_load),
                enabled = url.isNotBlank(),
                onClick = { onLoad(url) },
            )
        }
    }

    @Composable
    fun DnsStep(state: OnboardingState, onNext: () -> Unit) {
        // Seeded from state on entry; every card tap updates both this local copy, which drives
        // highlighting, and state.dnsState, so Next needs no extra write.
        var mode by remember { mutableStateOf(state.dnsState) }
        // Shows state.servers one per line and keeps the raw text, blank lines included, apart
        // from the parsed list.
        var customText by remember { mutableStateOf(state.servers.joinToString("\n")) }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DnsOptionCard(
                title = stringResource(R.string.onboard_wz_dns_encrypted),
                description = stringResource(R.string.onboard_wz_dns_encrypted_detail),
                selected = mode == DnsMode.ENCRYPTED,
                onSelect = {
                    mode = DnsMode.ENCRYPTED
                    state.dnsState = DnsMode.ENCRYPTED
                },
            )
            DnsOptionCard(
                title = stringResource(R.string.onboard_wz_dns_standard),
                description = stringResource(R.string.onboard_wz_dns_standard_detail),
                selected = mode == DnsMode.STANDARD,
                onSelect = {
                    mode = DnsMode.STANDARD
                    state.dnsState = DnsMode.STANDARD
                },
            )
            DnsOptionCard(
                title = stringResource(R.string.onboard_wz_dns_none),
                description = stringResource(R.string.onboard_wz_dns_none_detail),
                selected = mode == DnsMode.NONE,
                onSelect = {
                    mode = DnsMode.NONE
                    state.dnsState = DnsMode.NONE
                },
            )
            // With NONE selected the server field is hidden, but state.servers keeps whatever it
            // already held.
            if (mode != DnsMode.NONE) {
                confirmRow(label = stringResource(R.string.onboard_wz_dns_custom)) {
                    // Each edit rebuilds state.servers from scratch: lines are trimmed and empty
                    // ones dropped, so the three lines 'a', '' and ' b ' store [a, b].
                    OutlinedTextField(
                        value = customText,
                        onValueChange = {
                            customText = it
                            state.servers.clear()
                            state.servers.addAll(it.lines().map { line -> line.trim() }.filter { line -> line.isNotEmpty() })
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Spacer(Modifier.weight(1f))
            primaryButton(text = stringResource(R.string.onboard_wz_next), onClick = onNext)
        }
    }

    @Composable
    fun ConfigMethodStep(
        onSubscription: () -> Unit,
        onScan: () -> Unit,
        onImportFile: () -> Unit,
        onManual: () -> Unit,
    ) {
        // Holds no state: it shows a title and four option cards, each passing its tap to one
        // callback, in the order subscription, QR scan, file import, manual.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.onboard_wz_welcome_title),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            optionCard(
                title = stringResource(R.string.onboard_wz_card_subscription),
                description = stringResource(R.string.onboard_wz_card_subscription_detail),
                onClick = onSubscription,
            )
            optionCard(
                title = stringResource(R.string.onboard_wz_card_qr),
                description = stringResource(R.string.onboard_wz_card_qr_detail),
                onClick = onScan,
            )
            optionCard(
                title = stringResource(R.string.onboard_wz_card_import_file),
                description = stringResource(R.string.onboard_wz_card_import_file_detail),
                onClick = onImportFile,
            )
            optionCard(
                title = stringResource(R.string.onboard_wz_card_manual),
                description = stringResource(R.string.onboard_wz_card_manual_detail),
                onClick = onManual,
            )
        }
    }

    /**
     * Shows the import result; a null document leaves the file-name line empty rather than
     * removing it.
     */
    @Composable
    fun ImportCompleteStep(
        document: ChuteConfigurationDocument?,
        warnings: List<String>,
        unsupportedFields: List<String>,
        onActivate: () -> Unit,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.onboard_wz_import_complete_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = document?.fileName.orEmpty(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = stringResource(R.string.onboard_wz_import_complete_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // Unsupported field names are joined with commas into a single line, shown only when
            // at least one exists; each warning then gets its own line, and an empty list adds
            // nothing.
            if (unsupportedFields.isNotEmpty()) {
                Text(
                    text = stringResource(
                        R.string.cfg_import_unsupported_fields,
                        unsupportedFields.joinToString(", "),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            warnings.forEach { warning ->
                Text(
                    text = warning,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.weight(1f))
            primaryButton(
                text = stringResource(R.string.onboard_wz_start_using),
                onClick = onActivate,
            )
        }
    }

    /**
     * The create-and-connect button is disabled while state.hasError is true; the texts are fixed
     * and do not change with state.
     */
    @Composable
    fun ActivateStep(state: ActivateUiState, onCreateAndConnect: () -> Unit) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.onboard_wz_activate_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.onboard_wz_activate_summary),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.onboard_wz_activate_vpn_permission),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
            primaryButton(
                text = stringResource(R.string.onboard_wz_create_and_connect),
                onClick = onCreateAndConnect,
                enabled = !state.hasError,
            )
        }
    }

    // ── Wizard-specific composables ────────────────────────────────────────────

    @Composable
    fun DnsOptionCard(
        title: String,
        description: String,
        selected: Boolean,
        onSelect: () -> Unit,
    ) {
        // One rounded shape drives both clip and border, so the fill and the outline share 14 dp
        // corners.
        val shape = RoundedCornerShape(14.dp)
        // Modifier order matters here. Clip comes before background, so the rectangular fill is
        // cut to the rounded shape. Clickable comes before padding, so a tap anywhere inside the
        // border, padding included, selects the card. Selected cards get a 12 percent primary tint
        // and a primary border; others get the surface color and a half-transparent outline.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(
                    if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                    else MaterialTheme.colorScheme.surface,
                    RectangleShape,
                )
                .border(
                    width = 1.dp,
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                    shape = shape,
                )
                .clickable(onClick = onSelect)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text column take the remaining width of the row.
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }

    /**
     * Works like DnsOptionCard but has no border and ends with a Switch.
     */
    @Composable
    fun StatusOptionCard(
        title: String,
        description: String,
        checked: Boolean,
        onCheckedChange: () -> Unit,
    ) {
        val shape = RoundedCornerShape(12.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(
                    if (checked) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                    RectangleShape,
                )
                .clickable(onClick = onCheckedChange)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The switch ignores the new value it is given and calls onCheckedChange with no
            // argument, just as a tap on the row does, so the caller must flip its own checked
            // state.
            Switch(checked = checked, onCheckedChange = { onCheckedChange() })
        }
    }

    /**
     * Edits a string list owned by the caller: it keeps only the draft text and never changes
     * items itself, so the shown list updates only once the caller turns onAdd or onRemove into a
     * new items list.
     */
    @Composable
    fun BulletListEditor(
        items: List<String>,
        onAdd: (String) -> Unit,
        onRemove: (String) -> Unit,
    ) {
        var draft by remember { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.onboard_wz_websites_custom)) },
                    singleLine = true,
                )
                Spacer(Modifier.width(8.dp))
                TextButton(
                    onClick = {
                        if (draft.isNotBlank() && draft.trim() !in items) {
                            onAdd(draft.trim())
                            draft = ""
                        }
                    },
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
            // One row per item, in the order given; removing passes the item's exact text to
            // onRemove.
            items.forEach { item ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "• $item",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                    )
                    TextButton(onClick = { onRemove(item) }) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            }
        }
    }

    /** Calls [onBack] when this composable leaves the composition. */
    @Composable
    fun RegisterBackHandler(onBack: () -> Unit) {
        // Keyed on Unit, so the coroutine starts once and recomposition does not restart it;
        // onBack lambdas passed in later compositions are not used.
        LaunchedEffect(Unit) {
            try {
                // Suspends until cancelled; Compose cancels it when this composable leaves the
                // composition, and the finally block then runs onBack.
                awaitCancellation()
            } finally {
                onBack()
            }
        }
    }

    /**
     * Overwrites allowed, domains, selected and blocked in state from policy, clearing each one
     * before refilling it, so entries removed in the editor disappear from state too.
     */
    fun applyPolicyState(state: OnboardingState, policy: WebsiteState) {
        state.allowed.clear()
        state.allowed.addAll(policy.allowed)
        state.domains.clear()
        // domains is rebuilt from ServiceCatalog: each allowed entry is looked up, an entry with
        // no match adds nothing, and a match adds all its domains; with allowed [s1, s2] where
        // only s1 is found, domains ends up holding only the domains of s1.
        policy.allowed.forEach { iso ->
            ServiceCatalog.lookup(iso)?.let { svc -> state.domains.addAll(svc.domains) }
        }
        state.selected.clear()
        state.selected.addAll(policy.selected)
        state.blocked.clear()
        state.blocked.addAll(policy.blocked)
    }

    /**
     * Hosts PolicyEditor with no starting policy and a dismiss that does nothing; each saved
     * policy is passed to onSavedPolicy unchanged.
     */
    @Composable
    fun PolicySavedStep(
        state: OnboardingState,
        onSavedPolicy: (PolicyState) -> Unit,
    ) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            PolicyEditor(
                initialPolicy = null,
                onDismiss = {},
                onSave = { policy -> onSavedPolicy(policy) },
            )
        }
    }

    // ── Logging and drawing helpers ────────────────────────────────────────────

    fun logDebug(arg: Any?, tag: String, format: String) {
        // isLoggable is checked first, so String.format runs only when DEBUG is enabled for the
        // prefixed tag; the format string receives arg as its single argument.
        if (Log.isLoggable("TRuntime.$tag", Log.DEBUG)) {
            Log.d("TRuntime.$tag", String.format(format, arg))
        }
    }

    /**
     * Builds the prefixed tag once and logs message with e only when ERROR is loggable for that
     * tag.
     */
    fun logError(tag: String, message: String?, e: Exception?) {
        val fullTag = "TRuntime.$tag"
        if (Log.isLoggable(fullTag, Log.ERROR)) {
            Log.e(fullTag, message, e)
        }
    }

    /**
     * clip defaults to true for any positive elevation, and the modifier comes back unchanged only
     * when there is neither elevation nor clip; elevation 0 with clip true still adds the layer,
     * which clips to shape without a shadow, while 4 dp with clip false draws a shadow without
     * clipping.
     */
    fun withShadow(modifier: Modifier, elevation: Dp, shape: Shape, clip: Boolean = elevation > 0.dp): Modifier {
        if (elevation <= 0.dp && !clip) {
            return modifier
        }
        // Both the ambient and the spot shadow color use DefaultShadowColor, and then places the
        // element after everything already in modifier.
        return modifier.then(ShadowGraphicsLayerElement(elevation, shape, clip, DefaultShadowColor, DefaultShadowColor))
    }
}
