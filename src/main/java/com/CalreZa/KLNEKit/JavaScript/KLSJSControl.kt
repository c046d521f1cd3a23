package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLLatencyTestingFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSelectAdapterFactory
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager

/**
 * Control surface that scripts use to act on the running core: connections, DNS, policy groups,
 * outbound mode, HTTP capture and the rewrite family.
 */
class KLSJSControl {

    /** Close one active connection by its id. An empty id is a no-op. */
    fun closeConnection(connectionId: String) {
        if (connectionId.isEmpty()) return
        // Parses like an Objective-C integerValue: "12abc" gives 12, " -7" gives -7, and text with
        // no leading digits or a value beyond Int range gives 0. An unparsable id therefore still
        // attempts to close tunnel 0.
        val id = connectionId.objcIntegerValue()
        if (KLTunnelManager.closeTunnel(id)) {
            log(KLLogLevel.Notify) { "JS script closed a connection" }
            log(KLLogLevel.Developer) { "JS closeConnection id=$id" }
        } else {
            log(KLLogLevel.Warning) { "JS script closed a connection that is not open: '${KLLogManager.redactedString(connectionId, 32)}'" }
        }
    }

    /** Drop every cached DNS record. */
    fun flushDNS() {
        KLDNSManager.purgeRecords()
        log(KLLogLevel.Notify) { "JS script flushed DNS cache" }
    }

    /**
     * Snapshot of the active tunnel records as script-friendly maps. Each entry carries `id`,
     * `host` (only present when known and non-empty) and `port`, keys in that order.
     */
    fun getActiveConnections(): List<Map<String, Any>> =
        KLTunnelManager.currentTunnelRecordSnapshots().map { record ->
            buildMap {
                /**
                 * A record that lacks id or port reports 0 for it.
                 */
                put("id", record["id"] ?: 0)
                // `host` is only carried when it is known and non-empty.
                (record["host"] as? String)?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                put("port", record["port"] ?: 0)
            }
        }

    /**
     * The current policy-group snapshot: `{ policyGroups: [...], count: N }`. Each group carries
     * `name`, `type`, `policyNames` and, when the selection is known, `selectedIndex` plus
     * `selectedPolicy`.
     */
    fun getPolicyGroups(): Map<String, Any> {
        val groups = KLPolicyManager.oriPolicyGroups.map { group ->
            val factory = factoryNamed(group.name)
            val memberNames = memberNames(group, factory)
            // A selectable group reports its live selection; any other group falls back to its
            // configured default when that is in range.
            val selectableFactory = factory as? KLSelectAdapterFactory
            // A selectable factory's own index takes precedence over the configured default. An
            // index that is out of range is dropped at the range check below rather than here.
            val selectedIndex = selectableFactory?.selectedIndex
                ?: group.defaultPolicyIndex.takeIf { it in memberNames.indices }
                ?: -1
            buildMap {
                put("name", group.name)
                put("type", typeNumber(group.type))
                put("policyNames", memberNames)
                // This guard filters out the -1 sentinel and any stale index past the end of the
                // member list. Without it, memberNames[selectedIndex] would throw.
                if (selectedIndex in memberNames.indices) {
                    put("selectedIndex", selectedIndex)
                    put("selectedPolicy", memberNames[selectedIndex])
                }
            }
        }
        return mapOf("policyGroups" to groups, "count" to groups.size)
    }

    /** Request a configuration reload. */
    fun reloadConfiguration() {
        val result = KLRunManager.requestManagedConfigurationUpdate()
        // The log line is written only when the update request returns true.
        if (result) log(KLLogLevel.Notify) { "JS script triggered configuration reload" }
    }

    /**
     * Composite snapshot: the group-to-members map and the group-to-selection decisions. Only
     * groups whose selected policy is known appear in the decisions.
     */
    fun selectGroupDetails(): Map<String, Any> {
        val policyGroups = linkedMapOf<String, Any>()
        val decisions = linkedMapOf<String, Any>()
        // Reuses getPolicyGroups so both snapshots follow the same member and selection rules.
        val groups = getPolicyGroups()["policyGroups"] as? List<*> ?: emptyList<Any>()
        for (entry in groups) {
            // Every entry here is a map built by getPolicyGroups.
            val group = entry as Map<*, *>
            val name = group["name"] as? String ?: continue
            // The group name becomes the map key, so empty names are skipped. A later group with a
            // duplicate name overwrites the earlier value but keeps the first insertion position.
            if (name.isEmpty()) continue
            policyGroups[name] = group["policyNames"] ?: emptyList<String>()
            // selectedPolicy exists only when the index was in range, so groups without a known
            // selection stay out of decisions.
            group["selectedPolicy"]?.let { decisions[name] = it }
        }
        return mapOf("policyGroups" to policyGroups, "decisions" to decisions)
    }

    /** Switch a selectable policy group to another policy. Empty arguments are a no-op. */
    fun selectPolicy(group: String, policy: String) {
        if (group.isEmpty()) return
        if (policy.isEmpty()) return
        val factory = factoryNamed(group)
        val selectable = factory as? KLSelectAdapterFactory
        if (selectable == null) {
            // Warning output carries only the redacted name. The raw value appears only at
            // Developer level.
            log(KLLogLevel.Warning) { "JS script selected a policy in a group that cannot be selected: '${KLLogManager.redactedString(group, 80)}'" }
            log(KLLogLevel.Developer) { "JS policy group=$group" }
            return
        }
        // The index refers to selectableFactories(), the same list getPolicyGroups reports as
        // policyNames. With duplicate names, the first one is chosen.
        val index = selectable.selectableFactories().indexOfFirst { it.name == policy }
        if (index < 0) {
            log(KLLogLevel.Warning) { "JS script selected an unknown policy: '${KLLogManager.redactedString(policy, 80)}' in group '${KLLogManager.redactedString(group, 80)}'" }
            log(KLLogLevel.Developer) { "JS policy selection group=$group policy=$policy" }
            return
        }
        selectable.selectedIndex = index
        log(KLLogLevel.Notify) { "JS script switched policy group" }
        log(KLLogLevel.Developer) { "JS policy switch group=$group policy=$policy index=$index" }
    }

