package com.calreza.chute

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.callbacks2.AskRequest
import app.callbacks2.VpnController
import app.callbacks2.VpnPrepareDenied
import app.callbacks2.VpnReady
import app.chute.core.ChuteCoreManager
import app.chute.core.ChutePolicyGroupOption
import app.chute.core.ChutePolicyOption
import app.chute.core.NetworkStatusMonitor
import app.language.LocaleSettings
import app.license.InactiveItems
import app.license.LicenseManager
import app.license.LicenseNotice
import app.license.LicenseNotificationHandler
import app.license.LicenseState2
import app.license.LicenseStatus
import app.license.NoticeStore
import app.license.launchLicenseActivity
import app.transport.ConfigurationRepository
import app.ui.BiometricLockScreen
import app.ui.MainActivityAction
import app.ui.ActionButton
import app.ui.MainContent
import app.ui.MainTabBar
import app.ui.MaxContentWidth
import app.ui.PermissionResultCallback
import app.ui.PolicySelectionDialog
import app.ui5.MainActivityCollector
import com.calreza.chute.onboarding.OnboardingWizardActivity
import config.SettingsStore
import kotlinx.coroutines.launch
import notice.NoticeMessage
import app.ui2.NoticeType
import spinner.Spinner

/**
 * The launcher: the home screen with the tunnel's switch and status, the selected configuration, the
 * global policy and the policy groups of the running configuration, and the licence notices. It is the
 * hub that opens the other screens; on a first start (no configuration yet) it opens the onboarding wizard.
 */
class MainActivity : FragmentActivity() {

    lateinit var configurationRepository: ConfigurationRepository
    lateinit var settingsRepository: SettingsStore
    lateinit var licenseRepository: LicenseManager

    /** RUNNING; STARTING or STOPPING; the network pause and the Wi-Fi network the tunnel pauses on. */
    val vpnEnabledState = mutableStateOf(false)
    val vpnStartingState = mutableStateOf(false)
    val pausedByNetwork = mutableStateOf(false)
    val suspendedSsid = mutableStateOf<String?>(null)
    val uploadSpeed = mutableStateOf("")
    val downloadSpeed = mutableStateOf("")
    val statusMessage = mutableStateOf<NoticeMessage?>(null)

    val activeConfigName = mutableStateOf<String?>(null)
    val selectedPolicy = mutableStateOf<ChutePolicyOption?>(null)
    val policyPickerVisible = mutableStateOf(false)
    val policyPickerGroup = mutableStateOf<ChutePolicyGroupOption?>(null)
    val policyGroups = mutableStateOf<List<ChutePolicyGroupOption>>(emptyList())
    val globalPolicies = mutableStateOf<List<ChutePolicyOption>>(emptyList())

    val licenseState = mutableStateOf(LicenseState2())
    val pendingNotice = mutableStateOf<LicenseStatus?>(null)
    val authenticationRequired = mutableStateOf(false)
    val pendingProfileImportJumpTarget = mutableStateOf<String?>(null)
    /** Counts refused starts; each new value shakes the switch. */
    val shakeTrigger = mutableIntStateOf(0)
    /** The bottom bar's tab: 0 the home screen, 1 the tools. */
    val selectedTab = mutableIntStateOf(0)

