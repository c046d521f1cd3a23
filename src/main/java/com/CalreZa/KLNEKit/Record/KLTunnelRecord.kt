/*
 * Holds one tunnelled connection's routing choice, DNS and rule-match details, traffic counters,
 * stage timestamps and an attached proxy socket record. Every field is volatile, so each single
 * read or write is seen across threads, but no lock ties fields together. The record leaves
 * through toMap or toJSON, which spread the proxy record's map into the top level and also nest it
 * under "proxyRecord". It comes back through the string constructor, which rebuilds the proxy
 * record from those flat keys. Nulls are written as fixed defaults (0, "", -1f) that the reader
 * turns back, so unset values and defaults merge on a round trip.
 */
package com.CalreZa.KLNEKit.Record

import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class KLTunnelRecord {
    @Volatile
    var id: Int

    /**
     * Null in memory, but toMap writes null as 0 and the JSON constructor reads a missing or null
     * value as 0, so a round trip turns null into 0.
     */
    @Volatile
    var endId: Int? = null

    @Volatile
    var proxyRecord: KLProxySocketRecord? = null // 代理流记录

    /**
     * Written by ordinal, with the name added for display, and read back by ordinal, so reordering
     * KLTunnelStatus entries changes what stored records mean; an ordinal outside the entries
     * falls back to Invalid.
     */
    @Volatile
    var status: KLTunnelStatus = KLTunnelStatus.Invalid

    /**
     * Same ordinal round trip as status, falling back to Unknown for an out-of-range ordinal.
     */
    @Volatile
    var closeReason: KLTunnelCloseReason = KLTunnelCloseReason.Unknown

    /**
     * Grown by appendNotice; the JSON constructor stores "" rather than null when the key is
     * missing.
     */
    @Volatile
    var notice: String? = null //内部Active/Closed时的Notice或说明

    @Volatile
    var ips: MutableList<String>? = null //DNS 解析到的IP

    @Volatile
    var ipAddr: String? = null //使用的IP，规则匹配的IP

    @Volatile
    var host: String? = null //targetHost

    @Volatile
    var port: Int? = null //targetPort

    @Volatile
    var outboundMode: String? = null //Direct Proxy Reject等情况,规则指定的目标

    @Volatile
    var policyName: String? = null

    @Volatile
    var rx: Long = 0L

    @Volatile
    var tx: Long = 0L

    /**
     * Written under rx_speed and tx_speed; the max-speed fields likewise use rx_max_speed and
     * tx_max_speed.
     */
    @Volatile
    var rxSpeed: Long = 0L

    @Volatile
    var txSpeed: Long = 0L

    @Volatile
    var rxMaxSpeed: Long = 0L

    @Volatile
    var txMaxSpeed: Long = 0L

    /**
     * nodeReached, recordChangeTime, the dial fields and lastRx/lastTx are copied by snapshot but
     * are neither written by toMap nor read by the JSON constructor, so they reset to their
     * initial values on a JSON round trip.
     */
    @Volatile var nodeReached = false

    /**
     * lastChangeTime starts from this value and raises it to any later stage timestamp.
     */
    @Volatile var recordChangeTime = 0.0

    /**
     * Null means the stage was not recorded; toMap writes null as -1 and the reader maps -1 back
     * to null, so a recorded value of exactly -1 also reads back as null.
     */
    @Volatile var tStart: Float? = null                // request received by core proxy
    @Volatile var tServerReady: Float? = null          // request entered KLTunnelServer
    @Volatile var tDNSResolved: Float? = null          // server host/IP resolved
    @Volatile var tRuleFound: Float? = null            // route mode / proxy name selected
    @Volatile var tProxySelected: Float? = null        // proxy selected
    @Volatile var tProxyReady: Float? = null           // proxy socket connect/prepare finished
    @Volatile var tClose: Float? = null                // connection closed
    @Volatile var tEnd: Float? = null                  // settlement complete

    @Volatile var dialUnansweredSeconds = 0.0
    @Volatile var dialRefusedByProtect = false
    @Volatile var dialRefusedByOffline = false

    @Volatile
    var ruleInfo: String? = null //匹配到的模式
        set(value) {
            // Every assignment, including those in the JSON constructor and in snapshot, passes
            // the value through recordedConfigurationText before storing it.
            field = KLLogManager.recordedConfigurationText(value)
        }

    @Volatile
    var ruleMatchSource: String = ""

    @Volatile
    var matchedRuleString: String = ""
        set(value) {
            // Same pass-through on each assignment; a null result is stored as "" so the field
            // stays non-null.
            field = KLLogManager.recordedConfigurationText(value) ?: ""
        }

    @Volatile
    var matchedRuleType: String = ""

    @Volatile
    var ruleSetSource: String = ""
        set(value) {
            // Same pass-through as matchedRuleString, with null stored as "".
            field = KLLogManager.recordedConfigurationText(value) ?: ""
        }

    /**
     * The reader and toMap both turn "" into "unknown", so this field never round-trips as empty.
     */
    @Volatile
    var dnsSource: String = "unknown"

    @Volatile
    var dnsCacheHit: Boolean = false

    /**
     * Unlike policyName, the JSON constructor stores "" here rather than null for a missing key.
     */
    @Volatile
    var selectedPolicyName: String? = null

    @Volatile
    var selectedAdapterName: String = ""

    @Volatile
    var chainPath: String = ""

    @Volatile
    var proxyProtocol: String = ""

    /**
     * The reader and toMap both turn "" into "none".
     */
    @Volatile
    var scriptRuleResult: String = "none"

    @Volatile
    var lastRx: Long = 0L

    @Volatile
    var lastTx: Long = 0L

    constructor(id: Int) {
        this.id = id
    }

    /**
     * Parses the text twice, once for id in the delegated call and once for the rest. Malformed
     * text or a non-object root throws from parseJsonObject, while each field falls back to its
     * default when missing, null or mistyped. id is read as text and kept only if it parses as an
     * Int, so 42 or "42" gives 42, and a missing key or 42.5 gives 0.
     */
    constructor(json: String) : this(
        json.parseJsonObject().stringValue("id").toIntOrNull() ?: 0
    ) {
        val obj = json.parseJsonObject()
        endId = obj.intValue("endId", 0)
        status = KLTunnelStatus.entries.getOrElse(obj.intValue("status", 0)) { KLTunnelStatus.Invalid }
        closeReason = KLTunnelCloseReason.entries.getOrElse(obj.intValue("closeReason", 0)) { KLTunnelCloseReason.Unknown }
        notice = obj.stringValue("notice")
        // ips stays null when the key is absent or not an array, and becomes an empty list for an
        // empty array.
        ips = obj.arrayStringValues("ips")
        ipAddr = obj.stringValue("ipAddr").ifEmpty { null }
        host = obj.stringValue("host").ifEmpty { null }
        port = obj.nullableIntValue("port")
        outboundMode = obj.stringValue("outboundMode").ifEmpty { null }
        // Assigning ruleInfo, matchedRuleString and ruleSetSource here runs their setters, so text
        // read back passes through recordedConfigurationText again.
        ruleInfo = obj.stringValue("ruleInfo").ifEmpty { null }
        policyName = obj.stringValue("policyName").ifEmpty { null }
        ruleMatchSource = obj.stringValue("ruleMatchSource")
        matchedRuleString = obj.stringValue("matchedRuleString")
        matchedRuleType = obj.stringValue("matchedRuleType")
        ruleSetSource = obj.stringValue("ruleSetSource")
        dnsSource = obj.stringValue("dnsSource").ifEmpty { "unknown" }
        dnsCacheHit = obj.booleanValue("dnsCacheHit", false)
        selectedPolicyName = obj.stringValue("selectedPolicyName")
        selectedAdapterName = obj.stringValue("selectedAdapterName")
        chainPath = obj.stringValue("chainPath")
        proxyProtocol = obj.stringValue("proxyProtocol")
        scriptRuleResult = obj.stringValue("scriptRuleResult").ifEmpty { "none" }
        rx = obj.longValue("rx", 0L)
        tx = obj.longValue("tx", 0L)
        rxSpeed = obj.longValue("rx_speed", 0L)
        txSpeed = obj.longValue("tx_speed", 0L)
        rxMaxSpeed = obj.longValue("rx_max_speed", 0L)
        txMaxSpeed = obj.longValue("tx_max_speed", 0L)
        tStart = obj.nullableFloatValue("t_start")
        tServerReady = obj.nullableFloatValue("t_server_ready")
        tDNSResolved = obj.nullableFloatValue("t_dns_resolved")
        tRuleFound = obj.nullableFloatValue("t_rule_found")
        tProxySelected = obj.nullableFloatValue("t_proxy_selected")
        tProxyReady = obj.nullableFloatValue("t_proxy_ready")
        tClose = obj.nullableFloatValue("t_close")
        tEnd = obj.nullableFloatValue("t_end")
        // Always builds a record, even when the source had none, so a parsed tunnel never has a
        // null proxyRecord. It reads the flat keys toMap spreads into the top level, including
        // host and port, which the tunnel's own host and port above also read.
        proxyRecord = proxyRecordFromFlatFields(obj)
    }

    /**
     * Empty messages are ignored. A non-empty notice gets the message after a blank line, e.g. "A"
     * then "B" gives "A", a blank line, "B"; a null or empty notice is replaced by the message.
     * The lock only orders appendNotice calls against each other; plain assignments to notice do
     * not take it.
     */
    @Synchronized
    fun appendNotice(message: String) {
        if (message.isNotEmpty()) {
            this.notice = this.notice?.takeIf { it.isNotEmpty() }?.let { "$it\n\n$message" } ?: message
        }
    }

    /**
     * A null port prints as "null" through the string template.
     */
    fun getIpDescription(): String {
        return "${KLNetworkUtils.ipFormat(ipAddr)}:${port}"
    }

    /**
     * Starts with the close reason and the proxy record's process name, host and path, each
     * printed as "null" when missing, adds one segment per stage gap, and ends with the close
     * reason again.
     */
    fun getToDescription(): String {
        val processName = proxyRecord?.processName
        val host = proxyRecord?.host
        val path = proxyRecord?.path
        var description = "[$closeReason] |PN ${processName}|HOST ${host}|PATH ${path}|IP $ipAddr|"

        // A gap is added only when both of its timestamps are set: SR start to server ready, DT
        // server ready to DNS, RF DNS to rule, PR rule to proxy ready (tProxySelected is skipped),
        // AT start to end. For example, tStart 1.0 and tServerReady 1.5 add "SR 0.5|".
        tStart?.let { start -> tServerReady?.let { serverReady -> description += "SR ${(serverReady - start)}|" } }
        tServerReady?.let { serverReady -> tDNSResolved?.let { dnsResolved -> description += "DT ${dnsResolved - serverReady}|" } }
        tDNSResolved?.let { dnsResolved -> tRuleFound?.let { ruleFound -> description += "RF ${ruleFound - dnsResolved}|" } }
        tRuleFound?.let { ruleFound -> tProxyReady?.let { proxyReady -> description += "PR ${proxyReady - ruleFound}|" } }
        tStart?.let { start -> tEnd?.let { end -> description += "AT ${end - start}|" } }

        return description + "CR $closeReason|"
    }

    // Latest of recordChangeTime and the recorded timestamps (tEnd excluded)
    fun lastChangeTime(): Double {
        // Widens each set timestamp to Double and keeps the largest. For example, recordChangeTime
        // 10.0 with tClose 12.5 gives 12.5; with no timestamps set it returns recordChangeTime
        // unchanged.
        var changedTime = recordChangeTime
        val stamps: Array<Float?> = arrayOf(
            tStart, tServerReady, tDNSResolved, tRuleFound, tProxySelected, tProxyReady, tClose
        )
        for (time in stamps) {
            time?.let { if (it.toDouble() > changedTime) changedTime = it.toDouble() }
        }
        return changedTime
    }

    // Copy of the record
    internal fun snapshot(): KLTunnelRecord {
        // Fields are read one at a time without a lock, so a copy taken while another thread
        // writes can mix old and new values. ips gets a new list so the two records do not share
        // it, and proxyRecord is copied through its own snapshot().
        val copy = KLTunnelRecord(id)
        copy.endId = endId
        copy.proxyRecord = proxyRecord?.snapshot()
        copy.status = status
        copy.closeReason = closeReason
        copy.notice = notice

        copy.ips = ips?.toMutableList()
        copy.ipAddr = ipAddr
        copy.host = host
        copy.port = port
        copy.outboundMode = outboundMode
        // These assignments run the setters again, passing already stored text through
        // recordedConfigurationText once more.
        copy.ruleInfo = ruleInfo
        copy.selectedPolicyName = selectedPolicyName
        copy.policyName = policyName
        copy.ruleMatchSource = ruleMatchSource
        copy.matchedRuleString = matchedRuleString
        copy.matchedRuleType = matchedRuleType
        copy.ruleSetSource = ruleSetSource
        copy.dnsSource = dnsSource
        copy.dnsCacheHit = dnsCacheHit
        copy.selectedAdapterName = selectedAdapterName
        copy.chainPath = chainPath
        copy.proxyProtocol = proxyProtocol
        copy.scriptRuleResult = scriptRuleResult

        copy.dialUnansweredSeconds = dialUnansweredSeconds
        copy.dialRefusedByProtect = dialRefusedByProtect
        copy.dialRefusedByOffline = dialRefusedByOffline

        copy.nodeReached = nodeReached
        copy.lastRx = lastRx
        copy.lastTx = lastTx

        copy.rx = rx
        copy.tx = tx
        copy.rxSpeed = rxSpeed
        copy.txSpeed = txSpeed
        copy.rxMaxSpeed = rxMaxSpeed
        copy.txMaxSpeed = txMaxSpeed
        copy.tStart = tStart
        copy.tServerReady = tServerReady
        copy.tDNSResolved = tDNSResolved
        copy.tRuleFound = tRuleFound
        copy.tProxySelected = tProxySelected
        copy.tProxyReady = tProxyReady
        copy.tClose = tClose
        copy.tEnd = tEnd
        copy.recordChangeTime = recordChangeTime

        return copy
    }

    fun toJSON(): String {
        // Serializes toMap with the shared Gson instance, so the keys and defaults there define
        // the JSON that the string constructor reads.
        return gson.toJson(toMap())
    }

    /**
     * Null fields become fixed defaults (0, "", an empty list, -1f for timestamps), and enums are
     * written as ordinal and name. The proxy record's map is then merged in with putAll, so any
     * key it shares with the tunnel's keys replaces the tunnel's value. The same map is also
     * nested under "proxyRecord"; with no proxy record both are empty.
     */
    fun toMap(): Map<String, Any?> {
        return buildMap<String, Any?> {
            put("id", id)
            put("endId", endId ?: 0)
            put("status", status.ordinal)
            put("statusString", status.name)
            put("closeReason", closeReason.ordinal)
            put("closeReasonString", closeReason.name)
            put("notice", notice ?: "")
            put("ips", ips ?: emptyList<String>())
            put("ipAddr", ipAddr ?: "")
            put("host", host ?: "")
            put("port", port ?: 0)
            put("outboundMode", outboundMode ?: "")
            put("ruleInfo", ruleInfo ?: "")
            put("selectedPolicyName", selectedPolicyName ?: "")
            put("policyName", policyName ?: "")
            put("ruleMatchSource", ruleMatchSource)
            put("matchedRuleString", matchedRuleString)
            put("matchedRuleType", matchedRuleType)
            put("ruleSetSource", ruleSetSource)
            put("dnsSource", dnsSource.ifEmpty { "unknown" })
            put("dnsCacheHit", dnsCacheHit)
            put("selectedAdapterName", selectedAdapterName)
            put("chainPath", chainPath)
            put("proxyProtocol", proxyProtocol)
            put("scriptRuleResult", scriptRuleResult.ifEmpty { "none" })
            put("rx", rx)
            put("tx", tx)
            put("rx_speed", rxSpeed)
            put("tx_speed", txSpeed)
            put("rx_max_speed", rxMaxSpeed)
            put("tx_max_speed", txMaxSpeed)
            put("t_start", tStart ?: -1f)
            put("t_server_ready", tServerReady ?: -1f)
            put("t_dns_resolved", tDNSResolved ?: -1f)
            put("t_rule_found", tRuleFound ?: -1f)
            put("t_proxy_selected", tProxySelected ?: -1f)
            put("t_proxy_ready", tProxyReady ?: -1f)
            put("t_close", tClose ?: -1f)
            put("t_end", tEnd ?: -1f)
            put("ipDescription", getIpDescription())
            put("description", getToDescription())
        }.toMutableMap().apply {
            val proxyMap = proxyRecord?.toMap() ?: emptyMap()
            putAll(proxyMap)
            put("proxyRecord", proxyMap)
        }
    }

    /**
     * Writes the same tunnel keys as toMap and differs only in taking the proxy record's
     * toSummaryMap; a key added to one builder needs adding to the other.
     */
    fun toSummaryMap(): Map<String, Any?> {
        return buildMap<String, Any?> {
            put("id", id)
            put("endId", endId ?: 0)
            put("status", status.ordinal)
            put("statusString", status.name)
            put("closeReason", closeReason.ordinal)
            put("closeReasonString", closeReason.name)
            put("notice", notice ?: "")
            put("ips", ips ?: emptyList<String>())
            put("ipAddr", ipAddr ?: "")
            put("host", host ?: "")
            put("port", port ?: 0)
            put("outboundMode", outboundMode ?: "")
            put("ruleInfo", ruleInfo ?: "")
            put("selectedPolicyName", selectedPolicyName ?: "")
            put("policyName", policyName ?: "")
            put("ruleMatchSource", ruleMatchSource)
            put("matchedRuleString", matchedRuleString)
            put("matchedRuleType", matchedRuleType)
            put("ruleSetSource", ruleSetSource)
            put("dnsSource", dnsSource.ifEmpty { "unknown" })
            put("dnsCacheHit", dnsCacheHit)
            put("selectedAdapterName", selectedAdapterName)
            put("chainPath", chainPath)
            put("proxyProtocol", proxyProtocol)
            put("scriptRuleResult", scriptRuleResult.ifEmpty { "none" })
            put("rx", rx)
            put("tx", tx)
            put("rx_speed", rxSpeed)
            put("tx_speed", txSpeed)
            put("rx_max_speed", rxMaxSpeed)
            put("tx_max_speed", txMaxSpeed)
            put("t_start", tStart ?: -1f)
            put("t_server_ready", tServerReady ?: -1f)
            put("t_dns_resolved", tDNSResolved ?: -1f)
            put("t_rule_found", tRuleFound ?: -1f)
            put("t_proxy_selected", tProxySelected ?: -1f)
            put("t_proxy_ready", tProxyReady ?: -1f)
            put("t_close", tClose ?: -1f)
            put("t_end", tEnd ?: -1f)
            put("ipDescription", getIpDescription())
            put("description", getToDescription())
        }.toMutableMap().apply {
            val proxyMap = proxyRecord?.toSummaryMap() ?: emptyMap()
            putAll(proxyMap)
            put("proxyRecord", proxyMap)
        }
    }

    companion object {
        /**
         * Shared by every toJSON call.
         */
        private val gson = Gson()

        // Lenient JSON readers: missing, null or mistyped values fall back to the default
        private fun JsonObject.stringValue(key: String): String {
            val element = get(key)
            if (element == null || element is JsonNull) return ""
            // A number converts to its text; an element that cannot convert gives "".
            return runCatching { element.asString }.getOrDefault("")
        }

        private fun JsonObject.booleanValue(key: String, default: Boolean): Boolean {
            val element = get(key)
            if (element == null || element is JsonNull) return default
            return runCatching { element.asBoolean }.getOrDefault(default)
        }

        private fun JsonObject.intValue(key: String, default: Int): Int {
            val element = get(key)
            if (element == null || element is JsonNull) return default
            return runCatching { element.asInt }.getOrDefault(default)
        }

        private fun JsonObject.longValue(key: String, default: Long): Long {
            val element = get(key)
            if (element == null || element is JsonNull) return default
            return runCatching { element.asLong }.getOrDefault(default)
        }

        private fun JsonObject.nullableFloatValue(key: String): Float? {
            val element = get(key)
            if (element == null || element is JsonNull) return null
            // A stored -1 is the null marker written by toMap, so it comes back as null rather
            // than -1.
            return runCatching { element.asFloat }.getOrNull()?.takeIf { it != -1f }
        }

        /**
         * Unlike intValue there is no default: a missing, null or unconvertible value gives null.
         */
        private fun JsonObject.nullableIntValue(key: String): Int? {
            val element = get(key)
            if (element == null || element is JsonNull) return null
            return runCatching { element.asInt }.getOrNull()
        }

        private fun JsonObject.arrayStringValues(key: String): MutableList<String>? {
            // A value that is not an array gives null. Null elements and elements that fail
            // conversion are dropped, so the list can be shorter than the source.
            val array = get(key) as? JsonArray ?: return null
            return array.mapNotNull {
                when (it) {
                    is JsonNull -> null
                    else -> runCatching { it.asString }.getOrNull()
                }
            }.toMutableList()
        }

        /**
         * Not lenient: malformed text throws from the parser, and a root that is not an object
         * throws from asJsonObject, so callers of the string constructor see these failures.
         */
        private fun String.parseJsonObject(): JsonObject {
            return JsonParser.parseString(this).asJsonObject
        }

        /**
         * The record type is matched by protocolValue against the "type" key; a missing, mistyped
         * or unknown value gives HTTP. The remaining fields use the same lenient readers, with ""
         * turned into null for the text fields.
         */
        private fun proxyRecordFromFlatFields(obj: JsonObject): KLProxySocketRecord {
            val type = KLProxySocketRecordType.entries.firstOrNull { it.protocolValue == obj.intValue("type", KLProxySocketRecordType.HTTP.protocolValue) }
                ?: KLProxySocketRecordType.HTTP
            return KLProxySocketRecord(type).apply {
                serverHost = obj.stringValue("serverHost").ifEmpty { null }
                serverPort = obj.nullableIntValue("serverPort")
                fromHost = obj.stringValue("fromHost").ifEmpty { null }
                fromPort = obj.nullableIntValue("fromPort")
                processName = obj.stringValue("processName").ifEmpty { null }
                processIdentifier = obj.nullableIntValue("processIdentifier")
                processPath = obj.stringValue("processPath").ifEmpty { null }
                bundleIdentifier = obj.stringValue("bundleIdentifier").ifEmpty { null }
                path = obj.stringValue("path").ifEmpty { null }
                host = obj.stringValue("host").ifEmpty { null }
                port = obj.nullableIntValue("port")
                headerString = obj.stringValue("headerString").ifEmpty { null }
                headerModified = obj.booleanValue("headerModified", false)
                modifiedHeaderString = obj.stringValue("modifiedHeaderString").ifEmpty { null }
                responseHeader = obj.stringValue("responseHeader").ifEmpty { null }
                responseCode = obj.stringValue("responseCode").ifEmpty { null }
                responseModified = obj.booleanValue("responseModified", false)
                SSLHost = obj.stringValue("SSLHost").ifEmpty { null }
                SSLHeaderString = obj.stringValue("SSLHeaderString").ifEmpty { null }
                SSLHeaderModified = obj.booleanValue("SSLHeaderModified", false)
                SSLModifiedHeaderString = obj.stringValue("SSLModifiedHeaderString").ifEmpty { null }
                SSLResponseHeader = obj.stringValue("SSLResponseHeader").ifEmpty { null }
                SSLResponseCode = obj.stringValue("SSLResponseCode").ifEmpty { null }
                SSLResponseModified = obj.booleanValue("SSLResponseModified", false)
                hasReceive = obj.booleanValue("hasReceive", false)
                hasSend = obj.booleanValue("hasSend", false)
                bodyModified = obj.booleanValue("bodyModified", false)
                // rewriteHitCount is read on its own and is not checked against the length of
                // rewriteHits.
                rewriteHitCount = obj.intValue("rewriteHitCount", 0)
                (obj.get("rewriteHits") as? JsonArray)?.let { hitsArray ->
                    rewriteHits = hitsArray.mapNotNull { hitValue ->
                        (hitValue as? JsonObject)?.asMap()?.mapValues { entry ->
                            val value = entry.value
                            // rewriteHits elements that are not objects are dropped. A JSON null value
                            // becomes null, numbers and booleans keep their kind, other primitives
                            // become text, and a value that fails conversion keeps its toString()
                            // text.
                            if (value is JsonNull) null else runCatching { entry.value.asJsonPrimitive }
                                .map { primitive ->
                                    if (primitive.isNumber) primitive.asNumber
                                    else if (primitive.isBoolean) primitive.asBoolean
                                    else primitive.asString
                                }
                                .getOrDefault(entry.value.toString())
                        }
                    }
                }
            }
        }
    }
}
