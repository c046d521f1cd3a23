package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentity
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentityKind
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.util.ServiceLoader

/**
 * Tracks the current network identity and applies SSID Setting entries. The timer polls the
 * active [KLSystemNetworkProvider] once a minute, and [refreshNetworkState] forces a check.
 * Matching `dns-server`/`encrypted-dns-server` overrides are driven into [KLDNSManager]; a later
 * `suspend false` clears an earlier suspend. Tests simulate a network change with
 * [setIdentityOverride], which bypasses the provider.
 */
object KLSystemNetworkManager : KLTimerDelegate {
    private const val POLL_INTERVAL_SECONDS = 60f

    private val lock = Any()
    private val entries = mutableListOf<KLSSIDSuspend>()
    private var identity: KLNetworkIdentity = KLNetworkIdentity.unknown()
    private var override: KLNetworkIdentity? = null
    private var appliedIdentityKey: String? = null
    private var entriesGeneration = 0L
    private var appliedEntriesGeneration = -1L
    private var overrideApplied = false
    private var appliedOverrideSignature: String? = null
    private var suspendActive = false
    private var suspendEntry: KLSSIDSuspend? = null
    private var lastChecked: Float = 0f
    private var probeGeneration: Long = 0L
    // Serializes publishing and entry application so results are applied in check order.
    private val publishLock = Any()

    /** Discovers provider implementations; the first one found becomes the default provider. */
    var systemNetworkProviderLoader: () -> Sequence<KLSystemNetworkProvider> = {
        ServiceLoader.load(KLSystemNetworkProvider::class.java).asSequence()
    }

    /**
     * Active strategy used to sample the network state. Defaults to the first provider found by
     * [systemNetworkProviderLoader], else [KLUnavailableSystemNetworkProvider]. Setting it
     * re-checks the network.
     */
    var provider: KLSystemNetworkProvider = defaultProvider()
        set(value) {
            field = value
            refreshNetworkState()
        }

    /**
     * This also supplies the initial provider value, which does not go through the setter, so no
     * network check runs during object setup.
     */
    private fun defaultProvider(): KLSystemNetworkProvider {
        val found = try {
            systemNetworkProviderLoader().firstOrNull()
        } catch (e: Throwable) {
            if (e is Error && e !is java.util.ServiceConfigurationError) throw e
            KLLogWarning { "System network provider discovery failed: ${e.message}" }
            null
        }
        return found ?: KLUnavailableSystemNetworkProvider()
    }

    /** Restores the service-loader lookup and reinstalls the default provider. */
    fun resetProvider() {
        // The loader is restored first so that defaultProvider() below uses the ServiceLoader
        // lookup and not a replaced loader.
        systemNetworkProviderLoader = {
            ServiceLoader.load(KLSystemNetworkProvider::class.java).asSequence()
        }
        provider = defaultProvider()
    }

    /** Installs an Android-backed provider for the given context. */
    fun installAndroidProvider(context: Any) {
        provider = KLAndroidSystemNetworkProvider(context)
    }

    /** Installs the macOS provider. */
    fun installMacOSProvider() {
        provider = KLMacOSSystemNetworkProvider()
    }

    /** Reinstalls the default provider. */
    fun installDefaultProvider() {
        provider = defaultProvider()
    }

    fun currentIdentity(): KLNetworkIdentity = synchronized(lock) { identity }

    /** Current SSID; `null` when not on Wi-Fi or unknown. */
    fun SSID(): String? = currentIdentity().SSID

    /** Current BSSID; `null` when not on Wi-Fi or unknown. */
    fun BSSID(): String? = currentIdentity().BSSID

    fun isOnWifi(): Boolean = currentIdentity().onWifi

    /**
     * True while a strict SSID Setting `suspend true` entry matches the active network.
     */
    fun suspendActive(): Boolean = synchronized(lock) { suspendActive }

    /** Returns the active matching `suspend true` entry, if any. */
    internal fun activeSuspendEntry(): KLSSIDSuspend? = synchronized(lock) { if (suspendActive) suspendEntry else null }

    /** Snapshot of every registered SSID Setting entry, in registration order. */
    internal fun currentSuspends(): List<KLSSIDSuspend> = synchronized(lock) { entries.toList() }