    /** Enable/disable HTTP capture. */
    fun setHTTPCaptureEnabled(enabled: Boolean) {
        KLRunManager.setMitMEnabled(enabled)
        log(KLLogLevel.Notify) { "JS script ${if (enabled) "enabled" else "disabled"} HTTP capture" }
    }

    /** Change the outbound mode: `global`/`proxy`, `direct`, anything else selects rule mode. */
    fun setOutboundMode(mode: String) {
        // `global`/`proxy` proxies everything, `direct` connects directly, the rest is rule mode.
        val outboundMode = when (mode.lowercase()) {
            "global", "proxy" -> KLOutboundMode.Proxy
            "direct" -> KLOutboundMode.Direct
            else -> KLOutboundMode.Rule
        }
        // Matching is case-insensitive, so "GLOBAL" selects Proxy. An empty or unrecognised string
        // selects Rule.
        KLRunManager.setOutboundMode(outboundMode)
        // The log records the enum ordinal, not the mode name.
        log(KLLogLevel.Notify) { "JS script changed outbound mode: ${outboundMode.ordinal}" }
    }

    /** Enable/disable the rewrite family. */
    fun setRewriteEnabled(enabled: Boolean) {
        KLRunManager.rewriteEnabled = enabled
        log(KLLogLevel.Notify) { "JS script ${if (enabled) "enabled" else "disabled"} the rewrite family" }
    }

    /** Start a latency test for the named group. An empty name is a no-op. */
    fun startURLTestForGroup(groupName: String) {
        if (groupName.isEmpty()) return
        val factory = factoryNamed(groupName)
        // Only a latency-testing group can run a URL test; other cases are reported.
        (factory as? KLLatencyTestingFactory)?.triggerLatencyTest()
        // Either trigger or report: an unknown name and a group that cannot run a URL test get
        // separate warnings.
        if (factory is KLLatencyTestingFactory) {
            log(KLLogLevel.Notify) { "JS script triggered URL test" }
            log(KLLogLevel.Developer) { "JS URL test group=$groupName" }
        } else if (factory == null) {
            log(KLLogLevel.Warning) { "JS script started a URL test on an unknown group: '${KLLogManager.redactedString(groupName, 80)}'" }
            log(KLLogLevel.Developer) { "JS URL test group=$groupName" }
        } else {
            log(KLLogLevel.Warning) { "JS script started a URL test on a group that cannot run one" }
            log(KLLogLevel.Developer) { "JS URL test group=$groupName" }
        }
    }

    /**
     * The compiled policy group or policy factory whose name matches `name`, searched among
     * `KLPolicyManager.selectablePolicyGroupFactories` and then
     * `KLPolicyManager.selectablePolicyFactories`, or `null` when none carries that name.
     */
    private fun factoryNamed(name: String): KLAdapterFactory? {
        if (name.isEmpty()) return null
        // Group factories come first in the search, so a group shadows a plain policy with the
        // same name. Among equal names, the first match wins.
        return (KLPolicyManager.selectablePolicyGroupFactories + KLPolicyManager.selectablePolicyFactories)
            .firstOrNull { it.name == name }
    }

    /** The member policy names of a policy group. */
    private fun memberNames(group: KLPolicyGroup, factory: KLAdapterFactory?): List<String> {
        // A selectable group shows its selectable candidates.
        if (factory is KLSelectAdapterFactory) return factory.selectableFactories().map { it.name }
        // A non-selectable group with compiled members shows those; an empty or unknown-factory
        // group has no resolved members and falls back to the parsed names.
        if (factory == null) return group.policyNames
        // A factory with no compiled members falls back to the parsed names instead of reporting
        // an empty list.
        return factory.memberFactories().map { it.name }.ifEmpty { group.policyNames }
    }

    /**
     * The leading (optionally signed) integer of the string, ignoring leading whitespace, or 0
     * when there is none or it does not fit an `Int`.
     */
    private fun String.objcIntegerValue(): Int {
        val match = Regex("^\\s*[+-]?\\d+").find(this)
        return match?.value?.trim()?.toIntOrNull() ?: 0
    }

    /** The numeric type code reported to scripts for a policy group type. */
    private fun typeNumber(type: KLPolicyGroupType): Int = when (type) {
        KLPolicyGroupType.Select -> 0
        KLPolicyGroupType.URLTest -> 1
        KLPolicyGroupType.Fallback -> 2
        KLPolicyGroupType.SSID -> 3
        KLPolicyGroupType.External -> 4
        KLPolicyGroupType.LoadBalance -> 5
        KLPolicyGroupType.Relay -> 6
        // Unknown is reported as -1, outside the 0–6 range used for known types.
        KLPolicyGroupType.Unknown -> -1
    }

    /** Logs `message` at `level` when that level is enabled for the file log and a log section is active. */
    private inline fun log(level: KLLogLevel, noinline message: () -> String) {
        // A message is written only when its priority does not exceed the file log level. When it
        // is skipped, the lambda never runs, so the string building and redaction cost nothing.
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller(message, level)
        }
    }
}
