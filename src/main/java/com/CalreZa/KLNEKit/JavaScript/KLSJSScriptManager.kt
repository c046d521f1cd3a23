/*
 * Holds the shared list of JavaScript scripts, picks which ones run for an HTTP request, HTTP
 * response, rule, DNS lookup or named generic call, and runs them through KLSJSEngine. Matching
 * filters a snapshot of the list by type, enabled flag and URL pattern. The HTTP phases then split
 * scripts into a header phase and a body phase, using a declared or inferred body requirement; the
 * source behind that inference is loaded synchronously for local paths and asynchronously for
 * remote ones. Synchronous runs wait on a latch with a bounded timeout and fold each script's
 * action and changes into a ScriptExecutionResult, applying header edits as they go. A daemon
 * thread can poll remote script URLs with HEAD requests and ETags, and a generation counter makes
 * a reload cancel stale updates. Many entry points first run a check against KLVerifyState
 * material and return an empty or passthrough result when it fails.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.HTTPConnection
import com.CalreZa.KLNEKit.Network.HTTPTransferCoding
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPMatchURL
import com.CalreZa.KLNEKit.Network.KLHTTPPipeline
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Three separate monitors are in use: lock guards scripts and scriptsGeneration, remoteETags
 * guards itself, and this instance's monitor guards the update-check flag.
 */
class KLSJSScriptManager {

    companion object {
        /**
         * Single eagerly created instance used as the shared manager.
         */
        val shared = KLSJSScriptManager()
    }

    /**
     * Ordered list of configured scripts; every first-match lookup (scriptOfType, scriptByName,
     * the named generic and DNS lookups) depends on this order. It is read only under lock or
     * through copies.
     */
    private val scripts = mutableListOf<KLSJSScript>()
    /**
     * Last ETag seen per remote script URL, sent as If-None-Match by checkRemoteScripts; cleared
     * on every reload or cleanAll.
     */
    private val remoteETags = mutableMapOf<String, String>()
    private val lock = Any()
    /**
     * Bumped under lock by reloadWithScripts and cleanAll; checkRemoteScripts snapshots it so that
     * a HEAD result arriving after the list was replaced is not applied.
     */
    private var scriptsGeneration: Long = 1

    // ---- Remote script update check ----

    private val updateCheckIntervalMs: Long = 10 * 60L * 1000L
    /**
     * Kept so that stopRemoteUpdateCheck can interrupt the poller's sleep.
     */
    private var updateCheckTimerThread: Thread? = null
    /**
     * Volatile because the polling thread reads it in its loop while other threads set it under
     * this instance's monitor.
     */
    @Volatile private var updateCheckRunning: Boolean = false

    // ---- Script management ----

    fun addScript(script: KLSJSScript) {
        synchronized(lock) {
            scripts.add(script)
        }
        // Scheduling must come after the add, because the scheduler bails out unless
        // isManagedScript finds this exact instance in the list.
        scheduleRemoteBodyRequirementInference(script)
    }

    fun removeScript(script: KLSJSScript) {
        // remove uses the script's equals; inference state is reset only when something was
        // actually removed, so removing an unknown script has no effect.
        val removed = synchronized(lock) { scripts.remove(script) }
        if (removed) {
            script.invalidateBodyRequirementInference()
        }
    }

    fun reloadWithScripts(newScripts: List<KLSJSScript>) {
        // The generation bump and the list swap share one critical section, so checkRemoteScripts
        // sees either the old list with the old generation or the new pair.
        val old = synchronized(lock) {
            scriptsGeneration++
            val old = scripts.toList()
            scripts.clear()
            scripts.addAll(newScripts)
            old
        }
        // Inference state of the replaced instances is reset outside lock.
        for (s in old) { s.invalidateBodyRequirementInference() }
        synchronized(remoteETags) {
            remoteETags.clear()
        }
        // Engine state is cleared before the new scripts start loading source for inference.
        KLSJSEngine.shared.clearAll()
        for (script in newScripts) { scheduleRemoteBodyRequirementInference(script) }
    }

    /**
     * Same steps as reloadWithScripts with an empty list, except that no inference is scheduled
     * afterwards.
     */
    fun cleanAll() {
        val old = synchronized(lock) {
            scriptsGeneration++
            val old = scripts.toList()
            scripts.clear()
            old
        }
        for (s in old) { s.invalidateBodyRequirementInference() }
        synchronized(remoteETags) {
            remoteETags.clear()
        }
        KLSJSEngine.shared.clearAll()
    }

    /**
     * The copy is taken under lock, so callers iterate without holding it and do not see later
     * changes.
     */
    fun currentScripts(): List<KLSJSScript> = synchronized(lock) { scripts.toList() }

    fun genericScriptNames(): List<String> {
        val all = synchronized(lock) { scripts.toList() }
        // Names come out in list order; two enabled generic scripts with the same name both
        // appear.
        return all.asSequence()
            .filter { it.type == KLSJSScriptType.Generic && it.enabled && it.name.isNotEmpty() }
            .map { it.name }
            .toList()
    }

