/*
 * Keeps a set of Compose state holders that the control panel screen reads, and refreshes them by
 * polling the engine. Polling happens once in onCreate, once on each onResume, and then every five
 * seconds until onPause cancels the loop. syncValues pulls policy lists, configuration validity,
 * local IPs, runtime switches, controller details and Tailscale and MCP status, using defaults
 * when a read fails. For a running controller it derives the secret to show and the web console
 * URLs from the listen address. ExternalUiCache holds a process-wide web UI flag that is cleared
 * whenever the controller is found stopped.
 */
package com.calreza.chute

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.Controller.KLDiagnosticBundle
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTailscaleRuntimeManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import app.chute.core.ChuteCoreManager
import app.chute.core.ChutePolicyGroupOption
import app.chute.core.ChutePolicyOption
import app.chute.core.ChuteState
import app.chute.core.TailscaleRuntimeStatus
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.license.ProRequirement
import app.mcp.McpStateMonitor
import app.mcp.McpStatus
import app.ui5.WebConsoleInfo
import notice.NoticeMessage
import app.ui2.NoticeType
import config.SettingsStore
import app.language.LocaleSettings
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus

/**
 * Hosts the control panel screen. Each field is Compose state that ControlPanelScreen reads, and
 * syncValues refreshes them from the engine.
 */
class ControlPanelActivity : ComponentActivity() {

    /**
     * Set only in onCreate from the saved outbound mode; syncValues never writes it.
     */
    val ruleIndex = mutableIntStateOf(0)
    val activeProfile = mutableStateOf("")
    val mainEntries = mutableStateOf(emptyList<ChutePolicyOption>())
    val extraEntries = mutableStateOf(emptyList<ChutePolicyGroupOption>())
    val configValid = mutableStateOf(false)
    val localIps = mutableStateOf(emptyList<String>())
    val tunnelEnabled = mutableStateOf(false)
    val lanAccessRequested = mutableStateOf(false)
    val licensed = mutableStateOf(false)
    val httpServerEnabled     = mutableStateOf(false)
    val socksServerEnabled      = mutableStateOf(false)
    val dumpEnabled         = mutableStateOf(false)
    val mitmEnabled             = mutableStateOf(false)
    val sniffingEnabled            = mutableStateOf(false)
    /**
     * Starts true, but onCreate calls syncValues before setContent, so the screen first sees the
     * runtime's value.
     */
    val optimisticDnsEnabled    = mutableStateOf(true)
    val externalAccessEnabled      = mutableStateOf(false)
    val externalAccessAddress        = mutableStateOf("")
    /**
     * -1 whenever the external access address has no numeric port after its last colon.
     */
    val externalPort = mutableIntStateOf(-1)
    val controllerRunning = mutableStateOf(false)
    val controllerAddress = mutableStateOf("")
    /**
     * 0 when the controller is stopped or its address has no port in 1..65535.
     */
    val controllerPort = mutableIntStateOf(0)
    val controllerSecret = mutableStateOf("")
    val controllerLinks = mutableStateOf<WebConsoleInfo?>(null)
    val pendingFlag        = mutableStateOf(false)
    val externalUiEnabled  = mutableStateOf(false)
    val listenState      = mutableStateOf<McpStatus?>(null)
    val pendingToggle         = mutableStateOf(false)
    val pendingValue          = mutableStateOf<String?>(null)
    val pendingFlagB = mutableStateOf(false)
    internal val tailscaleStatus = mutableStateOf<TailscaleRuntimeStatus?>(null)
    val pendingFlagC = mutableStateOf(false)
    /**
     * Replaced by showToast; each message gets a fresh id, so repeating the same text still counts
     * as a new value.
     */
    val toastMessage = mutableStateOf<NoticeMessage?>(null)
    /** 非 null：未授权访问 Pro 功能时待展示的提示。 */
    val licenseAlert = mutableStateOf<ProRequirement?>(null)
    val tailscaleRunning = mutableStateOf(false)
    /** The open pickers: the global policy list, the Tailscale exit nodes, and the group whose members are listed. */
    val policyPickerVisible = mutableStateOf(false)
    val exitNodePickerVisible = mutableStateOf(false)
    val selectedPolicyGroup = mutableStateOf<ChutePolicyGroupOption?>(null)

