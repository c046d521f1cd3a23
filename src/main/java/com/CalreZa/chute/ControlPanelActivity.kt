package com.calreza.chute

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.lifecycleScope
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTailscaleRuntimeManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import config.ConfigValidator
import config.ExternalUiCache
import core.ChuteFacade
import core.ProfileEntry
import core.RuleMode
import app.chute.core.TailscaleRuntimeStatus
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.license.ProRequirement
import app.mcp.McpStateMonitor
import mcp.McpStatus
import notice.NoticeMessage
import app.ui2.NoticeType
import panel.CopysetController
import settings.AppSettings
import ui.ControlPanelContent
import ui.ControllerInfo
import ui.WebConsoleLinks
import util.LocaleWrapper
import app.callbacks2.VpnController
import vpn.VpnStatus

/**
 * Hosts the control panel screen. Each field is Compose state that ControlPanelContent reads, and
 * syncValues refreshes them from the engine.
 */
class ControlPanelActivity : ComponentActivity() {

    val ruleIndex = mutableIntStateOf(0)
    val activeProfile = mutableStateOf("")
    val mainEntries = mutableStateOf(emptyList<ProfileEntry>())
    val extraEntries = mutableStateOf(emptyList<ProfileEntry>())
    val configValid = mutableStateOf(false)
    val localIps = mutableStateOf(emptyList<String>())
    val tunnelEnabled = mutableStateOf(false)
    val lanAccessRequested = mutableStateOf(false)
    val licensed = mutableStateOf(false)
    val featureFlagG     = mutableStateOf(false)
    val featureFlagH      = mutableStateOf(false)
    val featureFlagI         = mutableStateOf(false)
    val featureFlagK             = mutableStateOf(false)
    val featureFlagL            = mutableStateOf(false)
    val featureFlagM    = mutableStateOf(true)
    val featureFlagN      = mutableStateOf(false)
    val featureText        = mutableStateOf("")
    val externalPort = mutableIntStateOf(-1)
    val controllerRunning = mutableStateOf(false)
    val controllerAddress = mutableStateOf("")
    val controllerPort = mutableIntStateOf(0)
    val controllerSecret = mutableStateOf("")
    val controllerLinks = mutableStateOf<WebConsoleLinks?>(null)
    val pendingFlag        = mutableStateOf(false)
    val externalUiEnabled  = mutableStateOf(false)
    val listenState      = mutableStateOf<McpStatus?>(null)
    val pendingToggle         = mutableStateOf(false)
    val pendingValue          = mutableStateOf<String?>(null)
    val pendingFlagB = mutableStateOf(false)
    val tailscaleStatus = mutableStateOf<TailscaleRuntimeStatus?>(null)
    val pendingFlagC = mutableStateOf(false)
    val toastMessage = mutableStateOf<NoticeMessage?>(null)
    /** 非 null：未授权访问 Pro 功能时待展示的提示。 */
    val licenseAlert = mutableStateOf<ProRequirement?>(null)
    val tailscaleRunning = mutableStateOf(false)
    val flowController = CopysetController(this, toastMessage) { }

    /** 周期刷新状态的循环任务；页面不可见时取消（onPause），返回前台重启（onResume）。 */
    private var statusJob: Job? = null
    /** 随 onResume 启动、onPause 取消的设置监听任务。 */
    private var settingsJob: Job? = null
    /** App 设置仓；onCreate 初始化。 */
    private lateinit var settingsRepository: AppSettings

    /** Pro 功能的许可门控；onCreate 初始化。 */
    private lateinit var licenseFeatureGate: ChuteLicenseGate