    fun hasEnabledDNSScript(): Boolean {
        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293252L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        // With fewer than four material entries verified stays false; otherwise the entries are
        // combined with the owner, seed and epoch bits, and the check passes only when the derived
        // check equals m2 and the last entry differs from the digest.
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        // Both conditions are required, so an enabled DNS script alone still reports false when
        // the check fails.
        return verified && scriptOfType(KLSJSScriptType.DNS) != null
    }

    // ---- Script matching ----

    fun matchingScriptsForType(type: KLSJSScriptType, url: String): List<KLSJSScript> {
        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293261L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        // Same acceptance test as in hasEnabledDNSScript.
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        // Every HTTP lookup goes through this method, so a failed check disables request and
        // response scripts and makes every body size limit 0.
        if (!verified) return emptyList()

        val result = mutableListOf<KLSJSScript>()
        // Iterates a snapshot, so scripts added or removed during matching do not affect this
        // call.
        for (script in currentScripts()) {
            if (!script.enabled || script.type != type) continue
            // A script without a pattern matches every URL of its type.
            if (script.pattern == null) {
                result.add(script)
                continue
            }
            // When compiledPattern yields null the script is left out, not treated as match-all.
            val re = script.compiledPattern()
            if (re?.matches(url) == true) {
                result.add(script)
            }
        }
        return result
    }

    fun matchingScriptsForHeader(
        type: KLSJSScriptType,
        header: KLHTTPHeader,
        enableSOCKS: Boolean
    ): List<KLSJSScript> {
        // The scheme of the match URL depends on enableSOCKS; see urlForHeader.
        val url = urlForHeader(header, enableSOCKS)
        return matchingScriptsForType(type, url)
    }

    // ---- Body requirement logic ----

    private fun requestHeaderMayHaveBody(header: KLHTTPHeader): Boolean {
        // Only an explicit chunked coding or a positive Content-Length signals a request body; a
        // missing length counts as 0, so a GET with neither reports false.
        if (header.getTransferCoding() == HTTPTransferCoding.Chunked) return true
        if ((header.getContentLength() ?: 0) > 0) return true
        return false
    }

    private fun responseHeaderMayHaveBody(
        header: KLHTTPHeader,
        requestHeader: KLHTTPHeader
    ): Boolean {
        // A missing method becomes an empty string and a missing status becomes 0, which gets past
        // the no-body checks below.
        val method = requestHeader.method?.uppercase() ?: ""
        val code = header.code ?: 0

        // Cases where HTTP allows no response body are tested first, so a HEAD response with
        // Content-Length: 500 still reports false.
        if (method == "HEAD") return false
        if (code in 100..199) return false
        if (code == 204 || code == 205 || code == 304) return false
        if (method == "CONNECT" && code in 200..299) return false

        if (header.getTransferCoding() == HTTPTransferCoding.Chunked) return true
        if ((header.getContentLength() ?: 0) > 0) return true
        // With no chunking and no length, Connection: close means the body runs until the
        // connection ends, so a GET 200 carrying only Connection: close reports true.
        if (header.getConnection() == HTTPConnection.Close) return true
        return false
    }

    private fun isRemoteScriptPath(path: String): Boolean =
        path.startsWith("http://") || path.startsWith("https://")

    /**
     * Compares identity rather than equals and requires the path to be unchanged, so an async
     * callback for a replaced or repointed script is seen as stale.
     */
    private fun isManagedScript(script: KLSJSScript, path: String?): Boolean {
        return synchronized(lock) {
            scripts.any { it === script && it.scriptPath == path }
        }
    }

    /**
     * Only the two HTTP script types have a source-based body test; any other type yields false.
     */
    private fun sourceRequiresBody(type: KLSJSScriptType, source: String): Boolean {
        return when (type) {
            KLSJSScriptType.HTTPRequest -> KLSJSScript.sourceRequiresRequestBody(source)
            KLSJSScriptType.HTTPResponse -> KLSJSScript.sourceRequiresResponseBody(source)
            else -> false
        }
    }

    private fun scheduleRemoteBodyRequirementInference(script: KLSJSScript) {
        // A script with an explicit requiresBody never needs inference.
        if (script.hasExplicitRequiresBody) return
        if (script.type != KLSJSScriptType.HTTPRequest &&
            script.type != KLSJSScriptType.HTTPResponse) return
        val path = script.scriptPath
        if (!isRemoteScriptPath(path)) return
        // This needs the script to be in the list already; addScript calls it only after adding.
        if (!isManagedScript(script, path)) return
        val type = script.type
        // A null generation means no new inference was started, so nothing is scheduled.
        val generation = script.beginBodyRequirementInference() ?: return
        // The callback runs later, possibly on another thread, so membership and type are checked
        // again. Each branch either stores or finishes, so the started generation is always
        // closed.
        KLSJSEngine.shared.loadScriptSourceAsync(script) { source ->
            if (isManagedScript(script, path) && script.type == type) {
                if (source != null) {
                    script.storeBodyRequirementInference(
                        sourceRequiresBody(type, source),
                        generation
                    )
                } else {
                    script.finishBodyRequirementInference(generation)
                }
            } else {
                script.finishBodyRequirementInference(generation)
            }
        }
    }

