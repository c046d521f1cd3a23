package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.Manager.KLLogDeveloper
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogVerbose
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

internal object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
    KLNotificationDelegate {

    internal class KLDNSFailureMemo(
        var until: Float = 0f,
        var streak: Int = 0,
    )

    private var onRecordsUpdated: ((Map<String, Any?>) -> Unit)? = null
    private var isIPv6Enable: Boolean = false

    private var records: LinkedHashMap<String, KLDNSRecord> = LinkedHashMap()

    private val ipDomains: HashMap<String, String> = HashMap()

    private val blockedAnswerUntil: LinkedHashMap<String, Long> = LinkedHashMap()
    private val recordLock = Any()

    private val joinableLookups: HashMap<String, KLLocalDNSRequest> = HashMap()
    private val failedLookups: HashMap<String, KLDNSFailureMemo> = HashMap()

    private fun purgeAllRecords() = synchronized(recordLock) {
        records.clear()
        ipDomains.clear()
        blockedAnswerUntil.clear()

        KLLogNotify { "[DNS Manager] Did clear all DNS records." }
        // Pushes the now-empty record set so listeners drop their copies.
        pushDNSRecordLocked()
    }

    /** Caller must hold [recordLock]. */
    private fun pushDNSRecordLocked() {
        // The map is built while the caller holds the lock, so the notification and the callback
        // both see the same set of records.
        val cache = mutableMapOf<String, Any>()
        for ((domain, record) in records) {
            cache[domain] = record.copy().toCOMDictionary()
        }

        KLLogDeveloper { "[DNS Manager] Sending DNS records to UI Delegate: $cache" }
        KLNotificationCenter.post("klDNSRecordUpdate", mapOf("records" to cache))

        // onRecordsUpdated is read when the block runs on the queue, not when the push starts.
        localRspQueue.dispatch { onRecordsUpdated?.invoke(cache) }
    }

    /** Answers from the record cache or the blocked-answer list; returns true when [complete] was called. */
    private fun answerFromCache(
        type: KLDNSRecordType,
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        blockType: KLDNSRecordType,
        name: String,
    ): Boolean {
        val record = getRecord(name)
        val ips = record?.returnIPsWith(type, true) ?: emptyList()
        // Only a non-empty address list counts as an answer. A record with no usable addresses
        // falls through to the blocked check.
        if (ips.isNotEmpty()) {
            complete(true, true, ips) { domain ->
                if (domain != null) {
                    updateDomain(name, domain)
                }
            }
            return true
        }
        if (record != null) {
            KLLogWarning { "[DNS Manager] Record for $name has no usable addresses: $record" }
        }
        if (isBlockedAnswer(name, blockType)) {
            KLLogDeveloper { "[DNS Manager] Answer for $name is blocked." }
            // A blocked answer is reported as handled but not succeeded.
            complete(false, true, emptyList(), null)
            return true
        }
        // false tells the caller to start a real lookup.
        return false
    }

    private fun startLocalLookup(
        domain: String,
        fallbackName: String,
        checkedName: String?,
        answerFromCache: (String) -> Boolean,
        type: KLDNSRecordType,
        role: KLDNSUpstreamRole,
        qtype: Int,
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        networkGeneration: Int,
    ) {
        val question = KLDNSQuestion(domain)
        question.qtype = qtype
        val result = runDNSScriptForQuestion(question)
        // This is true only when the script ran, reported Modified and returned a result.
        val scriptModified = result.executed && result.action == KLSJSDoneAction.Modified && result.result != null
        // When the script gives no outcome, the lookup uses fallbackName instead of domain.
        val host = if (scriptOutcomeFrom(result, question) == null) fallbackName else domain
        // The cache is not checked again for a name the caller has already checked.
        if (host != checkedName && answerFromCache(host)) {
            return
        }
        if (host != domain) {
            KLLogDeveloper { "[DNS Manager] Resolving $domain as $host" }
        }
        KLLogVerbose { "[DNS Manager] Looking up $host" }
        val requestNum = nextLocalRequestNum()
        val dnsObjects = ArrayList<KLDNSObject>()
        if (type != KLDNSRecordType.IPv6) {
            dnsObjects.add(KLDNSObject(host))
        }
        // For All, AAAA is added only when IPv6 is enabled. IPv6 asks for AAAA only.
        if (type == KLDNSRecordType.IPv6 || type == KLDNSRecordType.All && isIPv6Enable) {
            dnsObjects.add(KLDNSObject(host, true))
        }
        // Script-modified answers are never shared with other callers.
        val joinKey = if (!scriptModified) "$host|${type.name}|${role.name}" else null
        val joinedBlocks = ArrayList<(Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit>()
        val request = KLLocalDNSRequest(
            host,
            dnsObjects,
            KLTimerManager.time,
            requestNum,
            type,
            { succeeded, handled, ips, update ->
                completeWithJoinedCallers(complete, joinedBlocks, host, succeeded, handled, ips, update)
            },
            roleHint = role,
            scriptResult = result,
            joinedBlocks = joinedBlocks,
        )
        localBlockQueue.dispatch { enqueueLocalLookup(networkGeneration, complete, joinKey, request, requestNum, host) }
    }

    private fun completeWithJoinedCallers(
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        joinedBlocks: List<(Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit>,
        host: String,
        succeeded: Boolean,
        handled: Boolean,
        ips: List<String>,
        update: ((String?) -> Unit)?,
    ) {
        // The finally block makes sure joined callers are still answered when the first caller's
        // completion throws.
        try {
            complete(succeeded, handled, ips, update)
        } finally {
            // Copy the joined callers under their lock, then call them outside it, so a caller
            // that joins late cannot change the list while it is being walked.
            val callers = synchronized(joinedBlocks) { joinedBlocks.toList() }
            for (caller in callers) {
                // Each joined caller's error is caught and logged, so one failing caller does not
                // stop the rest.
                val error = runCatching { caller(succeeded, handled, ips, update) }.exceptionOrNull()
                if (error != null) {
                    KLLogWarning { "[DNS Manager] Joined caller for $host failed: $error" }
                }
            }
        }
    }

    private fun enqueueLocalLookup(
        networkGeneration: Int,
        complete: (Boolean, Boolean, List<String>, ((String?) -> Unit)?) -> Unit,
        joinKey: String?,
        request: KLLocalDNSRequest,
        requestNum: Int,
        host: String,
    ) {
        if (!isNetworkGenerationAdmitted(networkGeneration)) {
            complete(false, false, emptyList(), null)
            return
        }
        if (joinKey != null) {
            val memo = failedLookups[joinKey]
            // A recent failure for this key answers with a failure until memo.until passes.
            // Script-modified lookups have no key, so this never applies to them.
            if (memo != null && memo.until > KLTimerManager.time) {
                KLLogDeveloper { "[DNS Manager] Lookup of $host failed recently, skip." }
                localRspQueue.dispatch { complete(false, false, emptyList(), null) }
                return
            }
            val pending = joinableLookups[joinKey]
            // A pending lookup is shared only when it comes from the same network generation.
            if (pending != null && pending.networkGeneration == request.networkGeneration) {
                val joined = synchronized(pending.joinedBlocks) {
                    // Once MAXIMUM_JOINED_CALLERS_PER_LOOKUP callers are waiting, a new caller
                    // fails at once.
                    if (pending.joinedBlocks.size >= MAXIMUM_JOINED_CALLERS_PER_LOOKUP) {
                        false
                    } else {
                        pending.joinedBlocks.add(complete)
                        true
                    }
                }
                if (!joined) {
                    KLLogWarning { "[DNS Manager] Too many callers waiting for $host." }
                    localRspQueue.dispatch { complete(false, false, emptyList(), null) }
                }
                return
            }
        }
        if (!admitLocalRequestLocked("KLDNSLOCALBLOCKMARK:$requestNum", request)) {
            complete(false, false, emptyList(), null)
            return
        }
        // The join key is registered only after admission succeeds, so a rejected request never
        // leaves a pending entry behind.
        if (joinKey != null) {
            request.joinKey = joinKey
            joinableLookups[joinKey] = request
        }
        localRspQueue.dispatch {
            // Every DNS object in the request is sent under the same requestNum.
            for (dnsObject in request.dnsObjects) {
                queryDNSRequest(dnsObject, "KLDNSLOCALBLOCKMARK", requestNum, false)
            }
        }
    }

    private fun startRawLookup(
        data: ByteArray,
        fromHost: String,
        port: Int,
        complete: (ByteArray) -> Unit,
        networkGeneration: Int,
    ) {
        KLLogVerbose { "[DNS Manager] DNS request data from $fromHost:$port" }
        val requestNum = nextLocalRequestNum()
        val dnsObject = parseDNSObject(data, "request from $fromHost:$port")
        // Data that cannot be parsed gets a format-error reply built from the original bytes.
        if (dnsObject == null) {
            complete(dnsFormatErrorResponse(data))
            return
        }
        val request = KLLocalDNSRequest(
            "$fromHost:$port",
            mutableListOf(dnsObject),
            KLTimerManager.time,
            requestNum,
            rawCompletion = complete,
        )
        localBlockQueue.dispatch { enqueueRawLookup(networkGeneration, complete, data, requestNum, request) }
    }

    private fun enqueueRawLookup(
        networkGeneration: Int,
        complete: (ByteArray) -> Unit,
        data: ByteArray,
        requestNum: Int,
        request: KLLocalDNSRequest,
    ) {
        // A request from an older network generation gets a failure reply and is not queued.
        if (!isNetworkGenerationAdmitted(networkGeneration)) {
            complete(dnsFailureResponse(data))
            return
        }
        if (!admitLocalRequestLocked("KLDNSLOCALDATABLOCKMARK:$requestNum", request)) {
            complete(dnsFailureResponse(data))
            return
        }
        localRspQueue.dispatch { queryDNSRequestData(data, "KLDNSLOCALDATABLOCKMARK", requestNum) }
    }
}