    override fun attachBaseContext(newBase: Context) {
        // The locale is wrapped before super so that resources resolve in the chosen language.
        super.attachBaseContext(LocaleWrapper.attach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsRepository = AppSettings(this)
        licenseFeatureGate = ChuteLicenseGate(LicenseManager(this), LicenseRecordCodec.read(this))
        // 注入引擎的平台标识，并只注册一次 MCP 服务状态变更通知。
        ChuteFacade.setPlatform(this, "android")
        // compareAndSet lets only the first call register, so a recreated activity does not add a
        // second observer.
        if (McpStateMonitor.started.compareAndSet(false, true)) {
            KLNotificationCenter.register("KLMCPServerStateDidChangeNotification", McpStateMonitor)
        }
        val ruleMode = settingsRepository.outboundMode()
        // A saved mode that is not in RuleMode.modes falls back to the RULE index.
        val idx = RuleMode.modes.indexOf(ruleMode).takeIf { it >= 0 }
            ?: RuleMode.modes.indexOf(RuleMode.RULE)
        ruleIndex.intValue = idx
        // Filled before setContent so the first frame already shows engine state.
        syncValues()
        enableEdgeToEdge()
        setContent {
            ControlPanelContent(this)
        }
    }

    override fun onResume() {
        super.onResume()
        syncValues()
        // The old loop is cancelled first, so only one polling loop is ever running.
        statusJob?.cancel()
        statusJob = lifecycleScope.launch {
            while (isActive) {
                syncValues()
                delay(5_000)
            }
        }
        settingsJob?.cancel()
        settingsJob = lifecycleScope.launch {
            // snapshotFlow emits the current value, then emits again only when snapshot state read
            // in the block changes to a different value.
            snapshotFlow { settingsRepository.lanAccessRequested() }
                .collect { lanAccessRequested.value = it }
        }
    }

    override fun onPause() {
        super.onPause()
        statusJob?.cancel()
        statusJob = null
        settingsJob?.cancel()
        settingsJob = null
    }

    /**
     * Reads engine state into the fields. Calls that may throw are wrapped in runCatching so that
     * one failure leaves a default value and the rest are still refreshed.
     */
    fun syncValues() {
        mainEntries.value = ChuteFacade.mainEntries()
        extraEntries.value = ChuteFacade.extraEntries(null)
        // Any exception, whether reading or validating, marks the configuration invalid.
        val configuration = runCatching { KLRunManager.currentConfiguration }.getOrNull()
        configValid.value = if (configuration == null) {
            false
        } else {
            runCatching {
                ConfigValidator.isValid(
                    configuration.policies.map { it.name },
                    configuration.policyGroups,
                    configuration.rules.asSequence().map { it.policy },
                )
            }.getOrDefault(false)
        }
        localIps.value = runCatching { KLSystemNetwork.localIPs() }.getOrDefault(emptyList())
        tunnelEnabled.value = ChuteFacade.tunnelEnabled()
        lanAccessRequested.value = runCatching { KLRunManager.lanAccessRequested() }.getOrDefault(false)
        licensed.value = licenseFeatureGate.licensed()
        featureFlagG.value = ChuteFacade.runtimeState.value.httpEnabled
        featureFlagH.value = ChuteFacade.runtimeState.value.socksEnabled
        featureFlagI.value = ChuteFacade.runtimeState.value.dumpEnabled
        featureFlagK.value = ChuteFacade.runtimeState.value.mitmEnabled
        featureFlagL.value = ChuteFacade.runtimeState.value.sniffingEnabled
        featureFlagM.value = ChuteFacade.runtimeState.value.optimisticDnsEnabled
        externalPort.intValue = runCatching { KLRunManager.externalAccessPort }.getOrDefault(-1)
        featureFlagN.value = ChuteFacade.runtimeState.value.toggle
        featureText.value = ChuteFacade.runtimeState.value.text
        // 外部面板入口信息（地址 + 可用的 WebUI 链接）。
        val info = if (!KLControllerServer.running) {
            // Clearing the cache while the server is stopped makes the next start read the flag
            // again.
            ExternalUiCache.externalHttpUi = null
            ControllerInfo(false, "", false, "", null)
        } else {
            // The order is the cached flag, then the shadow configuration, then false. A failing
            // read also counts as false.
            val externalUi = ExternalUiCache.externalHttpUi
                ?: runCatching { KLRunManager.shadowConfiguration()?.externalHTTPUI }.getOrNull()
                ?: false
            val server = KLControllerServer
            val address = server.address
            val anonymousAccess = server.anonymousAccess
            // The secret is shown only when the server generated it and anonymous access is off.
            // Otherwise the token is empty.
            val effectiveSecret = if (server.generatedSecret && !anonymousAccess) {
                server.effectiveSecret
            } else {
                ""
            }
            val links = if (externalUi) {
                val colon = address.lastIndexOf(':')
                // Links are built only when there is a token to pass or none is needed. colon > 0
                // rules out an address with an empty host, such as ":9090".
                if ((!effectiveSecret.isBlank() || anonymousAccess) && colon > 0) {
                    // An unparseable or out-of-range port, such as "0" or "70000", yields no
                    // links.
                    val port = address.substring(colon + 1).toIntOrNull()?.takeIf { it in 1..65535 }
                    if (port != null) {
                        // 通配监听地址改用回环地址；IPv6 地址加方括号。
                        val host = when (val listenHost = address.substring(0, colon)) {
                            "0.0.0.0", "[::]", "::", "*" -> "127.0.0.1"
                            else -> listenHost
                        }
                        // A bare IPv6 host needs brackets in a URL, so "::1" becomes "[::1]". A
                        // host split from "[::1]:9090" is already bracketed and is left as is.
                        val urlHost = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
                        val baseUrl = "http://$urlHost:$port/"
                        val tokenUrl = if (effectiveSecret.isBlank()) {
                            baseUrl
                        } else {
                            val encoded = URLEncoder.encode(effectiveSecret, "UTF-8")
                            // URLEncoder does form encoding and turns a space into '+', which a
                            // query value may read back as a literal plus. Rewriting it gives "a
                            // b" → "a+b" → "a%20b". A real '+' in the secret is already "%2B", so
                            // it is unaffected.
                            baseUrl + "?token=" + encoded.replace("+", "%20")
                        }
                        WebConsoleLinks(baseUrl, tokenUrl)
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
        activeProfile.value = ChuteFacade.activeProfileName()
            ?: settingsRepository.primaryProfile().ifBlank { settingsRepository.defaultProfile() }
        // Tailscale 运行态：无活动实例或处于 idle 时为 null。
        tailscaleStatus.value = runCatching {
            // If there is no active factory, the status is null.
            val factory = KLTailscaleRuntimeManager.activeFactory() ?: return@runCatching null
            val snapshot = KLTailscaleRuntimeManager.statusSnapshot()
            val state = snapshot["state"] as? String ?: "idle"
            if (state == "idle") return@runCatching null
            // If the node list can't be read, the online and total counts are 0.
            val nodes = runCatching { factory.engine.nodeSummaries() }.getOrDefault(emptyList())
            val ready = snapshot["isReady"] as? Boolean ?: false
            val exitNode = snapshot["exitNode"] as? String ?: ""
            // -1.0 means no RTT was reported.
            val homeDerpRttMillis = (snapshot["homeDERPRTTMillis"] as? Number)?.toDouble() ?: -1.0
            val onlineCount = nodes.count { it.online }
            TailscaleRuntimeStatus(state, ready, exitNode, homeDerpRttMillis, onlineCount, nodes.size, nodes)
        }.getOrNull()
        tailscaleRunning.value = VpnController.state.value.status == VpnStatus.RUNNING
        // MCP 监听态：仅在引擎运行时读取，否则为 null。
        listenState.value = if (tailscaleRunning.value) McpStateMonitor.fetchPresentation()?.let {
            if (it.running) McpStatus.Running else if (it.configured) McpStatus.NotListening else McpStatus.NotConfigured
        } else null
    }

    fun showToast(message: String, type: NoticeType) {
        // The nanoTime string gives each notice a distinct value, even when the type and text
        // repeat.
        toastMessage.value = NoticeMessage(type, message, 1.6f, System.nanoTime().toString())
    }

    companion object {
        const val DEFAULT_TAB_INDEX = 0

        @JvmStatic
        fun initPolicyFactories(activity: ControlPanelActivity) {
            KLRunManager.setPingSupport(true)
            for (factory in KLPolicyManager.selectablePolicyFactories) {
                factory.afterInit()
            }
            for (factory in KLPolicyManager.selectablePolicyGroupFactories) {
                factory.afterInit()
            }
            // This runs on the main thread through lifecycleScope and is dropped if the activity
            // is destroyed first.
            activity.lifecycleScope.launch {
                activity.syncValues()
            }
        }

        /** 已授权返回 true；否则记下待展示的 Pro 提示并返回 false。 */
        @JvmStatic
        fun checkFeatureGate(activity: ControlPanelActivity, featureKey: String, featureLabel: String): Boolean {
            if (activity.licenseFeatureGate.licensed()) {
                return true
            }
            // The false return is paired with a pending alert for the UI to show.
            activity.licenseAlert.value = ProRequirement(featureKey, featureLabel)
            return false
        }
    }
}