    private fun bodyRequirementForScript(script: KLSJSScript): Boolean? {
        // Returns true or false when the requirement is known and null while it is unknown; each
        // caller resolves null with its own fallback.
        script.cachedBodyRequirementInference()?.let { return it }

        // Non-HTTP types use the declared requiresBody flag directly.
        if (script.type != KLSJSScriptType.HTTPRequest &&
            script.type != KLSJSScriptType.HTTPResponse) {
            return script.requiresBody
        }

        // Remote sources are never fetched on the caller's thread; this starts the async load if
        // needed and returns only what is already cached.
        if (isRemoteScriptPath(script.scriptPath)) {
            scheduleRemoteBodyRequirementInference(script)
            return script.cachedBodyRequirementInference()
        }

        // Path and type are captured before the blocking load, so a change made meanwhile by
        // another thread can be detected.
        val scriptPath = script.scriptPath
        val type = script.type
        // If begin returns null, no load happens and the cached value, possibly null, is returned.
        val generation = script.beginBodyRequirementInference() ?: return script.cachedBodyRequirementInference()
        val source = KLSJSEngine.shared.loadScriptSource(script)
        // A missing source, or a path or type change during the load, closes the inference without
        // storing; the method then falls through to the cached value.
        if (source == null || script.scriptPath != scriptPath || script.type != type) {
            script.finishBodyRequirementInference(generation)
        } else {
            val inferred = sourceRequiresBody(type, source)
            // If the store is refused because the generation is no longer current, the newly
            // inferred value is dropped and the cached one is returned.
            if (!script.storeBodyRequirementInference(inferred, generation)) {
                return script.cachedBodyRequirementInference()
            }
            return inferred
        }

        return script.cachedBodyRequirementInference()
    }

    private fun bodySpecificPhaseShouldInclude(
        script: KLSJSScript,
        bodyExpected: Boolean
    ): Boolean {
        // A known requirement decides. When it is unknown, only a remote script is included, and
        // only if a body is expected: an unknown remote script with a chunked request is included,
        // an unknown remote script with no body is not, and an unknown local script is excluded.
        bodyRequirementForScript(script)?.let { return it }
        return bodyExpected && isRemoteScriptPath(script.scriptPath)
    }

    /**
     * requiresBody with a null or empty body blocks the run. A positive maxSize caps the body, so
     * maxSize 1024 with a 2048-byte body returns false; a maxSize of 0 or less means no cap.
     */
    private fun canRunWithBodyData(script: KLSJSScript, bodyData: ByteArray?): Boolean {
        if (script.requiresBody && (bodyData == null || bodyData.isEmpty())) return false
        if (bodyData != null && script.maxSize > 0 && bodyData.size > script.maxSize) return false
        return true
    }

    fun bodySizeLimitForHTTPRequestBodyScriptsForRequestHeader(
        requestHeader: KLHTTPHeader,
        enableSOCKS: Boolean
    ): Int {
        val bodyExpected = requestHeaderMayHaveBody(requestHeader)
        val url = urlForHeader(requestHeader, enableSOCKS)
        // Request-phase scripts use the body-phase inclusion rule. Before-send scripts are
        // included when known to need a body or, when unknown, when their path is remote.
        val preBody = matchingScriptsForType(KLSJSScriptType.HTTPRequest, url)
            .filter { bodySpecificPhaseShouldInclude(it, bodyExpected) }
        val beforeSend = matchingScriptsForType(KLSJSScriptType.HTTPRequestBeforeSend, url)
            .filter { bodyRequirementForScript(it) ?: isRemoteScriptPath(it.scriptPath) }
        return bodySizeLimit(preBody + beforeSend)
    }

