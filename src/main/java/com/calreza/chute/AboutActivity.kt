package com.calreza.chute

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.diagnostics.DiagnosticCategory
import app.language.LocaleSettings
import app.license.LicenseManager
import app.transport.ConfigurationRepository
import app.ui.AboutAction
import app.ui.AboutCallbacks
import app.ui.DiagnosticBundleCoroutine
import app.ui.GeoipDownloadCallback
import app.ui3.SettingsComponents
import app.ui5.aboutSettingsContent
import biometric.runWithBioVerify
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.CalreZa.KLNEKit.Manager.KLRunManager
import config.AppListMode
import config.ProxyMode
import config.SettingsStore
import config.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import notice.NoticeMessage
import app.ui2.NoticeType
import spinner.Spinner
import update.JsonDecoder
import update.SelectedConfigStore
import update.UpdateInfo

/**
 * The settings hub: language and theme, the service mode and which apps the VPN carries, system
 * integration, notifications and the widget, data security, maintenance and diagnostics, help and the
 * About group (update check, links, acknowledgements). Every other settings screen opens from here.
 */
class AboutActivity : FragmentActivity() {

    lateinit var settings: SettingsStore

    /** The message shown over the page (Spinner). */
    val messageState = mutableStateOf<NoticeMessage?>(null)
    val licenseActive = mutableStateOf(false)
    val themeMode = mutableStateOf(ThemeMode.SYSTEM)
    val serviceMode = mutableStateOf(ProxyMode.SYSTEM_VPN)
    val appListMode = mutableStateOf(AppListMode.ALL_APPS)
    val restrictToWifi = mutableStateOf(false)
    val systemProxyEnabled = mutableStateOf(false)
    val allowBypass = mutableStateOf(false)
    val startOnBoot = mutableStateOf(false)
    val bioPassEnabled = mutableStateOf(false)
    val widgetGroupName = mutableStateOf<Any?>("")
    val groupDialogVisible = mutableStateOf<Any?>(false)
    val sessionRetention = mutableStateOf<Any?>(10)
    val retentionDialogVisible = mutableStateOf<Any?>(false)
    /** Which dialog is open: language, theme, update. */
    val overlayState = mutableStateOf<Overlay?>(null)
    /** The VPN-reset confirmation; AboutAction closes it with false. */
    val resetVpnDialog = mutableStateOf<Any?>(false)
    val checkingUpdate = mutableStateOf(false)
    val latestUpdate = mutableStateOf<UpdateInfo?>(null)

    enum class Overlay { LANGUAGE, THEME, UPDATE }