    /** Returns the identity set by [setIdentityOverride], if any. */
    fun identityOverride(): KLNetworkIdentity? = synchronized(lock) { override }

    /** Fills unset network fields of [session] from the current identity. */
    fun populateSession(session: KLConnectSession) {
        val current = currentIdentity()
        // Only null session fields are filled; values the session already holds are kept.
        if (session.networkType == null) current.typeName?.let { session.networkType = it }
        if (session.wifiSSID == null) current.SSID?.let { session.wifiSSID = it }
        if (session.wifiBSSID == null) current.BSSID?.let { session.wifiBSSID = it }
        if (session.routerIP == null) current.routerIP?.let { session.routerIP = it }
    }

    /** Appends an SSID Setting entry; it is applied on the next network check. */
    internal fun addSSIDSuspend(suspend: KLSSIDSuspend) {
        synchronized(lock) {
            entries += suspend
            entriesGeneration += 1
        }
    }

    /** Removes all SSID Setting entries; the change is applied on the next network check. */
    fun cleanAll() {
        synchronized(lock) {
            entries.clear()
            entriesGeneration += 1
        }
    }

    /**
     * Replaces the current identity (test and diagnostic helper; `null` reverts to real
     * probing) and re-checks the network.
     */
    fun setIdentityOverride(override: KLNetworkIdentity?) {
        // The override is stored under the lock, but the re-check runs outside it because
        // checkNetwork takes the lock itself.
        synchronized(lock) { this.override = override }
        refreshNetworkState()
    }

    /** Force an immediate re-check regardless of interval. */
    fun refreshNetworkState() {
        checkNetwork(KLTimerManager.time, force = true)
    }

    /** Called by the timer once per second. */
    override fun onSecondPassed(seconds: Float) {
        checkNetwork(seconds, force = false)
    }

    private fun checkNetwork(seconds: Float, force: Boolean) {
        val overrideIdentity: KLNetworkIdentity?
        val generation: Long
        synchronized(lock) {
            // Inside the lock, a timer tick checks at most once every 60 seconds. lastChecked
            // starts at 0, so the first timer-driven check happens once the time reaches 60.
            if (!force && seconds - lastChecked < POLL_INTERVAL_SECONDS) return
            lastChecked = seconds
            probeGeneration += 1
            generation = probeGeneration
            overrideIdentity = override
        }
        // A forced check also drops the physical network cache before probing. An override
        // bypasses the provider entirely.
        publishIdentity(overrideIdentity ?: probeIdentity(invalidatePhysicalCache = force), generation)
    }

