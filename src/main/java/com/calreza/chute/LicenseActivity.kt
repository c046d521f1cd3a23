/*
 * Shows the app's licence screen in Compose: a free page with Pro features and purchase rows, a
 * device-licence page once a licence is activated, and an activation page with mail and key
 * inputs. LicenseManager supplies the stored record. Each action (activate, refresh, sign out)
 * does its work, then writes a fresh record into licenseState; busy greys out controls meanwhile.
 * A retained SessionHolder outlives configuration changes and, when cleared, passes a pending
 * activation's id to LicenseManager.release. Paywall analytics go through a VpnStateHolder whose
 * shown flag is kept in the instance bundle, so "paywall_shown" and "paywall_dismissed" each fire
 * once per visit.
 */
package com.calreza.chute

import analytics.VpnStateHolder
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.lifecycleScope
import app.license.LicenseRenewalScheduler
import app.license.RenewalTrigger
import com.calreza.chute.license.KLNativeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import spinner.Spinner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import common.PurchaseOption
import common.PurchaseOptions
import common.deviceDisplayName
import common.isValidLicenseKey
import app.util2.SettingsGroup
import app.util2.buildDeviceNameMap
import app.util2.excludeCurrentDevice
import app.util2.isCurrentDevice
import app.language.LocaleSettings
import notice.NoticeMessage
import app.ui2.NoticeType
import app.license.BlockReason
import app.license.ChuteActivatedLicense
import app.license.ChuteManageActions
import app.license.ChutePassListResult
import app.license.LicenseFeatures
import app.license.LicenseManager
import app.license.LicenseState2
import app.license.LicenseStatus
import app.license.spacerWithPadding

/**
 * Hosts the licence screen. Every composable below is a private member so it can read and write
 * the activity's state holders directly.
 */
class LicenseActivity : ComponentActivity() {

    /**
     * The base context is wrapped before anything else runs, so getString and stringResource
     * resolve in the locale chosen in LocaleSettings rather than the system one.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    /**
     * Lazy, so the manager is built from the activity only on first use in onCreate or later,
     * after attachBaseContext has given the activity a usable base context.
     */
    private val licenseFlow by lazy { LicenseManager(this) }

    /**
     * A Saver for rememberSaveable that stores a MutableState<Boolean> as its bare Boolean and
     * wraps it in a new MutableState on restore.
     */
    private val blockingStateA = Saver<MutableState<Boolean>, Boolean>(
        save = { it.value },
        restore = { mutableStateOf(it) },
    )
    /**
     * Same save and restore shape as blockingStateA, kept as a separate instance.
     */
    private val blockingStateB = Saver<MutableState<Boolean>, Boolean>(
        save = { it.value },
        restore = { mutableStateOf(it) },
    )

    /**
     * Assigned at the start of onCreate. Reading it, directly or through activatedLicense, before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var sessionHolder: SessionHolder
    /**
     * Delegates to the view model's state, so the value survives rotation, unlike fields on the
     * activity itself.
     */
    private val activatedLicense: MutableState<ChuteActivatedLicense?> get() = sessionHolder.sessionState
    /**
     * The state handed to Spinner in setContent; showMessage replaces it to show a notice.
     */
    private val messageState = mutableStateOf<NoticeMessage?>(null)

    /** The stored licence record as the screen last read it. */
    private val licenseState by lazy { mutableStateOf(licenseFlow.current()) }
    /** An activation, renewal or sign-out is running. */
    private val busy = mutableStateOf(false)