    val diagnosticsExportLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            if (uri != null) lifecycleScope.launch { saveDiagnosticBundle(uri) }
        }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsStore(this)
        val prefs = settings.prefs
        licenseActive.value = LicenseManager(this).current().isLicensed(System.currentTimeMillis())
        themeMode.value = settings.themeMode
        serviceMode.value = runCatching { ProxyMode.valueOf(prefs.getString("proxy_service_mode", null) ?: "") }
            .getOrDefault(config.AppConstants.defaultMode)
        appListMode.value = runCatching { settings.appProxyMode }.getOrDefault(AppListMode.ALL_APPS)
        restrictToWifi.value = prefs.getBoolean("restrict_to_wifi", false)
        systemProxyEnabled.value = prefs.getBoolean("system_proxy_enabled", false)
        allowBypass.value = prefs.getBoolean("allow_bypass", false)
        startOnBoot.value = prefs.getBoolean("start_on_boot", false)
        bioPassEnabled.value = prefs.getBoolean("bio_pass_enabled", false)
        widgetGroupName.value = prefs.getString("widget_policy_group_name", "").orEmpty()
        sessionRetention.value = prefs.getInt("session_retention_count", 10).coerceIn(1, 200)
        enableEdgeToEdge()
        setContent { ChuteTheme { Spinner(messageState) { AboutScreen() } } }
    }

    fun showMessage(message: String, type: NoticeType) {
        messageState.value = NoticeMessage(type, message, if (type == NoticeType.FAIL) 3f else 2f)
    }

    private fun action(mode: Int): () -> Unit = GeoipDownloadCallback(this, mode)

    @Composable
    fun AboutScreen() {
        Column(
            Modifier.fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp),
        ) {
            TopBar(onBack = { finish() })
            Header()
            Group(R.string.set_group_license) { aboutSettingsContent(this@AboutActivity, 1)(this) }
            Group(R.string.set_group_general) {
                val language = LocaleSettings.getAppLanguage(this@AboutActivity)
                SettingsComponents.NavigationItem(
                    stringResource(R.string.locale_language), true, true,
                    if (language == "system") stringResource(R.string.locale_system_default)
                    else LocaleSettings.supportedLanguages.find { it.tag == language }?.nativeName ?: language,
                ) { overlayState.value = Overlay.LANGUAGE }
                SettingsComponents.NavigationItem(
                    stringResource(R.string.set_theme), true, true, stringResource(themeLabel(themeMode.value)),
                ) { overlayState.value = Overlay.THEME }
                SettingsComponents.NavigationItem(stringResource(R.string.set_show_onboarding), true, false, onClick = action(17))
            }
            Group(R.string.set_group_vpn_routing) {
                ServiceModeSelector(serviceMode.value) { changeServiceMode(it) }
                ProxyModeSelector(appListMode.value) { mode ->
                    appListMode.value = mode
                    settings.prefs.edit().putString("app_proxy_mode", mode.name).apply()
                }
                if (appListMode.value != AppListMode.ALL_APPS) {
                    SettingsComponents.NavigationItem(
                        stringResource(
                            if (appListMode.value == AppListMode.ONLY_SELECTED) R.string.set_proxied_applications
                            else R.string.set_blacklisted_applications,
                        ),
                        true, true, onClick = action(18),
                    )
                }
                SettingsComponents.SwitchItem(
                    stringResource(R.string.set_restrict_to_wifi), restrictToWifi.value,
                    { toggle(restrictToWifi, "restrict_to_wifi", it, R.string.set_restrict_to_wifi_enabled, R.string.set_restrict_to_wifi_disabled) },
                    enabled = serviceMode.value == ProxyMode.SYSTEM_VPN,
                    subtitle = stringResource(R.string.set_restrict_to_wifi_subtitle),
                    showDivider = true,
                )
                if (serviceMode.value == ProxyMode.SYSTEM_VPN) {
                    SettingsComponents.SwitchItem(
                        stringResource(R.string.set_system_proxy), systemProxyEnabled.value,
                        { toggle(systemProxyEnabled, "system_proxy_enabled", it, null, null) },
                        subtitle = stringResource(R.string.set_system_proxy_subtitle),
                        showDivider = true,
                    )
                    SettingsComponents.SwitchItem(
                        stringResource(R.string.set_allow_bypass), allowBypass.value,
                        { toggle(allowBypass, "allow_bypass", it, null, null) },
                        subtitle = stringResource(R.string.set_allow_bypass_subtitle),
                    )
                }
            }
            Group(R.string.set_group_system_integration) {
                SettingsComponents.NavigationItem(stringResource(R.string.set_battery_optimization), true, true, onClick = action(19))
                SettingsComponents.NavigationItem(stringResource(R.string.set_always_on_vpn), true, true, onClick = action(20))
                SettingsComponents.SwitchItem(
                    stringResource(R.string.set_start_on_boot), startOnBoot.value,
                    { toggle(startOnBoot, "start_on_boot", it, R.string.set_start_on_boot_enabled, R.string.set_start_on_boot_disabled) },
                    subtitle = stringResource(R.string.set_start_on_boot_subtitle),
                )
            }
            Group(R.string.set_group_notifications_widgets) {
                SettingsComponents.NavigationItem(stringResource(R.string.set_notifications), true, true, onClick = action(21))
                SettingsComponents.NavigationItem(
                    stringResource(R.string.set_widget_group_title), true, false,
                    (widgetGroupName.value as String).ifBlank { stringResource(R.string.set_widget_group_none) },
                ) { groupDialogVisible.value = true }
            }
            Group(R.string.set_group_data_security) {
                SettingsComponents.NavigationItem(stringResource(R.string.set_geoip_database), true, true, onClick = action(22))
                SettingsComponents.SwitchItem(
                    stringResource(R.string.set_bio_pass), bioPassEnabled.value, { changeBioPass(it) },
                    subtitle = stringResource(R.string.set_bio_pass_subtitle), showDivider = true,
                )
                SettingsComponents.NavigationItem(
                    stringResource(R.string.set_sessions_to_keep), true, false,
                    stringResource(R.string.set_session_retention_value, sessionRetention.value as Int),
                ) { retentionDialogVisible.value = true }
            }
            Group(R.string.set_group_maintenance) { aboutSettingsContent(this@AboutActivity, 2)(this) }
            Group(R.string.set_group_diagnose) {
                SettingsComponents.NavigationItem(stringResource(R.string.set_remote_dashboard), true, true, onClick = action(1))
                SettingsComponents.NavigationItem(stringResource(R.string.set_network_diagnosis), true, true, onClick = action(2))
                SettingsComponents.NavigationItem(stringResource(R.string.set_proxy_diagnosis), true, true, onClick = action(3))
                SettingsComponents.NavigationItem(stringResource(R.string.set_route_table), true, true, onClick = action(4))
                SettingsComponents.NavigationItem(stringResource(R.string.set_export_diagnostics), true, true, onClick = action(5))
                SettingsComponents.NavigationItem(stringResource(R.string.set_save_offline_diagnostic_bundle), true, true, onClick = action(6))
                SettingsComponents.NavigationItem(stringResource(R.string.set_reset_vpn_configuration), true, true) {
                    resetVpnDialog.value = true
                }
                SettingsComponents.NavigationItem(stringResource(R.string.set_reset_configuration_selection), true, false, onClick = action(7))
            }
            Group(R.string.set_group_help) { aboutSettingsContent(this@AboutActivity, 0)(this) }
            Group(R.string.set_group_about) {
                val update = latestUpdate.value
                SettingsComponents.NavigationItem(
                    if (update != null) stringResource(R.string.upd_new_version_row, update.versionName)
                    else stringResource(R.string.set_check_update),
                    true, true,
                ) {
                    if (!checkingUpdate.value) {
                        if (update != null) {
                            overlayState.value = Overlay.UPDATE
                        } else {
                            checkingUpdate.value = true
                            showMessage(getString(R.string.upd_checking), NoticeType.INFO)
                            lifecycleScope.launch { checkForUpdate() }
                        }
                    }
                }
                SettingsComponents.NavigationItem(stringResource(R.string.set_follow_x), true, true, onClick = action(11))
                SettingsComponents.NavigationItem(stringResource(R.string.set_chute_mac), true, true, onClick = action(12))
                SettingsComponents.NavigationItem(stringResource(R.string.ack_title), true, true, onClick = action(13))
                SettingsComponents.NavigationItem(stringResource(R.string.set_terms_of_use), true, true, onClick = action(14))
                SettingsComponents.NavigationItem(stringResource(R.string.set_privacy), true, false, onClick = action(15))
            }
            Column(Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.set_footer_powered), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Text(stringResource(R.string.set_footer_copyright), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        when (overlayState.value) {
            Overlay.LANGUAGE -> LanguageSection { overlayState.value = null }
            Overlay.THEME -> ListSection(
                listOf(ThemeMode.SYSTEM, ThemeMode.LIGHT, ThemeMode.DARK).map { it.name to stringResource(themeLabel(it)) },
                themeMode.value.name,
                onDismiss = { overlayState.value = null },
                onSelect = { name ->
                    val mode = ThemeMode.valueOf(name)
                    themeMode.value = mode
                    settings.themeMode = mode
                    overlayState.value = null
                    recreate()
                },
            )
            Overlay.UPDATE -> latestUpdate.value?.let { update ->
                AlertDialog(
                    onDismissRequest = { if (!update.mandatory) overlayState.value = null },
                    confirmButton = { TextButton(onClick = { openDownloadUrl(this, update.downloadUrl) }) { Text(stringResource(R.string.upd_download)) } },
                    dismissButton = if (update.mandatory) null else {
                        { TextButton(onClick = { overlayState.value = null }) { Text(stringResource(R.string.upd_later)) } }
                    },
                    title = { Text(stringResource(R.string.upd_new_version_row, update.versionName)) },
                    text = { Text(update.releaseNotes) },
                )
            }
            null -> Unit
        }
        if (groupDialogVisible.value == true) {
            val groups = remember { widgetGroupNames() }
            ListSection(
                listOf("" to stringResource(R.string.set_widget_group_none)) + groups.map { it to it },
                widgetGroupName.value as String,
                onDismiss = { groupDialogVisible.value = false },
                message = stringResource(if (groups.isEmpty()) R.string.set_widget_group_empty else R.string.set_widget_group_message),
                onSelect = AboutCallbacks(0, settings, this, widgetGroupName, groupDialogVisible)::invoke,
            )
        }
        if (retentionDialogVisible.value == true) {
            PortInput(
                sessionRetention.value as Int,
                onDismiss = { retentionDialogVisible.value = false },
                onSubmit = AboutCallbacks(1, settings, this, sessionRetention, retentionDialogVisible)::invoke,
            )
        }
        if (resetVpnDialog.value == true) {
            AlertDialog(
                onDismissRequest = { resetVpnDialog.value = false },
                confirmButton = {
                    TextButton(onClick = AboutAction(this, resetVpnDialog, 1)::invoke) {
                        Text(stringResource(R.string.set_reset_vpn_configuration_confirm))
                    }
                },
                dismissButton = { TextButton(onClick = { resetVpnDialog.value = false }) { Text(stringResource(R.string.set_cancel)) } },
                title = { Text(stringResource(R.string.set_reset_vpn_configuration_title)) },
                text = { Text(stringResource(R.string.set_reset_vpn_configuration_message)) },
            )
        }
    }

    @Composable
    fun TopBar(onBack: () -> Unit) {
        BackHandler(enabled = overlayState.value != null) { overlayState.value = null }
        Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.set_back))
            }
            Text(stringResource(R.string.set_title), color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    @Composable
    private fun Header() {
        Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painterResource(R.drawable.playstore_icon), stringResource(R.string.set_app_icon),
                Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)),
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.set_app_name_beta), color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("0.6.0 Build 95", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.set_app_tagline), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }

    @Composable
    private fun Group(title: Int, content: @Composable ColumnScope.() -> Unit) {
        SettingsComponents.LabeledContent(stringResource(title), content = content)
    }

    /** The service mode: the system VPN or the local SOCKS/HTTP proxy. */
    @Composable
    fun ServiceModeSelector(mode: ProxyMode, onChange: (ProxyMode) -> Unit) {
        ChoiceRow(
            stringResource(R.string.set_service_mode),
            listOf(
                ProxyMode.SYSTEM_VPN to stringResource(R.string.set_service_mode_vpn),
                ProxyMode.LOCAL_PROXY to stringResource(R.string.set_service_mode_local_proxy),
            ),
            mode, onChange,
        )
    }

    /** Which apps the VPN carries: all, only the chosen ones, or all but the chosen ones. */
    @Composable
    fun ProxyModeSelector(mode: AppListMode, onChange: (AppListMode) -> Unit) {
        ChoiceRow(
            stringResource(R.string.set_app_proxy_mode),
            listOf(
                AppListMode.ALL_APPS to stringResource(R.string.set_app_proxy_mode_all),
                AppListMode.ONLY_SELECTED to stringResource(R.string.set_proxied_applications),
                AppListMode.EXCLUDE_SELECTED to stringResource(R.string.set_blacklisted_applications),
            ),
            mode, onChange,
        )
    }

    @Composable
    private fun <T> ChoiceRow(title: String, choices: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            Spacer(Modifier.height(8.dp))
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                choices.forEachIndexed { index, choice ->
                    SegmentedButton(
                        selected = selected == choice.first,
                        onClick = { onSelect(choice.first) },
                        shape = SegmentedButtonDefaults.itemShape(index, choices.size),
                        label = { Text(choice.second, maxLines = 1) },
                    )
                }
            }
        }
        SettingsComponents.Separator()
    }

    /** The language list (system default first), each with its flag; a choice applies at once. */
    @Composable
    fun LanguageSection(onDismiss: () -> Unit) {
        val current = LocaleSettings.getAppLanguage(this)
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.set_cancel)) } },
            title = { Text(stringResource(R.string.locale_language)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    LanguageRow(null, stringResource(R.string.locale_system_default), current == "system") {
                        onDismiss()
                        LocaleSettings.setAppLanguage(this@AboutActivity, "system")
                    }
                    for (language in LocaleSettings.supportedLanguages) {
                        LanguageRow(flagFor(language.countryCode), language.nativeName, current == language.tag) {
                            onDismiss()
                            LocaleSettings.setAppLanguage(this@AboutActivity, language.tag)
                        }
                    }
                }
            },
        )
    }

    @Composable
    private fun LanguageRow(flag: Int?, name: String, selected: Boolean, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (flag != null) {
                Image(painterResource(flag), null, Modifier.size(24.dp, 16.dp))
                Spacer(Modifier.width(12.dp))
            }
            Text(name, Modifier.weight(1f), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        }
    }

    private fun flagFor(countryCode: String): Int? = when (countryCode) {
        "US" -> R.drawable.flag_us
        "CN" -> R.drawable.flag_cn
        "JP" -> R.drawable.flag_jp
        "KR" -> R.drawable.flag_kr
        "DE" -> R.drawable.flag_de
        "TH" -> R.drawable.flag_th
        "RU" -> R.drawable.flag_ru
        "FR" -> R.drawable.flag_fr
        else -> null
    }

    /** A single-choice list dialog over [choices] (key to label); [onSelect] gets the chosen key. */
    @Composable
    fun ListSection(
        choices: List<Pair<String, String>>,
        current: String,
        onDismiss: () -> Unit,
        message: String? = null,
        onSelect: (String) -> Unit,
    ) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.set_cancel)) } },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (message != null) Text(message, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    for ((key, label) in choices) {
                        LanguageRow(null, label, key == current) { onSelect(key) }
                    }
                }
            },
        )
    }

    /** A number dialog for the sessions to keep (1 to 200). */
    @Composable
    fun PortInput(value: Int, onDismiss: () -> Unit, onSubmit: (Int) -> Unit) {
        val text = remember { mutableStateOf(value.toString()) }
        val number = text.value.trim().toIntOrNull()
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { if (number != null) onSubmit(number) }, enabled = number != null && number in 1..200) {
                    Text(stringResource(R.string.set_save))
                }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.set_cancel)) } },
            title = { Text(stringResource(R.string.set_session_retention_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.set_session_retention_message))
                    OutlinedTextField(text.value, { text.value = it }, singleLine = true, supportingText = {
                        Text(stringResource(R.string.set_session_retention_range))
                    })
                }
            },
        )
    }

    private fun themeLabel(mode: ThemeMode): Int = when (mode) {
        ThemeMode.SYSTEM -> R.string.set_theme_system
        ThemeMode.LIGHT -> R.string.set_theme_light
        ThemeMode.DARK -> R.string.set_theme_dark
    }

    private fun toggle(state: MutableState<Boolean>, key: String, enabled: Boolean, onMessage: Int?, offMessage: Int?) {
        state.value = enabled
        settings.prefs.edit().putBoolean(key, enabled).apply()
        val message = if (enabled) onMessage else offMessage
        if (message != null) showMessage(getString(message), NoticeType.SUCCESS)
    }

    /** A new service mode is stored; a running (or network-paused) tunnel restarts in it. */
    private fun changeServiceMode(mode: ProxyMode) {
        if (serviceMode.value == mode) return
        serviceMode.value = mode
        settings.prefs.edit().putString("proxy_service_mode", mode.name).apply()
        val snapshot = VpnController.stateStore.value
        if (snapshot.status == VpnStatus.RUNNING || snapshot.status == VpnStatus.STARTING || snapshot.pausedByNetwork) {
            lifecycleScope.launch {
                VpnController.restart(this@AboutActivity)
                val running = withTimeoutOrNull(30000L) { VpnController.stateStore.first { it.status == VpnStatus.RUNNING } }
                if (running == null) showMessage(getString(R.string.set_service_mode_restart_timeout), NoticeType.FAIL)
            }
        }
    }

    /** The biometric lock changes only after a verification passes. */
    private fun changeBioPass(enabled: Boolean) {
        val message = getString(if (enabled) R.string.set_bio_pass_verify_enable else R.string.set_bio_pass_verify_disable)
        runWithBioVerify(getString(R.string.set_bio_pass), message) { passed ->
            if (passed) {
                bioPassEnabled.value = enabled
                settings.prefs.edit().putBoolean("bio_pass_enabled", enabled).apply()
                showMessage(getString(if (enabled) R.string.set_bio_pass_enabled else R.string.set_bio_pass_disabled), NoticeType.SUCCESS)
            }
        }
    }

    /** The policy groups of the selected configuration, for the widget. */
    private fun widgetGroupNames(): List<String> =
        runCatching {
            ConfigurationRepository(this).loadSelectedConfiguration()?.configuration?.policyGroups?.map { it.name }
        }.getOrNull().orEmpty()

    /** Writes the diagnostic bundle (the engine's, or the offline one while it is down) to [uri]. */
    private suspend fun saveDiagnosticBundle(uri: Uri) {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val archive = if (KLRunManager.running) {
                    KLDiagnosticBundle.build(null).archive
                } else {
                    DiagnosticBundleCoroutine(this@AboutActivity).invokeSuspend() as ByteArray
                }
                contentResolver.openOutputStream(uri)?.use { it.write(archive) }
                    ?: error("No stream for $uri")
            }
        }
        result.onSuccess {
            showMessage(getString(R.string.set_save_diagnostic_bundle_done), NoticeType.SUCCESS)
        }
        result.onFailure { failure ->
            withContext(Dispatchers.IO) { runCatching { android.provider.DocumentsContract.deleteDocument(contentResolver, uri) } }
            showMessage(failure.message ?: failure.toString(), NoticeType.FAIL)
        }
    }

    /** Checks for a newer version (update.JsonDecoder) and keeps it for the update dialog. */
    suspend fun checkForUpdate() {
        val result = runCatching {
            JsonDecoder(SelectedConfigStore(this, 0), { resources.configuration.locales[0].toLanguageTag() }).checkForUpdate(true)
        }
        checkingUpdate.value = false
        result.onSuccess { info ->
            if (info != null) {
                latestUpdate.value = info
                messageState.value = null
                overlayState.value = Overlay.UPDATE
            } else {
                showMessage(getString(R.string.upd_up_to_date), NoticeType.SUCCESS)
            }
        }
        result.onFailure { showMessage(getString(R.string.upd_check_failed), NoticeType.FAIL) }
    }

    companion object {
        /** Opens [url] in a browser; without one, the settings say the link cannot be opened. */
        @JvmStatic
        fun openLink(activity: AboutActivity, url: String) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                GeoipDownloadCallback(activity, 10).invoke()
            }
        }

        /** Opens the diagnostics screen on [category]. */
        @JvmStatic
        fun openSection(activity: Activity, category: DiagnosticCategory) {
            activity.startActivity(
                Intent(activity, com.calreza.chute.diagnostics.DiagnosticsActivity::class.java)
                    .putExtra("com.calreza.chute.diagnostics.extra.TYPE", category.label),
            )
        }

        /** Opens an update's download page. */
        @JvmStatic
        fun openDownloadUrl(activity: Activity, url: String) {
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure { if (it is ActivityNotFoundException && activity is AboutActivity) GeoipDownloadCallback(activity, 10).invoke() }
        }
    }
}