    /** 周期刷新状态的循环任务；页面不可见时取消（onPause），返回前台重启（onResume）。 */
    private var statusJob: Job? = null
    /** Writes the runtime diagnostic bundle to the document the user picked. */
    val diagnosticExportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri == null) return@registerForActivityResult
        lifecycleScope.launch {
            // The bundle is built and written off the main thread; the notice is posted back on it.
            val written = withContext(Dispatchers.IO) {
                // runCatching turns any failure into written = false: building the bundle, opening
                // the stream, or a null stream.
                runCatching {
                    val archive = KLDiagnosticBundle.build(null).archive
                    // openOutputStream can return null; error() turns that into an exception, so
                    // it counts as a failure rather than an empty success.
                    contentResolver.openOutputStream(uri)?.use { it.write(archive) } ?: error("no output stream")
                }.isSuccess
            }
            showToast(getString(if (written) R.string.set_save_diagnostic_bundle_done else R.string.dash_export_failed), if (written) NoticeType.SUCCESS else NoticeType.FAIL)
        }
    }

    /** App 设置仓；onCreate 初始化。 */
    lateinit var settingsRepository: SettingsStore
        private set

    /** Pro 功能的许可门控；onCreate 初始化。 */
    private lateinit var licenseFeatureGate: ChuteLicenseGate

    /**
     * Wraps the base context in the app's chosen locale, so getString in this activity resolves
     * through it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    /**
     * The settings store and license gate must be assigned before syncValues runs, because
     * syncValues calls licenseFeatureGate.isLicensed and would throw on an unset lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsRepository = SettingsStore(this)
        licenseFeatureGate = ChuteLicenseGate(LicenseManager(this), LicenseRecordCodec.getInstance(this))
        // 注入引擎的平台标识，并只注册一次 MCP 服务状态变更通知。
        ChuteCoreManager.start(this, "android")
        // The shared flag is flipped atomically, so the MCP listener is registered once per
        // process even when the activity is recreated.
        if (McpStateMonitor.started.compareAndSet(false, true)) {
            KLNotificationCenter.register("KLMCPServerStateDidChangeNotification", McpStateMonitor)
        }
        // The saved mode's index in OutboundMode's order (an unknown saved name reads as RULE).
        ruleIndex.intValue = settingsRepository.outboundMode.ordinal
        syncValues()
        enableEdgeToEdge()
        setContent {
            ControlPanelScreen(this)
        }
    }

    override fun onResume() {
        super.onResume()
        syncValues()
        // Cancelling any previous loop first means at most one polling job exists at a time.
        statusJob?.cancel()
        // The loop runs on lifecycleScope, so syncValues stays on the main thread; its first pass
        // runs right after the sync above, then once every 5,000 ms.
        statusJob = lifecycleScope.launch {
            while (isActive) {
                syncValues()
                delay(5_000)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is not in the foreground; onResume starts a new loop.
        statusJob?.cancel()
        statusJob = null
    }

    fun syncValues() {
        ChuteCoreManager.refreshState()
        mainEntries.value = ChuteCoreManager.mainEntries()
        extraEntries.value = ChuteCoreManager.getSelectGroups(null)
        // Any exception while reading marks the configuration invalid; so does a configuration
        // with error lines.
        val configuration = runCatching { KLRunManager.getCurrentConfiguration() }.getOrNull()
        // A null result from a failed read and a configuration with any error lines both leave
        // configValid false.
        configValid.value = configuration != null && configuration.errorLines.isEmpty()
        localIps.value = runCatching { KLSystemNetwork.localIPs() }.getOrDefault(emptyList())
        val runtime = ChuteCoreManager.state.value
        tunnelEnabled.value = runtime.state == ChuteState.RUNNING
        lanAccessRequested.value = runCatching { KLRunManager.lanAccessRequested() }.getOrDefault(false)
        licensed.value = licenseFeatureGate.isLicensed()
        httpServerEnabled.value = runtime.httpServerEnabled
        socksServerEnabled.value = runtime.socksServerEnabled
        dumpEnabled.value = runtime.dumpEnabled
        mitmEnabled.value = runtime.mitmEnabled
        sniffingEnabled.value = runtime.sniffingEnabled
        optimisticDnsEnabled.value = runtime.optimisticDNS
        // The external access address is "host:port"; -1 while it names no port.
        externalPort.intValue = runtime.externalAccessAddress.substringAfterLast(':', "").toIntOrNull() ?: -1
        externalAccessEnabled.value = runtime.externalAccessEnabled
        externalAccessAddress.value = runtime.externalAccessAddress
        // 外部面板入口信息（地址 + 可用的 WebUI 链接）。
        val info = if (!KLControllerServer.running) {
            // Clearing the cache when the controller is found stopped makes the next running state
            // read the flag from the configuration again.
            ExternalUiCache.externalHttpUi = null
            ControllerInfo(false, "", false, "", null)
        } else {
            // The cached flag wins, then the shadow configuration's externalHTTPUI, then false if
            // neither is available or reading fails.
            val externalUi = ExternalUiCache.externalHttpUi
                ?: runCatching { KLRunManager.shadowConfiguration()?.externalHTTPUI }.getOrNull()
                ?: false
            val server = KLControllerServer
            val address = server.address
            val anonymousAccess = server.anonymousAccess
            // A secret is shown only when the server generated it and anonymous access is off;
            // every other case shows an empty string.
            val effectiveSecret = if (server.generatedSecret && !anonymousAccess) {
                server.effectiveSecret
            } else {
                ""
            }
            val links = if (externalUi) {
                val colon = address.lastIndexOf(':')
                // Links are built only when there is a secret or anonymous access, and the colon
                // is past index 0, so the host part is non-empty.
                if ((!effectiveSecret.isBlank() || anonymousAccess) && colon > 0) {
                    val port = address.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
                    if (port != null) {
                        // 通配监听地址改用回环地址；IPv6 地址加方括号。
                        val host = when (val listenHost = address.substring(0, colon)) {
                            "0.0.0.0", "[::]", "::", "*" -> "127.0.0.1"
                            else -> listenHost
                        }
                        // A bare IPv6 host such as "::1" becomes "[::1]". An address like
                        // "[::1]:9090" already yields "[::1]" and stays unchanged.
                        val urlHost = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
                        val baseUrl = "http://$urlHost:$port/"
                        val tokenUrl = if (effectiveSecret.isBlank()) {
                            baseUrl
                        } else {
                            val encoded = URLEncoder.encode(effectiveSecret, "UTF-8")
                            // URLEncoder uses form encoding, which writes a space as '+'. A
                            // literal '+' becomes %2B, so this replace only changes spaces. For
                            // example, "a b+c" encodes to "a+b%2Bc" and ends as "a%20b%2Bc".
                            baseUrl + "?token=" + encoded.replace("+", "%20")
                        }
                        WebConsoleInfo(baseUrl, tokenUrl)
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
            ControllerInfo(true, address, externalUi, effectiveSecret, links)
        }
        controllerRunning.value = info.running
        controllerAddress.value = info.address
        controllerPort.intValue = info.address.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 } ?: 0
        controllerSecret.value = info.token
        controllerLinks.value = info.webConsole
        externalUiEnabled.value = info.externalUi
        // Uses the engine's current policy name when it has one; otherwise the saved name, or the
        // saved display name if that is blank.
        activeProfile.value = ChuteCoreManager.currentPolicyName()
            ?: settingsRepository.selectedGlobalPolicyName.ifBlank { settingsRepository.selectedGlobalPolicyShownName }
        // Tailscale 运行态：无活动实例或处于 idle 时为 null。
        tailscaleStatus.value = runCatching {
            // With no active factory the status is null and the snapshot is never read.
            val factory = KLTailscaleRuntimeManager.INSTANCE.activeFactory() ?: return@runCatching null
            val snapshot = KLTailscaleRuntimeManager.INSTANCE.statusSnapshot()
            // A missing or non-string state counts as idle, which also makes the status null.
            val state = snapshot["state"] as? String ?: "idle"
            if (state == "idle") return@runCatching null
            // If listing nodes fails, the node list is empty, so both the online count and the
            // total are 0.
            val nodes = runCatching { factory.engine.nodeSummaries() }.getOrDefault(emptyList())
            val ready = snapshot["isReady"] as? Boolean ?: false
            val exitNode = snapshot["exitNode"] as? String ?: ""
            // The RTT is -1.0 when the snapshot has no numeric value for it.
            val homeDerpRttMillis = (snapshot["homeDERPRTTMillis"] as? Number)?.toDouble() ?: -1.0
            val onlineCount = nodes.count { it.online }
            TailscaleRuntimeStatus(state, ready, exitNode, homeDerpRttMillis, onlineCount, nodes.size, nodes)
        }.getOrNull()
        // This flag comes from the VPN controller's state, not from the Tailscale snapshot above.
        tailscaleRunning.value = VpnController.stateStore.value.status == VpnStatus.RUNNING
        // MCP 监听态：仅在引擎运行时读取，否则为 null。
        listenState.value = if (tailscaleRunning.value) McpStateMonitor.fetchPresentation()?.let {
            if (it.running) McpStatus.Running else if (it.configured) McpStatus.NotListening else McpStatus.NotConfigured
        } else null
    }

    fun showToast(message: String, type: NoticeType) {
        toastMessage.value = NoticeMessage(type, message, 1.6f, System.nanoTime().toString())
    }

    companion object {
        const val DEFAULT_TAB_INDEX = 0

        @JvmStatic
        fun initPolicyFactories(activity: ControlPanelActivity) {
            KLRunManager.pingSupport = true
            for (factory in KLPolicyManager.selectablePolicyFactories) {
                factory.afterInit()
            }
            for (factory in KLPolicyManager.selectablePolicyGroupFactories) {
                factory.afterInit()
            }
            activity.lifecycleScope.launch {
                activity.syncValues()
            }
        }

        /** 已授权返回 true；否则记下待展示的 Pro 提示并返回 false。 */
        @JvmStatic
        fun checkFeatureGate(activity: ControlPanelActivity, featureKey: String, featureLabel: String): Boolean {
            // When licensed, returns true and leaves licenseAlert unchanged.
            if (activity.licenseFeatureGate.isLicensed()) {
                return true
            }
            // Records which feature was refused, so the screen can show the Pro prompt; the caller
            // should act on the false result.
            activity.licenseAlert.value = ProRequirement(featureLabel, featureKey)
            return false
        }
    }
}

/** What the control panel shows of the HTTP controller: whether it runs, its address, whether the web UI is on, the secret to show and the web console links. */
data class ControllerInfo(
    val running: Boolean,
    val address: String,
    val externalUi: Boolean,
    val token: String,
    val webConsole: WebConsoleInfo?,
)

/** Whether the running controller serves the web UI, as last started from the control panel; null until then. */
object ExternalUiCache {
    /**
     * Volatile, so a value written on another thread is seen by the next syncValues on the main
     * thread.
     */
    @Volatile
    var externalHttpUi: Boolean? = null
}
