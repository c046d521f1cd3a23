package app.chute.core

import android.content.Context
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSelectAdapterFactory
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Manager.KLDumpManager
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app's one way into the engine: sets up its paths, runs and stops a configuration for the
 * services, switches the outbound mode and the selected policies, and publishes what the engine
 * runs as a [ChuteRuntimeSnapshot].
 */
object ChuteCoreManager {
    private val mutableState = MutableStateFlow(ChuteRuntimeSnapshot())
    val state: StateFlow<ChuteRuntimeSnapshot> = mutableState.asStateFlow()

    @Volatile
    var sessionId: String? = null
        private set

    @Volatile
    private var callback: (() -> Unit)? = null

    /**
     * Gives the engine its directories under the app's files and cache folders, once per
     * process; later calls keep the first paths.
     */
    @Synchronized
    fun start(context: Context, platform: String) {
        if (KLRunManager.globalPath != null) return
        val appContext = context.applicationContext
        KLRunManager.globalPath = KLPath(platform).apply {
            configContentPath(File(appContext.filesDir, "klnekit").absolutePath)
            configTmpPath(appContext.cacheDir.absolutePath)
            configShareParentPath(File(appContext.filesDir, "klnekit-share").absolutePath)
            ensureDirectories()
        }
    }

    /** Ties the next run to the app's session [id] (the session store's run id). */
    fun markSession(context: Context, id: String) {
        start(context, "android")
        sessionId = id
    }

    /** [listener] runs whenever the published state changes, until [release]. */
    fun registerCallback(listener: () -> Unit) {
        callback = listener
    }

    /**
     * Runs [configuration] (a reload when the engine already runs), then applies the outbound
     * mode and selects the global policy [selectedPolicy] when the configuration has it.
     */
    @Synchronized
    fun applyConfiguration(
        configuration: KLConfiguration,
        selectedPolicy: String,
        selectedPolicyName: String,
        outboundMode: OutboundMode,
    ) {
        if (KLRunManager.running) {
            KLRunManager.reloadWithConfiguration(configuration)
        } else {
            KLRunManager.startWithConfiguration(configuration)
        }
        KLRunManager.setOutboundMode(outboundMode.engineMode)
        if (selectedPolicy.isNotBlank()) selectGlobalPolicy(selectedPolicy, selectedPolicyName)
        refreshState()
    }

    /** Stops the engine and forgets the session and the listener. */
    @Synchronized
    fun release() {
        callback = null
        sessionId = null
        stop()
    }

    @Synchronized
    fun stop() {
        if (KLRunManager.running) KLRunManager.stop()
        refreshState()
    }

    fun applyOutboundMode(mode: OutboundMode) {
        KLRunManager.setOutboundMode(mode.engineMode)
        refreshState()
    }

    /** The name of the policy global mode goes through, null while none is selected. */
    fun currentPolicyName(): String? =
        KLPolicyManager.selectPolicyFactory?.name?.takeIf { it.isNotBlank() }

    /** What the engine dumped for connection [id]: what it sent when [sent], else what it received. */
    fun readDumpData(id: Int, sent: Boolean): ByteArray? =
        if (sent) KLDumpManager.readSendData(id) else KLDumpManager.readReceiveData(id)

    /** True while the current Wi-Fi network grants SSID access (the configuration's SSID policy groups). */
    fun isSsidAccessActive(): Boolean = KLRunManager.running && KLSystemNetworkManager.isOnWifi()

    private fun selectableFactories(): List<KLAdapterFactory> =
        KLPolicyManager.selectablePolicyFactories + KLPolicyManager.selectablePolicyGroupFactories

    /** True when a policy or policy group named [name] can be selected for global mode. */
    fun isPolicyAvailable(name: String, shownName: String): Boolean =
        selectableFactories().any { it.name == name || it.name == shownName }

    /** Makes [name] the global policy; false when the running configuration has no such policy. */
    fun selectGlobalPolicy(name: String, shownName: String): Boolean {
        val factory = selectableFactories().firstOrNull { it.name == name }
            ?: selectableFactories().firstOrNull { it.name == shownName }
            ?: return false
        KLPolicyManager.selectPolicyFactory = factory
        refreshState()
        return true
    }

    /**
     * The policies and policy groups global mode can go through, in configuration order, with the
     * current global policy selected.
     */
    fun mainEntries(): List<ChutePolicyOption> {
        val selected = KLPolicyManager.selectPolicyFactory?.name
        return selectableFactories().map { factory ->
            val ping = factory.ping.takeIf { it > 0f }
            ChutePolicyOption(factory.name, factory.name, ping, factory.name == selected, ping)
        }
    }

    /** The select groups of the running configuration; [name] limits the list to that group. */
    fun getSelectGroups(name: String?): List<ChutePolicyGroupOption> =
        KLPolicyManager.selectablePolicyGroupFactories
            .filterIsInstance<KLSelectAdapterFactory>()
            .filter { name == null || it.name == name }
            .map { group ->
                val options = group.selectableFactories().mapIndexed { index, option ->
                    val ping = option.ping.takeIf { it > 0f }
                    ChutePolicyOption(option.name, option.name, ping, index == group.selectedIndex, ping)
                }
                ChutePolicyGroupOption(group.name, group.selectedIndex, ArrayList(options))
            }

    /** Selects option [index] of the select group [groupName]; false when there is no such option. */
    fun selectGroupIndex(index: Int, groupName: String): Boolean {
        val group = KLPolicyManager.selectablePolicyGroupFactories
            .filterIsInstance<KLSelectAdapterFactory>()
            .firstOrNull { it.name == groupName } ?: return false
        if (index !in group.selectableFactories().indices) return false
        group.selectedIndex = index
        refreshState()
        return true
    }

    /** Publishes what the engine runs now and tells the registered listener. */
    fun refreshState() {
        val running = KLRunManager.running
        val selected = KLPolicyManager.selectPolicyFactory?.name.orEmpty()
        val mode = OutboundMode.entries.firstOrNull { it.engineMode == KLPolicyManager.outboundMode }
            ?: OutboundMode.RULE
        mutableState.value = mutableState.value.copy(
            state = if (running) ChuteState.RUNNING else ChuteState.STOPPED,
            traffic = if (running) {
                TrafficState(
                    KLTrafficManager.INSTANCE.globalTx,
                    KLTrafficManager.INSTANCE.globalRx,
                    KLTrafficManager.INSTANCE.globalTxSpeed,
                    KLTrafficManager.INSTANCE.globalRxSpeed,
                )
            } else {
                TrafficState()
            },
            selectedPolicy = selected,
            selectedPolicyName = selected.ifBlank { "--" },
            outboundMode = mode,
            httpServerEnabled = running && KLRunManager.httpPort > 0,
            socksServerEnabled = running && KLRunManager.socksPort > 0,
            dumpEnabled = running && KLRunManager.recordTraffic,
            sniffingEnabled = running && KLRunManager.sniffingEnabled,
            optimisticDNS = KLRunManager.optimisticDNS,
            mitmEnabled = running && KLRunManager.mitmEnabled,
            externalAccessEnabled = KLRunManager.externalAccessEnabled,
            externalAccessAddress = KLRunManager.externalAccessAddress,
        )
        callback?.invoke()
    }
}