    /**
     * Asks the active provider for each field. SSID and BSSID are only read on Wi-Fi and the
     * cellular type only on cellular; a failing provider call counts as a missing value.
     */
    private fun probeIdentity(invalidatePhysicalCache: Boolean): KLNetworkIdentity {
        if (invalidatePhysicalCache) {
            KLSystemNetwork.invalidatePhysicalNetworkCache()
        }
        val p = provider
        // Both an unrecognized type and a failing call map to Unknown, which then yields an
        // identity with only the router address.
        val kind = runCatching { KLNetworkIdentityKind.forSystemType(p.networkType()) }
            .getOrDefault(KLNetworkIdentityKind.Unknown)
        val router = runCatching { p.routerIP() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        if (kind == KLNetworkIdentityKind.Cellular) {
            val cellularType = runCatching { p.cellularType() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            return KLNetworkIdentity.of(kind, cellularType = cellularType, routerIP = router)
        }
        if (kind != KLNetworkIdentityKind.WiFi) {
            return KLNetworkIdentity.of(kind, routerIP = router)
        }
        val ssid = runCatching { normalizeSSID(p.ssid()) }.getOrNull()
        val bssid = runCatching { p.bssid() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        return KLNetworkIdentity.of(KLNetworkIdentityKind.WiFi, SSID = ssid, BSSID = bssid, routerIP = router)
    }

    private fun publishIdentity(resolved: KLNetworkIdentity, generation: Long) = synchronized(publishLock) {
        val identityChanged: Boolean
        synchronized(lock) {
            // A probe runs outside the lock, so a newer check may start meanwhile. Only the result
            // of the latest check is published; older results are dropped without touching the
            // identity or entries.
            if (generation != probeGeneration) return
            val old = identity
            identityChanged = resolved.key != old.key
            identity = resolved
        }
        if (identityChanged) {
            KLLogInfo { "Network identity: ${KLLogManager.redactedString(resolved.toString(), 160)}" }
            KLNotificationCenter.post(
                "KLNetworkIdentityChangedNotification",
                mapOf("identity" to resolved),
            )
        }
        // This runs even when the identity is unchanged, so entries added since the last check
        // take effect on the next check.
        applyEntries(resolved)
    }

    /** Applies matching SSID Setting entries; skips work when neither identity nor entries changed. */
    private fun applyEntries(identity: KLNetworkIdentity) {
        val snapshot: List<KLSSIDSuspend>
        val generation: Long
        synchronized(lock) {
            // This skips work only when both the identity key and the entries generation match the
            // last applied pair. appliedEntriesGeneration starts at -1, so the first call always
            // applies.
            if (identity.key == appliedIdentityKey && entriesGeneration == appliedEntriesGeneration) return
            appliedIdentityKey = identity.key
            appliedEntriesGeneration = entriesGeneration
            generation = entriesGeneration
            snapshot = entries.toList()
        }
        var suspend = false
        var target: KLSSIDSuspend? = null
        var matchedSelector: String? = null
        var dhcp: List<String>? = null
        var encrypted: List<String>? = null
        var encryptedOff = false
        var hasOverride = false
        // Matching entries are folded in registration order, so a later match overrides an earlier
        // one. A later `suspend false` clears both the flag and the target.
        for (entry in snapshot) {
            if (!entry.matches(identity)) continue
            if (entry.suspendSpecified) {
                suspend = entry.suspend
                target = if (entry.suspend) entry else null
            }
            if (entry.overridesDNS) {
                matchedSelector = entry.selector ?: entry.networkSelector?.text
                entry.dnsServers?.takeIf(List<*>::isNotEmpty)?.let { dhcp = it }
                if (entry.encryptedDNSOff) {
                    encryptedOff = true
                    encrypted = null
                } else {
                    // An entry that neither turns encrypted DNS off nor lists encrypted servers
                    // leaves the encrypted values from earlier entries in place. It does not set
                    // hasOverride, although any dns-server list it has was already taken.
                    val servers = entry.encryptedDNSServers?.takeIf(List<*>::isNotEmpty) ?: continue
                    encryptedOff = false
                    encrypted = servers
                }
                hasOverride = true
            }
        }
        val display = if (identity.onWifi) {
            identity.SSID?.let { KLLogManager.redactedString(it, 64) } ?: "Wi-Fi"
        } else {
            identity.typeName ?: "unknown network"
        }
        // A non-empty dns-server list alone is enough to make the override active.
        val overrideActive = !dhcp.isNullOrEmpty() || hasOverride
        // The signature detects changes between successive overrides.
        val overrideSignature = if (overrideActive) {
            (dhcp?.joinToString(",") ?: "") + "|" +
                (encrypted?.joinToString(",") ?: "") + "|" + encryptedOff
        } else null
        // When no override is active, this reports a change only if one was applied before, so the
        // clear and the expire run once per removal.
        val overrideChanged = synchronized(lock) {
            if (!overrideActive) {
                val was = overrideApplied
                overrideApplied = false
                appliedOverrideSignature = null
                was
            } else {
                // Example: dhcp [a, b], no encrypted list and not off gives "a,b||false". An
                // unchanged signature means the sink is not called again.
                val changed = !overrideApplied || overrideSignature != appliedOverrideSignature
                overrideApplied = true
                appliedOverrideSignature = overrideSignature
                changed
            }
        }
        if (overrideChanged) {
            if (!overrideActive) {
                KLLogInfo { "SSID Setting: no DNS override for $display" }
                dnsOverrideClear()
            } else {
                KLLogInfo {
                    val selector = KLLogManager.redactedString(matchedSelector ?: "", 64)
                    val dhcpText = dhcp?.joinToString(", ") ?: "<configured>"
                    val encryptedText = if (encryptedOff) "off"
                        else encrypted?.joinToString(", ") ?: "<configured>"
                    "SSID Setting $selector matched $display: dns-server=$dhcpText " +
                        "encrypted-dns-server=$encryptedText (generation $generation)"
                }
                dnsOverrideSink(dhcp, encrypted, encryptedOff)
            }
            // Cached DNS records are expired after every override change.
            dnsExpire()
        }
        val transitioned = synchronized(lock) {
            // While suspended, a switch to a different matching entry also counts as a transition.
            // Entries are compared by reference, not equality.
            val transitioned = suspend != suspendActive || (suspend && target !== suspendEntry)
            suspendActive = suspend
            suspendEntry = if (suspend) target else null
            transitioned
        }
        if (transitioned) {
            // The selector is empty when suspend turns inactive, because target is null then.
            val selectorText = target?.selector ?: target?.networkSelector?.text ?: ""
            KLLogNotify {
                "SSID Setting suspend ${if (suspend) "active" else "inactive"} for $display" +
                    if (suspend) " (${KLLogManager.redactedString(selectorText, 64)})" else ""
            }
            KLNotificationCenter.post(
                "KLSSIDSuspendStateChangedNotification",
                buildMap<String, Any> {
                    put("active", suspend)
                    if (suspend) put("selector", selectorText)
                },
            )
        }
    }

    /** Trims the SSID, strips surrounding quotes and maps blank or placeholder values to `null`. */
    internal fun normalizeSSID(raw: String?): String? {
        val ssid = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Quotes are stripped recursively, so `"Home"` becomes Home, and a quoted blank value
        // becomes null.
        if (ssid.length >= 2 && ssid.first() == '"' && ssid.last() == '"') {
            return normalizeSSID(ssid.substring(1, ssid.length - 1))
        }
        // These placeholder values mean no readable SSID, so they are treated like a missing one.
        if (ssid.equals("<unknown ssid>", ignoreCase = true) || ssid == "0x") {
            return null
        }
        return ssid
    }

    /**
     * Public one-shot snapshot of the platform's currently configured DNS servers.
     * Empty on error.
     */
    fun systemDNSServers(): List<String> = runCatching { provider.dnsServers() }.getOrDefault(emptyList())

    fun networkStatus(includeSensitive: Boolean = true): Map<String, Any?> {
        val identity = currentIdentity()
        val map = mutableMapOf<String, Any?>(
            "kind" to when (identity.kind) {
                KLNetworkIdentityKind.WiFi -> "wifi"
                KLNetworkIdentityKind.Cellular -> "cellular"
                KLNetworkIdentityKind.Wired -> "wired"
                KLNetworkIdentityKind.Unknown -> "unknown"
            },
        )
        if (includeSensitive) {
            identity.SSID?.takeIf { it.isNotEmpty() }?.let { map["ssid"] = it }
            identity.BSSID?.takeIf { it.isNotEmpty() }?.let { map["bssid"] = it }
            identity.routerIP?.takeIf { it.isNotEmpty() }?.let { map["router_ip"] = it }
        }
        map["on_wifi"] = identity.onWifi
        // This reads the flag under a separate lock, so it can differ from the identity read above
        // if a check runs in between.
        map["suspend_active"] = suspendActive()
        return map
    }

    // MARK: - Test seams ---------------------------------------------------------------

    /** Test seam: applies the DNS network override. */
    internal var dnsOverrideSink: (List<String>?, List<String>?, Boolean) -> Unit =
        { dhcpServers, encryptedServers, encryptedOff ->
            KLDNSManager.setNetworkOverride(dhcpServers, encryptedServers, encryptedOff)
        }

    /** Test seam: clears the DNS network override. */
    internal var dnsOverrideClear: () -> Unit = { KLDNSManager.clearNetworkOverride() }

    /** Test seam: expires cached DNS records. */
    internal var dnsExpire: () -> Unit = { KLDNSManager.expireRecords() }

    /** Test-only resets. */
    internal fun resetNetworkStateForTesting() {
        synchronized(lock) {
            identity = KLNetworkIdentity.unknown()
            override = null
            appliedIdentityKey = null
            // Setting this to -1 forces the next check to reapply entries. Entries, provider and
            // generation counters are left as they are.
            appliedEntriesGeneration = -1
            overrideApplied = false
            appliedOverrideSignature = null
            suspendActive = false
            suspendEntry = null
            lastChecked = 0f
        }
    }

    /**
     * This registers with the timer when the object is first accessed, after the provider has been
     * chosen.
     */
    init {
        KLTimerManager.register(this)
    }
}