    val vpnPrepareLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PermissionResultCallback(this, 2)::onActivityResult)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configurationRepository = ConfigurationRepository(this)
        settingsRepository = SettingsStore(this)
        licenseRepository = LicenseManager(this)
        ChuteCoreManager.start(this, "android")
        authenticationRequired.value = settingsRepository.prefs.getBoolean("bio_pass_enabled", false)
        refreshConfigurations()
        refreshRuleState()
        // VPN snapshots and the engine's state are applied for as long as the activity lives.
        lifecycleScope.launch { VpnController.stateStore.collect(MainActivityCollector(this@MainActivity, 1)) }
        lifecycleScope.launch { NetworkStatusMonitor.pendingView.collect(MainActivityCollector(this@MainActivity, 2)) }
        lifecycleScope.launch { ChuteCoreManager.state.collect { refreshRuleState() } }
        // A first start has no configuration yet: the onboarding wizard sets one up.
        if (savedInstanceState == null && configurationRepository.listConfigurations().isEmpty()) {
            startActivity(Intent(this, OnboardingWizardActivity::class.java))
        }
        enableEdgeToEdge()
        // The home screen draws on its own dark gradient; its dialogs are light.
        setContent { ChuteTheme(darkTheme = false) { MainScreen() } }
    }

    override fun onResume() {
        super.onResume()
        refreshConfigurations()
        applyLicenseState(licenseRepository.current())
    }

    @androidx.compose.runtime.Composable
    fun MainScreen() {
        val inactiveItems by LicenseNotificationHandler.inactiveItems.collectAsState()
        val licenseNotice by NoticeStore.noticeFlow.collectAsState()
        Spinner(statusMessage) {
            Column(
                Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFF1B3A5C), Color(0xFF0B1726)))),
            ) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                CompositionLocalProvider(LocalContentColor provides Color.White) { if (selectedTab.intValue == 1) {
                    // The tools tab: the control panel, the runtime dashboard and the session history.
                    Column(Modifier.safeDrawingPadding().widthIn(max = MaxContentWidth).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        ActionButton(stringResource(R.string.main_control_panel), Modifier.fillMaxWidth(), MainActivityAction(this@MainActivity, 11))
                        ActionButton(stringResource(R.string.main_dashboard), Modifier.fillMaxWidth(), MainActivityAction(this@MainActivity, 4))
                        ActionButton(stringResource(R.string.main_sessions), Modifier.fillMaxWidth(), MainActivityAction(this@MainActivity, 9))
                    }
                } else MainContent(
                    connected = vpnEnabledState,
                    selectedPolicy = selectedPolicy,
                    onPolicyClick = { option -> openPolicy(option) },
                    configName = activeConfigName.value,
                    onConfigurationClick = MainActivityAction(this@MainActivity, 8),
                    notice = noticeText(licenseNotice, inactiveItems),
                    onNoticeClick = { launchLicenseActivity(this@MainActivity, "main_notice", null) },
                    onAddClick = MainActivityAction(this@MainActivity, 7),
                    onSettingsClick = MainActivityAction(this@MainActivity, 6),
                    onRefreshClick = { refreshRuleState() },
                    onPolicyListClick = { policyPickerVisible.value = true },
                    onConnectToggle = { on -> if (on) startVpn() else stopVpn() },
                    shakeTrigger = shakeTrigger,
                    connecting = vpnStartingState,
                    uploadSpeed = uploadSpeed,
                    downloadSpeed = downloadSpeed,
                    modifier = Modifier.safeDrawingPadding().widthIn(max = MaxContentWidth).padding(horizontal = 20.dp),
                ) } }
                MainTabBar(selectedTab.intValue) { selectedTab.intValue = it }
            }
        }
        if (policyPickerVisible.value) {
            PolicySelectionDialog(
                stringResource(R.string.main_global_policy),
                globalPolicies.value,
                onDismiss = { policyPickerVisible.value = false },
                onSelect = { selectGlobalPolicy(it) },
            )
        }
        policyPickerGroup.value?.let { group ->
            PolicySelectionDialog(
                group.name,
                group.options,
                onDismiss = { policyPickerGroup.value = null },
                onSelect = { selectGroupPolicy(group, it) },
            )
        }
        pendingNotice.value?.let { status ->
            AlertDialog(
                onDismissRequest = { clearPendingNotice() },
                confirmButton = {
                    TextButton(onClick = { openLicenseNotice(status) }) {
                        Text(stringResource(R.string.lic_notice_open_license))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { clearPendingNotice() }) { Text(stringResource(R.string.main_close)) }
                },
                title = { Text(stringResource(R.string.lic_notice_title)) },
                text = {
                    Text(stringResource(
                        if (status == LicenseStatus.REVOKED) R.string.lic_notice_revoked_message
                        else R.string.lic_notice_expired_message,
                    ))
                },
            )
        }
        if (authenticationRequired.value) {
            BiometricLockScreen(onVerify = MainActivityAction(this, 0))
        }
    }

    /** The banner's text: a network pause first, then the licence notice, then what the licence leaves inactive. */
    private fun noticeText(licenseNotice: LicenseNotice?, inactiveItems: InactiveItems): String? {
        val ssid = suspendedSsid.value
        return when {
            ssid != null -> getString(R.string.main_suspended_by_ssid, ssid)
            pausedByNetwork.value -> getString(R.string.main_paused_by_network)
            licenseNotice == LicenseNotice.CLOCK -> getString(R.string.lic_banner_clock_message)
            licenseNotice == LicenseNotice.NEEDS_UPGRADE -> getString(R.string.lic_banner_upgrade_message)
            licenseNotice == LicenseNotice.NEEDS_REFRESH -> getString(R.string.lic_banner_expired_message)
            else -> inactiveItems.describe(this)
        }
    }

    /** The selected configuration's name, read again from the store. */
    fun refreshConfigurations() {
        activeConfigName.value = configurationRepository.loadSelectedConfiguration()?.fileName
    }

    /** The global policy and the policy groups of the running configuration, read again from the engine. */
    fun refreshRuleState() {
        val running = ChuteCoreManager.state.value
        policyGroups.value = ChuteCoreManager.getSelectGroups(null)
        // A select group is listed as "group → selected member".
        globalPolicies.value = ChuteCoreManager.mainEntries().map { entry ->
            val member = policyGroups.value.firstOrNull { it.name == entry.name }?.let { it.options.getOrNull(it.selectedIndex) }
            if (member == null) entry else entry.copy(endpointName = member.name, endpointPing = member.ping)
        }
        val current = ChuteCoreManager.currentPolicyName() ?: settingsRepository.selectedGlobalPolicyName
        selectedPolicy.value = globalPolicies.value.firstOrNull { it.name == current }
            ?: current.takeIf { it.isNotBlank() && running.selectedPolicy.isNotBlank() }
                ?.let { ChutePolicyOption(it, it, null, true, null) }
    }

    /** Asks for VPN consent where needed, then starts the tunnel in the configured proxy mode. */
    fun startVpn() {
        if (configurationRepository.loadSelectedConfiguration() == null) {
            shakeTrigger.intValue++
            MainActivityAction(this, 7).invoke()
            return
        }
        when (val prepared = VpnController.prepareConnection(this)) {
            is AskRequest -> {
                vpnStartingState.value = true
                vpnPrepareLauncher.launch(prepared.intent)
            }
            VpnReady -> VpnController.startVpn(this)
            VpnPrepareDenied -> {
                shakeTrigger.intValue++
                statusMessage.value = NoticeMessage(NoticeType.FAIL, getString(R.string.main_vpn_lockdown_message), 3f)
            }
        }
    }

    fun stopVpn() {
        VpnController.stopVpn(this)
    }

    /** A tap on the global policy: a select group opens its members, anything else the global list. */
    fun openPolicy(option: ChutePolicyOption) {
        val group = policyGroups.value.firstOrNull { it.name == option.name }
        if (group != null) policyPickerGroup.value = group else policyPickerVisible.value = true
    }

    /** Makes [option] the global policy (kept in the settings) when the running configuration has it. */
    fun selectGlobalPolicy(option: ChutePolicyOption) {
        val policyName = option.name
        if (ChuteCoreManager.isPolicyAvailable(policyName, policyName)) {
            settingsRepository.prefs.edit()
                .putString("selected_global_policy_name", policyName)
                .putString("selected_global_policy_shown_name", policyName)
                .apply()
            ChuteCoreManager.selectGlobalPolicy(policyName, policyName)
            policyPickerVisible.value = false
            refreshRuleState()
        } else {
            statusMessage.value =
                NoticeMessage(NoticeType.FAIL, getString(R.string.main_policy_not_available, policyName), 2.5f)
        }
    }

    /** Selects [option] in the select group [group]; the index is kept per group in the settings. */
    fun selectGroupPolicy(group: ChutePolicyGroupOption, option: ChutePolicyOption) {
        val targetIndex = group.options.indexOfFirst { it.name == option.name }
        if (targetIndex < 0) return
        if (ChuteCoreManager.selectGroupIndex(targetIndex, group.name)) {
            settingsRepository.prefs.edit().putInt("selected_policy_group_index_" + group.name, targetIndex).apply()
            policyPickerGroup.value = null
            refreshRuleState()
        } else {
            statusMessage.value =
                NoticeMessage(NoticeType.FAIL, getString(R.string.main_policy_group_selection_failed), 2.5f)
        }
    }

    /** The licence notice to show for the licence state [state], if any. */
    fun applyLicenseState(state: LicenseState2) {
        licenseState.value = state
        pendingNotice.value = when (state.status) {
            LicenseStatus.EXPIRED, LicenseStatus.REVOKED, LicenseStatus.SEATS_FULL, LicenseStatus.OTHER_DEVICE ->
                state.status
            else -> null
        }
    }

    fun clearPendingNotice() {
        pendingNotice.value = null
    }

    /**
     * Opens the licence screen for the notice [reason]: straight into activation when the seats are full or
     * another device holds the licence, else with the expired or revoked feature.
     */
    fun openLicenseNotice(reason: LicenseStatus) {
        clearPendingNotice()
        if (reason == LicenseStatus.SEATS_FULL || reason == LicenseStatus.OTHER_DEVICE) {
            startActivity(
                Intent(this, LicenseActivity::class.java)
                    .putExtra("com.calreza.chute.extra.ANALYTICS_SOURCE", "main_notice")
                    .putExtra("com.calreza.chute.extra.START_ACTIVATION", true),
            )
        } else {
            launchLicenseActivity(
                this,
                "main_notice",
                if (reason == LicenseStatus.REVOKED) "license_revoked" else "license_expired",
            )
        }
    }

    /** What a finished verification does: unlock the home screen, or leave the app when it was refused. */
    fun onBioVerified(passed: Boolean) {
        if (passed) authenticationRequired.value = false else finish()
    }

    companion object {
        /** Opens the configuration list, where configurations are added, imported and selected. */
        @JvmStatic
        fun openProfileImport(activity: Activity, uri: Uri? = null) {
            activity.startActivity(Intent(activity, ConfigurationSelectionActivity::class.java).setData(uri))
        }
    }
}

/** Human-readable speed of [bytesPerSecond] for the home screen. */
internal fun Context.formatSpeed(bytesPerSecond: Long): String =
    Formatter.formatShortFileSize(this, bytesPerSecond) + "/s"