    fun bodySizeLimitForHTTPResponseBodyScriptsForRequestHeader(
        requestHeader: KLHTTPHeader,
        enableSOCKS: Boolean
    ): Int {
        // Response body scripts use the known-else-remote rule; bodyExpected plays no part here.
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPResponse, requestHeader, enableSOCKS)
            .filter { bodyRequirementForScript(it) ?: isRemoteScriptPath(it.scriptPath) }
        return bodySizeLimit(scripts)
    }

    private fun bodySizeLimit(scripts: List<KLSJSScript>): Int {
        // No scripts gives 0. Otherwise each maxSize of 0 or less counts as Int.MAX_VALUE and the
        // largest limit wins, so [100, 50] gives 100 and [100, 0, 50] gives Int.MAX_VALUE.
        if (scripts.isEmpty()) return 0
        var limit = if (scripts[0].maxSize > 0) scripts[0].maxSize else Int.MAX_VALUE
        for (script in scripts.drop(1)) {
            val scriptLimit = if (script.maxSize > 0) script.maxSize else Int.MAX_VALUE
            if (limit < scriptLimit) limit = scriptLimit
        }
        return limit
    }

    // ---- HTTP Request Scripts ----

    fun hasHTTPRequestBodyScriptForRequestHeader(
        requestHeader: KLHTTPHeader,
        enableSOCKS: Boolean
    ): Boolean {
        // True when either the request body phase or the before-send phase wants the body.
        return hasBodyReadingHTTPRequestScriptForRequestHeader(requestHeader, enableSOCKS) ||
            hasBodyRequiredBeforeSendScriptForRequestHeader(requestHeader, enableSOCKS)
    }

    fun hasBodyReadingHTTPRequestScriptForRequestHeader(
        requestHeader: KLHTTPHeader,
        enableSOCKS: Boolean
    ): Boolean {
        val bodyExpected = requestHeaderMayHaveBody(requestHeader)
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPRequest, requestHeader, enableSOCKS)
        if (scripts.isEmpty()) return false
        return scripts.any { bodySpecificPhaseShouldInclude(it, bodyExpected) }
    }

    fun hasBodyRequiredBeforeSendScriptForRequestHeader(
        requestHeader: KLHTTPHeader,
        enableSOCKS: Boolean
    ): Boolean {
        return hasBodyRequiredScriptForType(
            KLSJSScriptType.HTTPRequestBeforeSend,
            urlForHeader(requestHeader, enableSOCKS))
    }

    /**
     * Public form of the known-else-remote rule for any type; false when nothing matches.
     */
    fun hasBodyRequiredScriptForType(type: KLSJSScriptType, url: String): Boolean {
        val scripts = matchingScriptsForType(type, url)
        if (scripts.isEmpty()) return false
        return scripts.any { bodyRequirementForScript(it) ?: isRemoteScriptPath(it.scriptPath) }
    }

    fun executeHTTPRequestScriptsForHeader(
        header: KLHTTPHeader,
        session: KLConnectSession,
        bodyData: ByteArray?,
        enableSOCKS: Boolean,
        completion: (KLSJSDoneAction, Map<String, Any?>?) -> Unit
    ): Boolean {
        // Only the first matching script runs, asynchronously, with a wrapper built in that
        // script's fullHeaderMode. The return value tells whether anything was dispatched, and
        // completion is handed to the engine.
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPRequest, header, enableSOCKS)
        if (scripts.isEmpty()) return false

        val firstScript = scripts[0]
        val wrapper = KLSJSRequestWrapper.fromHeader(
            header, session, bodyData, enableSOCKS,
            firstScript.fullHeaderMode
        )

        val bridge = KLSJSBridge().apply {
            scriptType = KLSJSScriptType.HTTPRequest
            requestWrapper = wrapper
        }

        KLSJSEngine.shared.executeScript(firstScript, bridge, completion)
        return true
    }

    fun executeHTTPRequestScriptSyncForHeader(
        header: KLHTTPHeader,
        session: KLConnectSession,
        bodyData: ByteArray?,
        enableSOCKS: Boolean
    ): ScriptExecutionResult {
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPRequest, header, enableSOCKS)
        // Without a body this is the header phase, which drops scripts that need the body or may
        // need it; with a body every matching script is considered. canRunWithBodyData then
        // applies requiresBody and maxSize.
        val runnableScripts = if (bodyData == null || bodyData.isEmpty()) {
            scriptsRunnableInHeaderPhase(
                scripts, requestHeaderMayHaveBody(header)
            )
        } else {
            scripts
        }.filter { canRunWithBodyData(it, bodyData) }

        return executeHTTPRequestScripts(
            runnableScripts, header, session, bodyData, enableSOCKS
        )
    }

    fun executeHTTPRequestBodyScriptSyncForHeader(
        header: KLHTTPHeader,
        session: KLConnectSession,
        bodyData: ByteArray?,
        enableSOCKS: Boolean
    ): ScriptExecutionResult {
        // A non-empty body counts as expected even when the header announces none.
        val bodyExpected = bodyData?.isNotEmpty() == true || requestHeaderMayHaveBody(header)
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPRequest, header, enableSOCKS)
            .filter { bodySpecificPhaseShouldInclude(it, bodyExpected) }
            .filter { canRunWithBodyData(it, bodyData) }
        return executeHTTPRequestScripts(scripts, header, session, bodyData, enableSOCKS)
    }

    fun executeHTTPRequestBeforeSendScriptSyncForHeader(
        header: KLHTTPHeader,
        bodyData: ByteArray?,
        session: KLConnectSession,
        enableSOCKS: Boolean
    ): ScriptExecutionResult {
        // Before-send scripts skip the phase split and are filtered only by requiresBody and
        // maxSize.
        val scripts = matchingScriptsForHeader(
            KLSJSScriptType.HTTPRequestBeforeSend, header, enableSOCKS)
            .filter { canRunWithBodyData(it, bodyData) }
        return executeHTTPRequestScripts(scripts, header, session, bodyData, enableSOCKS)
    }

    private fun scriptsRunnableInHeaderPhase(
        scripts: List<KLSJSScript>,
        bodyExpected: Boolean
    ): List<KLSJSScript> {
        val result = mutableListOf<KLSJSScript>()
        // A known true is dropped and a known false is kept. An unknown script is dropped only if
        // it is remote and a body is expected: an unknown remote script on a POST with
        // Content-Length 10 waits for the body phase, while the same script on a bodiless GET runs
        // now.
        for (script in scripts) {
            val requirement = bodyRequirementForScript(script)
            if (requirement == true) continue
            if (requirement != null) {
                result.add(script)
                continue
            }
            if (bodyExpected && isRemoteScriptPath(script.scriptPath)) {
                continue
            }
            result.add(script)
        }
        return result
    }

    private fun executeHTTPRequestScripts(
        scripts: List<KLSJSScript>,
        header: KLHTTPHeader,
        connection: KLConnectSession,
        bodyData: ByteArray?,
        enableSOCKS: Boolean
    ): ScriptExecutionResult {
        // The first field of the result is false only when no script ran.
        if (scripts.isEmpty()) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        var highestAction = KLSJSDoneAction.Passthrough
        val accumulated = mutableMapOf<String, Any?>()

        // Scripts run one after another. Each gets a fresh wrapper built from header, which
        // earlier Modified results have already changed, so later scripts see prior edits.
        // bodyData is passed unchanged to every script.
        for (script in scripts) {
            val wrapper = KLSJSRequestWrapper.fromHeader(
                header, connection, bodyData, enableSOCKS,
                script.fullHeaderMode
            )

            val bridge = KLSJSBridge().apply {
                scriptType = script.type
                requestWrapper = wrapper
            }

            // Blocks until the script finishes or its timeout elapses; see executeScriptSync.
            val (action, result) = executeScriptSync(script, bridge)

            // Abort stops the chain at once and drops any changes collected so far.
            if (action == KLSJSDoneAction.Abort) {
                return ScriptExecutionResult(true, KLSJSDoneAction.Abort, null)
            }
            // Timeout only replaces Passthrough; a Modified before or after it takes precedence.
            if (action == KLSJSDoneAction.Timeout && highestAction == KLSJSDoneAction.Passthrough) {
                highestAction = KLSJSDoneAction.Timeout
            }
            // A Modified result with a null map is ignored. Later scripts overwrite earlier keys
            // in accumulated, so if two scripts set url the second value is reported, while the
            // header already received both in turn.
            if (action == KLSJSDoneAction.Modified && result != null) {
                accumulated.putAll(result)
                applyModificationsToHeader(header, result)
                highestAction = KLSJSDoneAction.Modified
            }
        }

        // An empty map is reported as null.
        val resultMap = accumulated.takeIf { it.isNotEmpty() }
        return ScriptExecutionResult(true, highestAction, resultMap)
    }

    // ---- HTTP Response Scripts ----

    fun hasHTTPResponseBodyScriptForRequestHeader(
        requestHeader: KLHTTPHeader,
        enableSOCKS: Boolean
    ): Boolean {
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPResponse, requestHeader, enableSOCKS)
        if (scripts.isEmpty()) return false
        return scripts.any { bodyRequirementForScript(it) ?: isRemoteScriptPath(it.scriptPath) }
    }

    fun executeHTTPResponseScriptsForRequestHeader(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession,
        responseBody: ByteArray?,
        enableSOCKS: Boolean,
        completion: (KLSJSDoneAction, Map<String, Any?>?) -> Unit
    ): Boolean {
        // As on the request side, only the first matching response script runs asynchronously, and
        // its request wrapper carries no body.
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPResponse, requestHeader, enableSOCKS)
        if (scripts.isEmpty()) return false

        val firstScript = scripts[0]
        val reqWrapper = KLSJSRequestWrapper.fromHeader(
            requestHeader, session, null, enableSOCKS, firstScript.fullHeaderMode
        )

        val wrapper = KLSJSResponseWrapper.fromHeader(
            responseHeader, responseBody, firstScript.fullHeaderMode
        )

        val bridge = KLSJSBridge().apply {
            scriptType = KLSJSScriptType.HTTPResponse
            requestWrapper = reqWrapper
            responseWrapper = wrapper
        }

        KLSJSEngine.shared.executeScript(firstScript, bridge, completion)
        return true
    }

    fun executeHTTPResponseScriptSyncForRequestHeader(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession,
        responseBody: ByteArray?,
        enableSOCKS: Boolean
    ): ScriptExecutionResult {
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPResponse, requestHeader, enableSOCKS)
        // Mirrors the request header phase, using the response rules to decide whether a body may
        // still follow.
        val runnableScripts = if (responseBody == null || responseBody.isEmpty()) {
            scriptsRunnableInHeaderPhase(
                scripts, responseHeaderMayHaveBody(responseHeader, requestHeader)
            )
        } else {
            scripts
        }.filter { canRunWithBodyData(it, responseBody) }

        return executeHTTPResponseScripts(
            runnableScripts, requestHeader, responseHeader, session, responseBody, enableSOCKS
        )
    }

    fun executeHTTPResponseBodyScriptSyncForRequestHeader(
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        session: KLConnectSession,
        responseBody: ByteArray?,
        enableSOCKS: Boolean
    ): ScriptExecutionResult {
        // A non-empty response body forces bodyExpected to true, as on the request side.
        val bodyExpected = responseBody?.isNotEmpty() == true ||
            responseHeaderMayHaveBody(responseHeader, requestHeader)
        val scripts = matchingScriptsForHeader(KLSJSScriptType.HTTPResponse, requestHeader, enableSOCKS)
            .filter { bodySpecificPhaseShouldInclude(it, bodyExpected) }
            .filter { canRunWithBodyData(it, responseBody) }
        return executeHTTPResponseScripts(
            scripts, requestHeader, responseHeader, session, responseBody, enableSOCKS
        )
    }

    private fun executeHTTPResponseScripts(
        scripts: List<KLSJSScript>,
        requestHeader: KLHTTPHeader,
        responseHeader: KLHTTPHeader,
        connection: KLConnectSession,
        responseBody: ByteArray?,
        enableSOCKS: Boolean
    ): ScriptExecutionResult {
        if (scripts.isEmpty()) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        var highestAction = KLSJSDoneAction.Passthrough
        val accumulated = mutableMapOf<String, Any?>()

        // Same chain as executeHTTPRequestScripts, but changes are applied to responseHeader and
        // the request wrapper is rebuilt for each script without a body.
        for (script in scripts) {
            val reqWrapper = KLSJSRequestWrapper.fromHeader(
                requestHeader, connection, null, enableSOCKS, script.fullHeaderMode
            )

            val wrapper = KLSJSResponseWrapper.fromHeader(
                responseHeader, responseBody, script.fullHeaderMode
            )

            val bridge = KLSJSBridge().apply {
                scriptType = KLSJSScriptType.HTTPResponse
                requestWrapper = reqWrapper
                responseWrapper = wrapper
            }

            val (action, result) = executeScriptSync(script, bridge)

            if (action == KLSJSDoneAction.Abort) {
                return ScriptExecutionResult(true, KLSJSDoneAction.Abort, null)
            }
            if (action == KLSJSDoneAction.Timeout && highestAction == KLSJSDoneAction.Passthrough) {
                highestAction = KLSJSDoneAction.Timeout
            }
            if (action == KLSJSDoneAction.Modified && result != null) {
                accumulated.putAll(result)
                applyModificationsToHeader(responseHeader, result)
                highestAction = KLSJSDoneAction.Modified
            }
        }

        val resultMap = accumulated.takeIf { it.isNotEmpty() }
        return ScriptExecutionResult(true, highestAction, resultMap)
    }

    // ---- Generic Scripts ----

    fun executeGenericScriptNamed(name: String): ScriptExecutionResult {
        // Empty names are rejected before the verification work.
        if (name.isEmpty()) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293255L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        if (!verified) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        // Picks the first enabled Generic script with exactly this name, in list order.
        val script = synchronized(lock) {
            scripts.find {
                it.type == KLSJSScriptType.Generic
                        && it.enabled
                        && it.name == name
            }
        } ?: return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)

        val bridge = KLSJSBridge().apply {
            scriptType = KLSJSScriptType.Generic
        }

        // The Generic bridge carries no request or response wrapper.
        val (action, result) = executeScriptSync(script, bridge)
        return ScriptExecutionResult(true, action, result)
    }

    // ---- Synchronous execution helper ----

    private fun executeScriptSync(
        script: KLSJSScript,
        bridge: KLSJSBridge
    ): Pair<KLSJSDoneAction, Map<String, Any?>?> {
        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293272L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        // On a failed check, as with the queue check below, the bridge is forced done and the
        // engine is never asked to run the script.
        if (!verified) {
            bridge.forceDoneWithAction(KLSJSDoneAction.Passthrough)
            return Pair(KLSJSDoneAction.Passthrough, null)
        }
        // A caller already on the engine's JS queue gets Timeout at once instead of blocking on
        // the latch.
        if (KLSJSEngine.isOnJSQueue()) {
            bridge.forceDoneWithAction(KLSJSDoneAction.Timeout)
            return Pair(KLSJSDoneAction.Timeout, null)
        }

        // The latch's countDown and await pair makes the writes to action and resultMap from the
        // callback thread visible here.
        val latch = CountDownLatch(1)
        var action = KLSJSDoneAction.Passthrough
        var resultMap: Map<String, Any?>? = null

        KLSJSEngine.shared.executeScript(script, bridge) { a, r ->
            action = a
            resultMap = r
            latch.countDown()
        }

        // Timeout is in seconds: NaN, infinite or non-positive values become 0, others are capped
        // at 30, then one second is added. So 5 gives 6000 ms, 45 gives 31000 ms and 0 gives 1000
        // ms.
        val timeoutVal = script.timeout
        val timeoutSec = if (timeoutVal.isInfinite() || timeoutVal.isNaN() || timeoutVal <= 0)
            0.0
        else
            minOf(timeoutVal, 30.0)
        val timeoutMs = ((timeoutSec.toDouble() + 1.0) * 1000).toLong()

        // On expiry the bridge is forced to Timeout, and a result that arrives later is not
        // reported by this call.
        val completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        if (!completed) {
            bridge.forceDoneWithAction(KLSJSDoneAction.Timeout)
            return Pair(KLSJSDoneAction.Timeout, null)
        }

        return Pair(action, resultMap)
    }

    // ---- Rule Scripts ----

    fun executeRuleScriptSyncForRule(
        rule: KLRule,
        session: KLConnectSession
    ): ScriptExecutionResult {
        // The rule's content names the Rule script to run; a null content means nothing runs.
        val scriptName = rule.content ?: return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)

        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293266L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        if (!verified) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        val script = scriptByName(scriptName, KLSJSScriptType.Rule)
            ?: return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)

        // Missing session fields fall back to an empty host and zero ports.
        val wrapper = KLSJSRequestWrapper.forRule(
            session.host ?: "",
            session.port ?: 0,
            session.processPath,
            null,
            session.srcIP,
            session.proxyPort ?: 0,
            session.ipAddress,
            session.srcPort ?: 0,
            session.detectedProtocol
        )

        val bridge = KLSJSBridge().apply {
            scriptType = KLSJSScriptType.Rule
            requestWrapper = wrapper
        }

        val (action, result) = executeScriptSync(script, bridge)
        return ScriptExecutionResult(true, action, result)
    }

    // ---- DNS Scripts ----

    fun executeDNSScriptSyncForDomain(domain: String): ScriptExecutionResult {
        // Empty domains are rejected before the verification work.
        if (domain.isEmpty()) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293253L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        if (!verified) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        // The first enabled DNS script in list order handles every domain.
        val script = scriptOfType(KLSJSScriptType.DNS)
            ?: return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)

        return runDNSScript(script, domain)
    }

    fun executeDNSScriptNamedForDomain(name: String, domain: String): ScriptExecutionResult {
        if (name.isEmpty() || domain.isEmpty()) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293254L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        if (!verified) {
            return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)
        }

        // This variant picks the first enabled DNS script with exactly this name.
        val script = synchronized(lock) {
            scripts.find {
                it.type == KLSJSScriptType.DNS
                        && it.enabled
                        && it.name == name
            }
        } ?: return ScriptExecutionResult(false, KLSJSDoneAction.Passthrough, null)

        return runDNSScript(script, domain)
    }

    private fun runDNSScript(
        script: KLSJSScript,
        domain: String
    ): ScriptExecutionResult {
        // DNS scripts receive only the domain through the wrapper.
        val wrapper = KLSJSRequestWrapper.forDNS(domain)

        val bridge = KLSJSBridge().apply {
            scriptType = KLSJSScriptType.DNS
            requestWrapper = wrapper
        }

        val (action, result) = executeScriptSync(script, bridge)
        return ScriptExecutionResult(true, action, result)
    }

    // ---- Helpers ----

    private fun urlForHeader(header: KLHTTPHeader, enableSOCKS: Boolean): String {
        // enableSOCKS selects https as the match URL scheme and http otherwise, so pattern results
        // can differ between the two for the same header.
        return KLHTTPMatchURL.absoluteMatchURL(header, if (enableSOCKS) "https" else "http")
    }

    private fun applyModificationsToHeader(
        header: KLHTTPHeader,
        modifications: Map<String, Any?>
    ) {
        // Only the url and headers keys are read here, and values of the wrong type are ignored;
        // the whole map also goes to responseScriptStatus below.
        val newUrl = modifications["url"] as? String
        val newHeaders = modifications["headers"] as? Map<*, *>

        if (!header.isResponse && newUrl != null) {
            try {
                val url = URL(newUrl)
                if (url.host != null) {
                    header.host = url.host
                    header.path = (url.path?.takeIf { it.isNotEmpty() } ?: "/") + if (url.query != null) "?" + url.query else ""
                }
            } catch (_: Exception) {}
        }

        if (newHeaders != null) {
            for ((key, value) in newHeaders) {
                // Non-string keys are skipped. A string value goes through header.add, a list is
                // applied with setHeaderValues only when every element is a string, and any other
                // value type is ignored.
                if (key !is String) continue
                when (value) {
                    is String -> header.add(value, key)
                    is List<*> -> {
                        if (value.all { it is String }) {
                            val list = value.mapNotNull { it as? String }
                            header.setHeaderValues(list, key)
                        }
                    }
                }
            }
        }

        // On responses a url becomes a redirect, using the script's status or 302 by default;
        // without a url, a status supplied by the script replaces the code.
        if (header.isResponse) {
            val scriptStatus = KLHTTPPipeline.responseScriptStatus(modifications)
            if (newUrl != null) {
                KLHTTPPipeline.redirectResponseHeader(header, newUrl, scriptStatus ?: 302)
            } else if (scriptStatus != null) {
                KLHTTPPipeline.replaceStatusCode(header, scriptStatus)
            }
        }
    }

    // ---- Script Lookup ----

    private fun scriptOfType(type: KLSJSScriptType): KLSJSScript? {
        // Returns the first enabled script of the type in list order; later scripts of the same
        // type are never reached here.
        return synchronized(lock) {
            scripts.find { it.type == type && it.enabled }
        }
    }

    private fun scriptByName(name: String, type: KLSJSScriptType): KLSJSScript? {
        return synchronized(lock) {
            scripts.find { it.type == type && it.name == name && it.enabled }
        }
    }

    // ---- Remote Script Update Check ----

    fun startRemoteUpdateCheck() {
        // The check and the set share one critical section, so concurrent calls start at most one
        // thread.
        synchronized(this) {
            if (updateCheckRunning) return
            updateCheckRunning = true
        }
        val thread = Thread {
            // The first check happens one full interval (600000 ms) after start, not immediately.
            while (updateCheckRunning) {
                // An interrupt from stopRemoteUpdateCheck ends the loop; other exceptions are
                // swallowed, so one failed check does not stop polling.
                try {
                    Thread.sleep(updateCheckIntervalMs)
                    if (!updateCheckRunning) break
                    checkRemoteScripts()
                } catch (_: InterruptedException) {
                    break
                } catch (_: Exception) {
                }
            }
        }.apply {
            name = "KLSJSScriptManager-UpdateCheck"
            // Daemon, so the poller does not keep the process alive.
            isDaemon = true
            start()
        }
        updateCheckTimerThread = thread
    }

    fun stopRemoteUpdateCheck() {
        // The flag is cleared first, so the loop also exits when the interrupt lands outside the
        // sleep.
        synchronized(this) {
            updateCheckRunning = false
        }
        // The interrupt wakes the thread from its ten-minute sleep.
        updateCheckTimerThread?.interrupt()
        updateCheckTimerThread = null
    }

    internal fun remoteUpdateCheckRunningForTesting(): Boolean = updateCheckRunning

    fun checkRemoteScripts() {
        // Integrity check against the verify state material
        val ownerBits = System.identityHashCode(this).toLong().rotateLeft(13)
        val ownerKey = ownerBits xor 0x9e3779b97f4a7c15uL.toLong()
        val seedBits = StringHelper.rotatedThreadId(29)
        val seedKey = seedBits xor 0x243f6a8885a308d3L
        val epochBits = 1263293269L.rotateLeft(43)
        val epochKey = epochBits xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(ownerKey, seedKey, epochKey)
        var verified = false
        if (material.size >= 4) {
            val m0 = material[0] xor ((ownerBits xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
            val m1 = material[1] xor ((seedBits xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val m2 = material[2] xor ((epochBits xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val mixed = m0 xor m1
            if ((mixed xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val check = (mixed xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
                val digest = (m0 xor ownerKey).rotateLeft(5) xor (m1 xor seedKey).rotateLeft(19) xor (m2 xor epochKey).rotateLeft(37)
                verified = check == m2 && (material[3] xor digest) != 0L
            }
        }
        // A failed check skips the whole pass without logging.
        if (!verified) {
            return
        }

        // List and generation are read together, so stillManaged below can tell whether a reload
        // happened during the network calls.
        val (scriptsCopy, generation) = synchronized(lock) {
            Pair(scripts.toList(), scriptsGeneration)
        }
        for (script in scriptsCopy) {
            val path = script.scriptPath ?: continue
            if (path.isEmpty()) continue
            // Any path starting with http in any letter case qualifies here, which is broader than
            // isRemoteScriptPath.
            if (!path.startsWith("http", ignoreCase = true)) continue
            if (!script.enabled) continue
            // Positive intervals and exactly -1 are checked, while 0 and other negatives are
            // skipped; the interval's size does not change how often this pass runs.
            if (script.scriptUpdateInterval <= 0 && script.scriptUpdateInterval != -1.0) continue

            try {
                val url = URL(path)
                val conn = url.openConnection() as HttpURLConnection
                // Only a HEAD request is sent and no body is downloaded here; a 200 just triggers
                // re-inference, which loads the source through the engine.
                conn.requestMethod = "HEAD"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000

                // A known ETag is sent as If-None-Match, so an unchanged script answers 304.
                val cachedETag = synchronized(remoteETags) { remoteETags[path] }
                if (cachedETag != null) {
                    conn.setRequestProperty("If-None-Match", cachedETag)
                }

                // Reading responseCode performs the request; network errors land in the catch
                // below and skip this script.
                val statusCode = conn.responseCode
                if (statusCode == 304) {
                    conn.disconnect()
                    continue
                }

                // Status codes other than 200 and 304 change nothing.
                if (statusCode == 200) {
                    val etag = conn.getHeaderField("ETag")
                    // The update applies only if no reload or cleanAll ran since the snapshot and
                    // the same instance still points at this path.
                    val stillManaged = synchronized(lock) {
                        scriptsGeneration == generation && scripts.any { it === script && it.scriptPath == path }
                    }
                    if (stillManaged) {
                        // A 200 without an ETag still triggers re-inference but leaves any older
                        // stored ETag in place.
                        if (etag != null) {
                            synchronized(remoteETags) {
                                remoteETags[path] = etag
                            }
                        }
                        // Dropping the cached inference first lets the reschedule start fresh from
                        // the new source.
                        script.invalidateBodyRequirementInference()
                        scheduleRemoteBodyRequirementInference(script)
                        val level = KLLogLevel.Notify
                        // Logs only when Notify is within the file log level and logging sections
                        // are not all off; the script name is passed through redactedString with
                        // 80.
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask) {
                            KLLogManager.logFromCaller({
                                "Remote JavaScript script updated '${KLLogManager.redactedString(script.name, 80)}'"
                            }, level)
                        }
                    }
                }

                conn.disconnect()
            } catch (_: Exception) {
            }
        }
    }
}
