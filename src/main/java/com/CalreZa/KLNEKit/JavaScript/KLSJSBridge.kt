/*
 * Records the single outcome of a user script's done() call and lets other threads wait for it or
 * be called back when it arrives. handleDoneCallFromJS turns the raw JSON text into a done action
 * and an optional result map. tryForceDoneWithAction sets an action with no result. Whichever of
 * the two takes the lock first fixes the outcome, and later calls do nothing. That winner then
 * calls publishCompletion, which cancels pending HTTP work, releases waitForDone and runs the
 * queued callbacks.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class KLSJSBridge {
    /**
     * 用户脚本类型的可变属性。validateResult 与 KLSJSHeaders.canonicalResult 都按它分支。
     */
    var scriptType: KLSJSScriptType = KLSJSScriptType.HTTPRequest

    var firedEventName: String? = null

    /**
     * 持有 HTTP 执行器。@Volatile 保证跨线程可见;完成时会取消它所有未完成的请求。
     */
    @Volatile
    var httpClient: KLSJSHTTPClient? = null

    /**
     * The headerFields of these two wrappers are passed as originalHeaders when a Modified request
     * or response result is normalised; a null wrapper passes no original headers.
     */
    var requestWrapper: KLSJSRequestWrapper? = null
    var responseWrapper: KLSJSResponseWrapper? = null

    /**
     * Guards _doneAction, _doneResult, _doneCalled and completionCallbacks together, so readers
     * never see a half-written outcome.
     */
    private val lock = Any()

    // ---- 内部字段(全部 get/mutating 在 lock 保护下) ----
    private var _doneAction: KLSJSDoneAction = KLSJSDoneAction.Passthrough
    private var _doneResult: Map<String, Any?>? = null
    /**
     * Only handleDoneCallFromJS and tryForceDoneWithAction set this, and nothing resets it, so the
     * first outcome stays fixed for the bridge's lifetime.
     */
    private var _doneCalled: Boolean = false

    // 供 waitForDone 同步等待 done() 或 signalImmediately()。
    private val latch = CountDownLatch(1)

    /**
     * Callbacks registered before completion; publishCompletion takes and clears them under lock,
     * so each one runs at most once.
     */
    private val completionCallbacks = mutableListOf<() -> Unit>()

    /**
     * 不 null(每次 read 都有值)。
     */
    val doneAction: KLSJSDoneAction
        get() = synchronized(lock) { _doneAction }

    /**
     * **可为 null** — JS `done()` 未调用 / 返回非 Map / scriptType 合法性失败 时保持 null
     */
    val doneResult: Map<String, Any?>?
        get() = synchronized(lock) { _doneResult }

    /**
     * Also true after a forced completion, not only after a JS done() call.
     */
    val doneCalled: Boolean
        get() = synchronized(lock) { _doneCalled }

    /**
     * HTTP 类脚本(Request/RequestBeforeSend/Response)的 done 返回值要经
     * `KLSJSHeaders.resultWithoutBrokenFields` 剥离字段。
     */
    private fun isHTTPScript(type: KLSJSScriptType): Boolean = when (type) {
        KLSJSScriptType.HTTPRequest,
        KLSJSScriptType.HTTPRequestBeforeSend,
        KLSJSScriptType.HTTPResponse -> true
        KLSJSScriptType.Generic,
        KLSJSScriptType.Rule,
        KLSJSScriptType.Event,
        KLSJSScriptType.Cron,
        KLSJSScriptType.DNS -> false
    }

    /**
     * JSON 字符串 → Map<String, Any?>;解析失败或顶层不是对象时返回 null。
     */
    private fun parseSimpleJSON(jsonString: String): Map<String, Any?>? = runCatching {
        // Malformed JSON throws here; the surrounding runCatching turns that into null, which the
        // caller treats as Abort.
        val element = JsonParser.parseString(jsonString)
        if (element is JsonObject) {
            val rawMap = toKotlinMap(element.asJsonObject)
            rawMap
        } else null
    }.getOrNull()

    private fun toKotlinMap(r: JsonObject): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>()
        for (entry in r.entrySet()) {
            out[entry.key] = toKotlinValue(entry.value)
        }
        return out
    }

    /**
     * Nested objects are converted recursively, and an object of exactly the KLSJSBytes marker
     * shape becomes a ByteArray instead of a map. JSON null becomes a Kotlin null value, so the
     * key stays present.
     */
    private fun toKotlinValue(o: JsonElement): Any? = when (o) {
        is JsonNull -> null
        is JsonObject -> toKotlinMap(o.asJsonObject).let { map -> KLSJSBytes.bytesFromWire(map) ?: map }
        is JsonArray -> toKotlinArray(o)
        is JsonPrimitive -> toKotlinPrimitive(o)
        else -> Gson().fromJson(o, Any::class.java)   // 其余 JsonElement 交给 Gson 转换
    }

    private fun toKotlinArray(o: JsonArray): List<Any?> {
        val p = o.asJsonArray
        return p.map { toKotlinValue(it) }
    }

    private fun toKotlinPrimitive(o: JsonPrimitive): Any? {
        val p = o.asJsonPrimitive
        return when {
            p.isBoolean -> p.asBoolean
            // The number's text decides its type: 3 gives Int 3, while 2.5 and 3.0 give Double,
            // because "2" differs from "2.5" and "3" differs from "3.0". Values outside the Int
            // range also become Double.
            p.isNumber -> p.asNumber
                .let { n -> if (n.toInt().toString() == n.toString()) n.toInt() else n.toDouble() }
            else       -> p.asString
        }
    }

    /**
     * 按 scriptType 校验 done 结果:
     * - HTTPResponse:需含 status/headers/body/response 任一
     * - HTTPRequest/BeforeSend:需含 url/headers/body/response 任一
     * - Script(Generic)/Cron/Event:接受任意非 nil 结果
     * - Rule:需含 `matched` 字段
     * - DNS:需含 address / addresses / server / servers 任一
     *
     * `when` 对 enum exhaustive,不写 else 让 Kotlin 编译器检查
     */
    private fun validateResult(result: Map<String, Any?>, type: KLSJSScriptType): Boolean {
        // Only key presence is checked, not values. For example, {"url": null} still passes for
        // HTTPRequest, because the null converted from JSON keeps its key.
        return when (type) {
            KLSJSScriptType.HTTPResponse -> result.containsKey("status") ||
                    result.containsKey("headers") ||
                    result.containsKey("body") ||
                    result.containsKey("response")
            KLSJSScriptType.Rule -> result.containsKey("matched")
            KLSJSScriptType.HTTPRequest,
            KLSJSScriptType.HTTPRequestBeforeSend -> result.containsKey("url") ||
                    result.containsKey("headers") ||
                    result.containsKey("body") ||
                    result.containsKey("response")
            KLSJSScriptType.DNS -> result.containsKey("address") ||
                    result.containsKey("addresses") ||
                    result.containsKey("server") ||
                    result.containsKey("servers")
            KLSJSScriptType.Cron,
            KLSJSScriptType.Event,
            KLSJSScriptType.Generic -> true
        }
    }

    /**
     * 把 JS done(...) 递过来的原始 JSON 字符串解释成 action + result:
     * - null / 空 / "undefined" / "null" → Abort
     * - 非空 JSON 字符串 → 尝试解析 Map
     *   - 解析失败 / 非 Map → Abort
     *   - 空 Map ("{}") → Passthrough
     *   - 其余按 scriptType 合法性 → Modified / 校验失败时 Passthrough
     *
     * HTTP 类脚本的 Modified 结果经 KLSJSHeaders.canonicalResult 归一化。
     * 线程安全:解释在 lock 下执行,重入 no-op;结束后发布完成。
     */
    fun handleDoneCallFromJS(jsonString: String?) {
        synchronized(lock) {
            // This return leaves the whole method, so publishCompletion is skipped; only the call
            // that sets _doneCalled publishes.
            if (_doneCalled) return   // 重入 no-op

            _doneCalled = true
            // These texts are checked before any parsing, so a JS done() with no value or with
            // null gives Abort and no result.
            if (jsonString.isNullOrEmpty() || jsonString == "undefined" || jsonString == "null") {
                _doneAction = KLSJSDoneAction.Abort
                _doneResult = null
            } else {
                // Fields are stripped only from non-empty maps of HTTP scripts. If stripping
                // leaves the map empty, the empty-map branch below gives Passthrough.
                var resultMap = parseSimpleJSON(jsonString)
                if (resultMap != null && resultMap.isNotEmpty()) {
                    if (isHTTPScript(scriptType)) {
                        resultMap = KLSJSHeaders.resultWithoutBrokenFields(resultMap)
                    }
                }

                // Checks run in order: an unparseable result gives Abort, an empty one gives
                // Passthrough, an invalid one gives Passthrough, and anything else gives Modified.
                if (resultMap == null) {
                    // JSON 解析失败或非 Map → Abort
                    _doneAction = KLSJSDoneAction.Abort
                    _doneResult = null
                } else if (resultMap.isEmpty()) {
                    // 空 Map "{}" → Passthrough
                    _doneAction = KLSJSDoneAction.Passthrough
                    _doneResult = null
                } else if (!validateResult(resultMap, this.scriptType)) {
                    // result 非空但 validateResult 失败 → Passthrough
                    _doneAction = KLSJSDoneAction.Passthrough
                    _doneResult = null
                } else {
                    _doneAction = KLSJSDoneAction.Modified
                    _doneResult = when (this.scriptType) {
                        KLSJSScriptType.HTTPResponse -> {
                            // 非空的 response 子对象优先作为响应结果
                            val response = resultMap["response"] as? Map<*, *>
                            // A non-empty response sub-map replaces the whole result, with its
                            // keys turned to strings. For example, {"response":{"status":200}}
                            // normalises {status:200}, while an empty or non-map response falls
                            // back to the full map.
                            val responseInput = response?.takeIf { it.isNotEmpty() }?.let { raw ->
                                raw.entries.associate { "${it.key}" to it.value }
                            } ?: resultMap

                            val canonical = KLSJSHeaders.canonicalResult(
                                responseInput,
                                originalHeaders = responseWrapper?.headerFields,
                                supportStatus = false,
                            )
                            canonical
                        }
                        KLSJSScriptType.HTTPRequest,
                        KLSJSScriptType.HTTPRequestBeforeSend -> {
                            // Request results are normalised against the request wrapper's headers
                            // with supportStatus true, unlike responses.
                            val modifiedRequest = KLSJSHeaders.canonicalResult(
                                resultMap,
                                originalHeaders = requestWrapper?.headerFields,
                                supportStatus = true,
                            )
                            // A response map inside a request result is normalised again on its
                            // own, with no original headers. It is then written back under the
                            // same key, replacing the earlier value.
                            val response = modifiedRequest["response"] as? Map<*, *>
                            if (response != null) {
                                val queued = response.entries.associate { "${it.key}" to it.value }
                                val normalizedResponse = KLSJSHeaders.canonicalResult(
                                    queued,
                                    originalHeaders = null,
                                    supportStatus = false,
                                )
                                modifiedRequest + ("response" to normalizedResponse)
                            } else {
                                modifiedRequest
                            }
                        }
                        else -> resultMap
                    }
                }
            }
        }
        // Runs after the lock is released, so HTTP cancellation and callbacks never execute while
        // holding it.
        publishCompletion()
    }

    /**
     * 不等 done(),直接唤醒 waitForDone。
     */
    fun signalImmediately() {
        // Only releases the latch: doneCalled stays false and no callbacks run, so waitForDone can
        // return true before any outcome exists.
        latch.countDown()
    }

    /**
     * 以 action 结束 done;已结束时不做任何事。
     */
    fun forceDoneWithAction(action: KLSJSDoneAction) {
        // The Boolean result is dropped; callers that need to know whether this call won use
        // tryForceDoneWithAction.
        tryForceDoneWithAction(action)
    }

    /**
     * Returns true only when this call fixed the outcome, and a forced outcome always has a null
     * result.
     */
    fun tryForceDoneWithAction(action: KLSJSDoneAction): Boolean {
        synchronized(lock) {
            if (_doneCalled) return false
            _doneCalled = true
            _doneAction = action
            _doneResult = null
        }
        publishCompletion()
        return true
    }

    fun notifyOnCompletion(callback: () -> Unit) {
        // A callback added while _doneCalled is false is queued before the winner's
        // publishCompletion drains the list, so none is lost. Once done, the callback runs at once
        // on the calling thread, outside the lock.
        val runNow = synchronized(lock) {
            if (_doneCalled) true else {
                completionCallbacks += callback
                false
            }
        }
        if (runNow) callback()
    }

    private fun publishCompletion() {
        // Pending HTTP requests are cancelled before waiters are woken.
        httpClient?.cancelAllPending()
        latch.countDown()
        val callbacks = synchronized(lock) {
            completionCallbacks.toList().also { completionCallbacks.clear() }
        }
        // Each callback is isolated, so one that throws does not stop the rest; its exception is
        // discarded.
        for (callback in callbacks) runCatching { callback() }
    }

    /**
     * 等待 JS 调 done() 或超时。返回 true 表示被唤醒,false 表示超时。
     */
    @Throws(InterruptedException::class)
    fun waitForDone(timeoutSeconds: Double): Boolean {
        // Seconds become whole milliseconds by truncation, so 2.5 waits 2500 ms and 0.0005 waits 0
        // ms. Once the latch is released, every later call returns true at once.
        return latch.await((timeoutSeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
    }
}