    /**
     * Built in onCreate. onDestroy and onSaveInstanceState read it, so both depend on onCreate
     * having run.
     */
    private lateinit var funnel: VpnStateHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider returns the same SessionHolder for this viewModelStore across configuration
        // changes, so a pending activation is not lost on rotation.
        sessionHolder = ViewModelProvider(
            viewModelStore,
            defaultViewModelProviderFactory,
            defaultViewModelCreationExtras,
        )[SessionHolder::class]
        // Only the application context is captured for the callback, so the long-lived view model
        // never holds a reference to a destroyed activity.
        val appContext = applicationContext
        // Reassigned on every onCreate. The holder therefore always calls back through the newest
        // context capture.
        sessionHolder.onValueConsumed = { licenseId ->
            LicenseManager(appContext).release(licenseId)
        }
        // Missing or blank extras fall back to a default. For example, an extra of "  " becomes
        // "license_activity", and a missing feature becomes "none".
        val source = intent?.getStringExtra("com.calreza.chute.extra.ANALYTICS_SOURCE")
            ?.takeIf { it.isNotBlank() } ?: "license_activity"
        val feature = intent?.getStringExtra("com.calreza.chute.extra.ANALYTICS_FEATURE")
            ?.takeIf { it.isNotBlank() } ?: "none"
        // shown is restored from the bundle, so a recreated activity remembers that the paywall
        // was already logged.
        funnel = VpnStateHolder(
            source = source,
            feature = feature,
            shown = savedInstanceState?.getBoolean("paywall_shown") ?: false,
        )
        // Logs only on a fresh start (no saved state), only when the stored record is not licensed
        // at the current time, and only if it was not already logged.
        if (savedInstanceState == null && !licenseFlow.current().isLicensed(System.currentTimeMillis()) && !funnel.shown) {
            funnel.shown = true
            funnel.logEvent(
                "paywall_shown",
                mapOf("source" to source, "feature" to feature),
            )
        }
        enableEdgeToEdge()
        // The content tree is ChuteTheme, then Spinner observing messageState, then the licence
        // screen.
        setContent { ChuteTheme { Spinner(messageState) { LicenseScreen() } } }
    }

    override fun onDestroy() {
        // isFinishing separates leaving the screen from a configuration change, so a rotation
        // never logs a dismissal.
        if (isFinishing) {
            // Re-read at exit. A user who activated during the visit is licensed by now, and no
            // dismissal is logged.
            val licensed = licenseFlow.current().isLicensed(System.currentTimeMillis())
            if (funnel.shown && !licensed) {
                // The flag is cleared before logging, so the dismissal is recorded at most once
                // per shown paywall.
                funnel.shown = false
                funnel.logEvent(
                    "paywall_dismissed",
                    mapOf("source" to funnel.source),
                )
            }
        }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so the flag sits alongside the framework's saved state; onCreate
        // reads it back under the same key.
        outState.putBoolean("paywall_shown", funnel.shown)
    }

    /**
     * A view model retained across configuration changes. It owns the pending activated licence
     * and the callback that releases it.
     */
    class SessionHolder : ViewModel() {
        val sessionState = mutableStateOf<ChuteActivatedLicense?>(null)
        var onValueConsumed: ((String) -> Unit)? = null

        // Hands a pending activation back when the screen goes away for good.
        override fun onCleared() {
            // The state is nulled before the callback runs, so a second onCleared finds nothing
            // and cannot release the same id twice. If onValueConsumed was never set, the value is
            // dropped silently.
            val value = sessionState.value
            if (value != null) {
                sessionState.value = null
                onValueConsumed?.invoke(value.id)
            }
        }
    }

    private fun showMessage(message: String, state: NoticeType) {
        // Each call replaces the previous notice rather than queueing behind it.
        messageState.value = NoticeMessage(
            state,
            message,
            1.8f,
        )
    }

    /** The screen's pages: the licence itself, then the mail and key inputs of an activation. */
    private enum class LicensePage { MAIN, ACTIVATION }

    /**
     * The top bar with the page's title, then the page: the free state (title, Pro features, purchase
     * row) or the device licence, or the activation inputs. Back leaves the inputs for the licence
     * page, and the licence page for the caller.
     */
    @Composable
    private fun LicenseScreen() {
        // rememberSaveable keeps the page and both inputs across rotation, so a half-typed key
        // survives.
        val page = rememberSaveable { mutableStateOf(LicensePage.MAIN) }
        val mail = rememberSaveable { mutableStateOf("") }
        val key = rememberSaveable { mutableStateOf("") }
        // On the main page this finishes the activity; on the activation page it only switches
        // back to MAIN.
        val onBack: () -> Unit = { if (page.value == LicensePage.MAIN) finish() else { page.value = LicensePage.MAIN } }
        // Enabled only off the main page. On MAIN, system back falls through to the default
        // behaviour, which leaves the activity.
        BackHandler(page.value != LicensePage.MAIN) { onBack() }
        // Reading the state during composition subscribes the screen, so writes from activate,
        // refresh and signOut redraw it.
        val license = licenseState.value
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
        ) {
            // The free page draws its own title, so its top bar stays blank.
            val title = when {
                // The activation page takes precedence. An activated record then shows the licence
                // title, and the free page gets an empty title.
                page.value == LicensePage.ACTIVATION -> stringResource(R.string.lic_activation_title)
                license.isActivated() -> stringResource(R.string.lic_title)
                else -> ""
            }
            TopBar(title, onBack = onBack)
            Spacer(Modifier.height(12.dp))
            when (page.value) {
                LicensePage.MAIN -> if (license.isActivated()) {
                    // Called with no pass list and no error, so the other-devices group shows its
                    // loading label with a disabled button. Retry and open-devices are no-ops.
                    // busy is passed both as busy and as refreshing.
                    renderDeviceLicense(
                        license, null, busy.value, null, busy.value, MaterialTheme.colorScheme.primary,
                        onRetry = {}, onOpenDevices = {}, onRefresh = { refresh() },
                        onDeactivate = { signOut() }, onSignOut = { signOut() },
                    )
                } else {
                    // Passes loading false, no error and an empty product list. Purchase and
                    // restore both open the activation page, while select, retry, dismiss and
                    // manage do nothing.
                    renderFreeLicense(
                        license, false, null, emptyList(), busy.value,
                        onPurchase = { page.value = LicensePage.ACTIVATION }, onSelect = {},
                        onRestore = { page.value = LicensePage.ACTIVATION }, onRetry = {}, onDismissError = {},
                        onManage = {}, onSignOut = { signOut() },
                    )
                }
                // busy is passed in the enforceCountry slot, which disables both fields and the
                // button while an action runs. Mail and key are trimmed before submission.
                LicensePage.ACTIVATION -> LicenseInputs(
                    mail.value, key.value, busy.value,
                    onMailChange = { mail.value = it }, onKeyChange = { key.value = it },
                    onSubmit = { activate(mail.value.trim(), key.value.trim()) },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    /**
     * An activation asks the licence server for the certificate of [mail] and [key]. Only libklnative
     * names that server, and the client that would ask it stays out of the build, so the attempt is
     * refused and nothing is stored.
     */
    private fun activate(mail: String, key: String) {
        // Set before the coroutine starts, so the button disables on the same frame as the tap.
        busy.value = true
        lifecycleScope.launch {
            // Runs on the IO dispatcher. runCatching keeps only the thrown exception; the returned
            // value is discarded, so success yields a null error.
            val error = withContext(Dispatchers.IO) { runCatching { KLNativeUtil.licenseApiBaseUrl() }.exceptionOrNull() }
            // Back on lifecycleScope's main dispatcher, so these Compose state writes happen on
            // the main thread.
            busy.value = false
            // The record is re-read even though nothing new is stored, so the screen matches what
            // LicenseManager holds.
            licenseState.value = licenseFlow.current()
            // A blank or missing message is dropped, so the notice shows only the generic failure
            // text.
            val reason = error?.message?.takeIf { it.isNotBlank() }
            // The notice type is always FAIL. For example, an exception message "timeout" yields
            // the failure string, then a newline, then "timeout"; no exception yields the failure
            // string alone.
            showMessage(listOfNotNull(getString(R.string.lic_activated_failed), reason).joinToString("\n"), NoticeType.FAIL)
        }
    }

    /** A renewal of the stored certificate; the record is read again afterwards. */
    private fun refresh() {
        // Set before launch, so the refresh, deactivate and sign-out buttons disable at once.
        busy.value = true
        lifecycleScope.launch {
            // runCatching swallows any renewal failure. The spinner therefore always stops, and no
            // error notice is shown.
            runCatching { LicenseRenewalScheduler.runRenewal(applicationContext, RenewalTrigger.MANUAL) }
            busy.value = false
            // Re-read whether or not renewal succeeded, so a renewed certificate shows up and a
            // failed one leaves the old record.
            licenseState.value = licenseFlow.current()
        }
    }

    /** Drops the stored licence record from this device. */
    private fun signOut() {
        // The record returned by clear() becomes the screen state. No reload is needed, and the
        // screen drops to the free page when that record is not activated.
        licenseState.value = licenseFlow.clear()
    }

    /**
     * The centred heading on the free page. Its semantics mark it as a heading for accessibility
     * services.
     */
    @Composable
    private fun renderTitle() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            spacerWithPadding(48.dp)
            Text(
                text = stringResource(R.string.lic_unlock_title),
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }

    /**
     * A label and value row. The label takes 42% of the width, and the value takes 58%,
     * right-aligned and cut with an ellipsis after two lines.
     */
    @Composable
    private fun KeyValueRow(key: String, value: String, highlight: Boolean = true) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = key,
                modifier = Modifier.weight(0.42f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
            )
            Text(
                text = value,
                modifier = Modifier
                    .padding(start = 16.dp)
                    .weight(0.58f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // highlight draws the row divider
        if (highlight) {
            RowDivider()
        }
    }

    /**
     * A full-width tappable text row. clickable(enabled) ignores taps while disabled, and the
     * divider is drawn unless showDivider is false.
     */
    @Composable
    private fun renderActionButton(
        label: String,
        enabled: Boolean,
        outline: Boolean = false,
        showDivider: Boolean = true,
        onClick: () -> Unit,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled wins over outline. A disabled destructive row is grey, an enabled
            // destructive row uses the error colour, and the rest use primary.
            val color = when {
                !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                outline -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.primary
            }
            Text(
                text = label,
                color = color,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        if (showDivider) {
            RowDivider()
        }
    }

    /**
     * Mail and key fields with an activate button. enforceCountry both disables the fields and
     * swaps the button label for a progress indicator.
     */
    @Composable
    private fun LicenseInputs(
        mail: String,
        key: String,
        enforceCountry: Boolean,
        onMailChange: (String) -> Unit,
        onKeyChange: (String) -> Unit,
        onSubmit: () -> Unit,
    ) {
        SettingsGroup(stringResource(R.string.lic_group_mail)) {
            OutlinedTextField(
                value = mail,
                onValueChange = onMailChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                enabled = !enforceCountry,
                singleLine = true,
            )
        }
        SettingsGroup(stringResource(R.string.lic_group_key)) {
            OutlinedTextField(
                value = key,
                onValueChange = onKeyChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                enabled = !enforceCountry,
                singleLine = true,
            )
        }
        FooterText(stringResource(R.string.lic_paste_hint))
        Spacer(Modifier.height(12.dp))
        // Enabled only when not disabled by enforceCountry, mail is non-blank and
        // isValidLicenseKey accepts the key. A blank key leaves it disabled unless
        // isValidLicenseKey accepts blank.
        Button(
            onClick = onSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp),
            enabled = !enforceCountry && mail.isNotBlank() && isValidLicenseKey(key),
            shape = RoundedCornerShape(8),
        ) {
            if (enforceCountry) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.lic_activate))
            }
        }
    }

    /**
     * The same layout as LicenseInputs with a single mail field. busy drives disabling and the
     * progress indicator.
     */
    @Composable
    private fun BindInputs(
        mail: String,
        busy: Boolean,
        onMailChange: (String) -> Unit,
        onBind: () -> Unit,
    ) {
        SettingsGroup(stringResource(R.string.lic_group_mail)) {
            OutlinedTextField(
                value = mail,
                onValueChange = onMailChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                enabled = !busy,
                singleLine = true,
            )
        }
        FooterText(stringResource(R.string.lic_bind_footer))
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onBind,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp),
            enabled = !busy && mail.isNotBlank(),
            shape = RoundedCornerShape(8),
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.lic_bind))
            }
        }
    }

    @Composable
    private fun RowDivider() {
        // Padding is applied before background, so the 1dp line is inset 16dp from both edges.
        Column(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .padding(horizontal = 16.dp)
                .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RectangleShape)
        ) {}
    }

    @Composable
    private fun FooterText(text: String) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }

    @Composable
    private fun TopBar(title: String, onBack: () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow has a null contentDescription, so accessibility services announce the
            // button without a label.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // The title takes the remaining width and wraps to at most two lines. An empty title
            // leaves just the back arrow.
            Text(
                text = title,
                modifier = Modifier
                    .padding(start = 4.dp, end = 8.dp)
                    .weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }

    /**
     * Non-clickable grey text in a row of the same height as the action rows, for loading and
     * empty states.
     */
    @Composable
    private fun StatusLine(text: String, showDivider: Boolean = true) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
        if (showDivider) {
            RowDivider()
        }
    }

    @Composable
    private fun renderGroupManage(
        busy: Boolean,
        capabilities: ChuteManageActions,
        enforceCountry: Boolean,
        onBind: () -> Unit,
        onActivate: () -> Unit,
        onReset: () -> Unit,
        onEdit: () -> Unit,
    ) {
        // Each flag is true when the action's BlockReason is anything other than NONE, and each
        // then adds one row.
        val canRemoveAll = capabilities.revokeAll != BlockReason.NONE
        val canRevoke = capabilities.resetLicense != BlockReason.NONE
        SettingsGroup(stringResource(R.string.lic_group_manage)) {
            // Enabled only when not busy and enforceCountry is true. renderFreeLicense passes
            // license.hasAccount() in that slot.
            renderActionButton(
                label = stringResource(R.string.lic_manage_subscription),
                enabled = !busy && enforceCountry,
                onClick = onBind,
            )
            // The sign-out label is wired to onActivate. Its divider appears only when a
            // remove-all or deactivate row follows.
            renderActionButton(
                label = stringResource(R.string.lic_sign_out),
                enabled = !busy,
                showDivider = canRemoveAll || canRevoke,
                onClick = onActivate,
            )
            if (canRemoveAll) {
                // Draws a divider only if the deactivate row comes after it, so the group never
                // ends in a divider.
                renderActionButton(
                    label = stringResource(R.string.lic_remove_all_devices),
                    enabled = !busy,
                    outline = true,
                    showDivider = canRevoke,
                    onClick = onReset,
                )
            }
            if (canRevoke) {
                renderActionButton(
                    label = stringResource(R.string.lic_deactivate_device),
                    enabled = !busy,
                    outline = true,
                    showDivider = false,
                    onClick = onEdit,
                )
            }
        }
    }

    @Composable
    private fun renderDeviceLicense(
        license: LicenseState2,
        passList: ChutePassListResult?,
        busy: Boolean,
        error: String?,
        refreshing: Boolean,
        accentColor: Color,
        onRetry: () -> Unit,
        onOpenDevices: () -> Unit,
        onRefresh: () -> Unit,
        onDeactivate: () -> Unit,
        onSignOut: () -> Unit,
    ) {
        // The pass list's account name wins over the locally stored e-mail.
        val accountName = passList?.account?.takeIf { it.isNotBlank() }
            ?: license.email.takeIf { it.isNotBlank() }
        SettingsGroup(stringResource(R.string.lic_group_account_license)) {
            KeyValueRow(stringResource(R.string.lic_account), accountName.orEmpty(), highlight = false)
        }

        val deviceId = license.deviceId
        // Without a pass list the map is empty and no current device is found, so the name always
        // comes from deviceDisplayName(model).
        val names = passList?.let { buildDeviceNameMap(it.devices) } ?: emptyMap()
        val currentDevice = passList?.devices?.firstOrNull { it.isCurrentDevice(deviceId) }
        // A blank mapped name also falls back to the model name.
        val deviceName = currentDevice?.let { names[it.id] }?.takeIf { it.isNotBlank() }
            ?: deviceDisplayName(license.deviceModel)
        SettingsGroup(stringResource(R.string.lic_group_device_license)) {
            // The device id is shown as the subtitle under the device name.
            FeatureRow(deviceName, deviceId, R.drawable.ic_device, accentColor, showDivider = true)
            // All three rows are disabled while refreshing; busy does not affect them.
            renderActionButton(
                label = stringResource(R.string.lic_refresh),
                enabled = !refreshing,
                onClick = onRefresh,
            )
            renderActionButton(
                label = stringResource(R.string.lic_deactivate_device),
                enabled = !refreshing,
                outline = true,
                onClick = onDeactivate,
            )
            renderActionButton(
                label = stringResource(R.string.lic_sign_out),
                enabled = !refreshing,
                showDivider = false,
                onClick = onSignOut,
            )
        }
        FooterText(stringResource(R.string.lic_footer_device_license))

        // The other-devices group needs a finished (not pending) activation with a device id. It
        // is also skipped when the status is DEVICE_MISMATCH or UNKNOWN.
        if (license.isActivated() && !license.pending && license.deviceId.isNotBlank()) {
            val status = license.status
            if (status != LicenseStatus.DEVICE_MISMATCH && status != LicenseStatus.UNKNOWN) {
                // Counts devices other than this one. Without a pass list it is 0, but the summary
                // then shows loading or retry instead of a count.
                val otherCount = passList?.let { excludeCurrentDevice(deviceId, it.devices).size } ?: 0
                // Order matters. An error with no list asks for retry, no list shows loading, and
                // then the count. For example, three devices where one is current gives "2" in the
                // count string.
                val summary = when {
                    error != null && passList == null -> stringResource(R.string.lic_retry)
                    passList == null -> stringResource(R.string.lic_loading_activated)
                    otherCount > 0 -> stringResource(R.string.lic_other_devices_count, otherCount)
                    else -> stringResource(R.string.lic_other_devices_none)
                }
                SettingsGroup(stringResource(R.string.lic_group_other_devices)) {
                    // The same error-without-list test as the summary, so the retry label always
                    // pairs with onRetry.
                    if (error != null && passList == null) {
                        renderActionButton(
                            label = summary,
                            enabled = !busy,
                            showDivider = false,
                            onClick = onRetry,
                        )
                    } else {
                        // Disabled until a pass list exists, so loading cannot open an empty
                        // device list.
                        renderActionButton(
                            label = summary,
                            enabled = passList != null && !busy,
                            showDivider = false,
                            onClick = onOpenDevices,
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun renderOtherDevices(
        license: LicenseState2,
        passList: ChutePassListResult?,
        error: String?,
        busy: Boolean,
        lastRefreshedAt: Long?,
        onRetry: () -> Unit,
        onManageAccount: () -> Unit,
        onRemoveDevice: (ChuteActivatedLicense) -> Unit,
        onRemoveAll: () -> Unit,
        onRevokeCurrent: () -> Unit,
        onRefresh: () -> Unit,
        onDismissRefresh: () -> Unit,
    ) {
        // With no pass list, DEFAULT actions and an empty device list are used, and the group
        // shows the loading or error state.
        val actions = passList?.actions ?: ChuteManageActions.DEFAULT
        val devices = passList?.devices ?: emptyList()
        val names = buildDeviceNameMap(devices)
        val others = excludeCurrentDevice(license.deviceId, devices)
        SettingsGroup(stringResource(R.string.lic_group_other_devices)) {
            when {
                // An error only replaces the list when there is no list at all. A stale list with
                // an error still shows its devices.
                error != null && passList == null -> renderActionButton(
                    label = error,
                    enabled = !busy,
                    outline = true,
                    showDivider = false,
                    onClick = onRetry,
                )
                passList == null -> StatusLine(stringResource(R.string.lic_loading_activated), showDivider = false)
                others.isEmpty() -> StatusLine(stringResource(R.string.lic_other_devices_none), showDivider = false)
                else -> others.forEachIndexed { index, device ->
                    renderActionButton(
                        label = names[device.id] ?: device.id,
                        enabled = !busy && actions.revokeKey != BlockReason.NONE,
                        outline = true,
                        showDivider = index < others.lastIndex,
                        onClick = { onRemoveDevice(device) },
                    )
                }
            }
        }

        val canRemoveAll = actions.revokeAll != BlockReason.NONE
        val canRevoke = actions.resetLicense != BlockReason.NONE
        val canManage = passList != null && !passList.readOnly
        // The manage group is drawn only if at least one of its rows would appear, so no empty
        // group header shows.
        if (lastRefreshedAt != null || canRemoveAll || canRevoke || canManage) {
            SettingsGroup(stringResource(R.string.lic_group_manage)) {
                if (lastRefreshedAt != null) {
                    // A refresh row appears only after a refresh time is known.
                    renderActionButton(
                        label = stringResource(R.string.lic_refresh),
                        enabled = !busy,
                        onClick = onRefresh,
                    )
                }
                if (canRemoveAll) {
                    renderActionButton(
                        label = stringResource(R.string.lic_remove_all_devices),
                        enabled = !busy,
                        outline = true,
                        onClick = onRemoveAll,
                    )
                }
                if (canRevoke) {
                    renderActionButton(
                        label = stringResource(R.string.lic_deactivate_device),
                        enabled = !busy,
                        outline = true,
                        onClick = onRevokeCurrent,
                    )
                }
                // Needs a loaded pass list that is not read-only.
                if (canManage) {
                    renderActionButton(
                        label = stringResource(R.string.lic_manage_subscription),
                        enabled = !busy,
                        showDivider = false,
                        onClick = onManageAccount,
                    )
                }
            }
        }
        // Nobody here may remove devices, so point the user to the account admin.
        if (others.isNotEmpty() && actions.revokeKey == BlockReason.NONE && actions.revokeAll == BlockReason.NONE) {
            FooterText(stringResource(R.string.lic_contact_admin))
        }
        FooterText(stringResource(R.string.lic_footer_other_devices))
        FooterText(stringResource(R.string.lic_footer_devices))
    }

    @Composable
    private fun renderProFeatures() {
        val features = LicenseFeatures.features
        // Luminance below 0.5 counts as a dark theme and picks each feature's dark colour variant.
        val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
        SettingsGroup(stringResource(R.string.lic_group_pro_features)) {
            // The last feature omits its divider, so the group ends cleanly.
            features.forEachIndexed { index, feature ->
                FeatureRow(
                    title = stringResource(feature.titleRes),
                    subtitle = stringResource(feature.descriptionRes),
                    icon = feature.iconRes,
                    color = if (dark) feature.color.darkColor else feature.color.color,
                    showDivider = index < features.lastIndex,
                )
            }
        }
    }

    /**
     * An icon tile with a title and subtitle. It is used for Pro features and for the current
     * device.
     */
    @Composable
    private fun FeatureRow(title: String, subtitle: String, icon: Int, color: Color, showDivider: Boolean) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The white icon sits in a 36dp tile filled with the row's colour, nudged 2dp down to
            // line up with the title text.
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(36.dp)
                    .background(color, RoundedCornerShape(8)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
        if (showDivider) {
            // The 66dp start inset is the 16dp row padding plus the 36dp tile plus the 14dp
            // spacer, so the divider starts under the text, not the icon.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 66.dp, end = 16.dp)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RectangleShape)
            )
        }
    }

    @Composable
    private fun renderFreeLicense(
        license: LicenseState2,
        loading: Boolean,
        error: String?,
        products: List<PurchaseOption>,
        busy: Boolean,
        onPurchase: () -> Unit,
        onSelect: (PurchaseOption) -> Unit,
        onRestore: () -> Unit,
        onRetry: () -> Unit,
        onDismissError: () -> Unit,
        onManage: () -> Unit,
        onSignOut: () -> Unit,
    ) {
        renderTitle()
        val status = license.status
        val key = license.licenseKey
        // Information rows appear when the status is not FREE or a key is stored. A plain free
        // install skips them.
        if (status != LicenseStatus.FREE || key.isNotBlank()) {
            SettingsGroup(stringResource(R.string.lic_group_information)) {
                // The status shows its raw enum name, not a localised string.
                KeyValueRow(stringResource(R.string.lic_status), status.name)
                // The key row draws no divider, since it is the group's last row.
                KeyValueRow(stringResource(R.string.lic_key), key, highlight = false)
            }
        }
        renderProFeatures()
        PurchaseOptions(loading, error, products, busy, onPurchase, onSelect, onRestore, onRetry, onDismissError)
        // The manage group appears only with a stored key. It uses DEFAULT actions, passes
        // hasAccount as the flag that enables manage subscription, wires onSignOut to the sign-out
        // row, and leaves both destructive callbacks as no-ops.
        if (key.isNotBlank()) {
            renderGroupManage(
                busy,
                ChuteManageActions.DEFAULT,
                license.hasAccount(),
                onManage,
                onSignOut,
                {},
                {},
            )
        }
        // The footer string is formatted with the argument 1.
        FooterText(stringResource(R.string.lic_free_purchase_footer, 1))
        FooterText(stringResource(R.string.lic_free_purchase_renewal))
    }
}
