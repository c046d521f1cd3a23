/*
 * Strips credentials and server details (hosts, ports, endpoints) from text, object graphs and
 * stored connection records before they are shown or exported. The hiding flag reads
 * KLConfiguration.redactServerInfo on every access, and most entry points use it as their default
 * switch, returning input untouched when it is off. A private walk rebuilds maps, iterables,
 * arrays and Gson trees into plain maps and lists. It applies a caller-chosen string transform to
 * leaves and server-info redaction to string keys. Connection records are handled either as maps
 * or as JSON text, and only named fields and their rewriteHits entries are touched.
 */
package com.CalreZa.KLNEKit.Controller

import com.google.gson.JsonParser

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/// Redacts credentials and server information (hosts, ports, endpoints) from
/// diagnostic, profile and traffic output while KLConfiguration.redactServerInfo
/// is on.
object KLControlCredentialPass {

    const val VALIDATION_ECHO_LIMIT = 4096

    /**
     * Read on each access, so a configuration change applies to the next call without any reset.
     */
    val hiding: Boolean
        get() = KLConfiguration.redactServerInfo

    /**
     * The credential pass runs first and the server-info redaction then works on its output.
     */
    fun safeText(text: String): String =
        KLServerInfoRedactor.redactedServerInfoInText(
            KLLogManager.credentialSafeText(text),
        )

    /// Walk a string-bearing object graph and pass its strings through safeText;
    /// string map keys get the server-info redaction. Maps, lists, arrays and JSON
    /// trees are normalized into JSON-shaped values; other objects are turned into
    /// a JSON tree first.
    fun safeObject(value: Any?, hide: Boolean = hiding): Any? =
        if (!hide || value == null) value else walk(value, ::safeText)

    /**
     * A null value becomes an empty string only on the hiding path; otherwise it goes straight to
     * the credential pass.
     */
    fun diagnosticText(value: String?): String =
        if (hiding) safeText(value.orEmpty()) else KLLogManager.credentialSafeText(value)

    /**
     * Unlike safeObject, this walks the value even when hiding is off, so credentials are always
     * stripped and only server info is kept.
     */
    fun safeObjectForDiagnostics(value: Any?): Any? =
        if (value == null) null
        else if (hiding) walk(value, ::safeText)
        else walk(value) { KLLogManager.credentialSafeText(it) }

    /**
     * Returns null when hiding is on or no placeholder is found; otherwise it returns a refusal
     * naming the first line that carries a placeholder.
     */
    fun diagnosticPlaceholderRefusal(text: String?): String? {
        if (KLConfiguration.redactServerInfo) return null
        if (!KLServerInfoRedactor.containsPlaceholder(text)) return null
        val lineNumber = text!!.split("\n")
            .indexOfFirst(KLServerInfoRedactor::containsPlaceholder) + 1
        return "line $lineNumber says <redacted>: this text comes from a diagnostic " +
            "bundle or a device that hides its servers, which removes what it hid; " +
            "submit the original configuration instead"
    }

    fun serverField(name: String?, isServerName: Boolean = hiding): String {
        val value = name.orEmpty()
        // A null or empty name yields an empty string and never a token.
        return if (isServerName && value.isNotEmpty()) KLServerInfoRedactor.tokenForHost(value) else value
    }

    fun portField(
        name: String?,
        port: Int?,
        isServerName: Boolean = hiding,
    ): Any {
        // A null port counts as 0, and non-positive ports pass through as plain numbers, which is
        // why the return type is Any.
        val value = port ?: 0
        return when {
            !isServerName || value <= 0 -> value
            // With hiding on and port 443, an empty name gives tokenForValue("443"), while a
            // non-empty name gives tokenForEndpoint(name, 443).
            name.isNullOrEmpty() -> KLServerInfoRedactor.tokenForValue(value.toString())
            else -> KLServerInfoRedactor.tokenForEndpoint(name, value)
        }
    }

    /**
     * When hiding, serverDomain is preferred and serverHost is used only if the domain is null.
     */
    fun servedServerHost(
        factory: KLAdapterFactory,
        isServerName: Boolean = hiding,
    ): String? = if (isServerName) factory.serverDomain ?: factory.serverHost
        else factory.serverHost

    /**
     * The cast holds because walk always rebuilds a Map as a Map, and with hide off the same map
     * comes back.
     */
    fun safeMap(value: Map<String, Any?>, hide: Boolean = hiding): Map<String, Any?> =
        safeObject(value, hide) as Map<String, Any?>

    fun profileMap(value: Map<String, Any?>, hide: Boolean = hiding): Map<String, Any?> =
        profileObject(value, hide) as Map<String, Any?>

    /// Profile-output strings: URL forms are reduced to tokens first, then the
    /// ordinary credential pass.
    fun profileObject(value: Any?, hide: Boolean = hiding): Any? =
        if (!hide || value == null) value
        else walk(value) { safeText(KLServerInfoRedactor.textWithURLsAsTokens(it)) }

    /**
     * With hiding on, URLs are tokenized; otherwise only the credential-only diagnostic walk runs.
     */
    fun profileObjectForDiagnostics(value: Any?): Any? =
        if (hiding && value != null) profileObject(value, true)
        else safeObjectForDiagnostics(value)

    /**
     * Registers both addresses of each exit_ip_changed event with the redactor, so later passes
     * can recognize them; missing entries are passed as nulls.
     */
    fun registerEventServerInfo(value: List<Map<String, Any?>>?) {
        if (!hiding || value.isNullOrEmpty()) return
        for (event in value) {
            if (event["type_name"] != "exit_ip_changed") continue
            val userInfo = event["user_info"] as? Map<*, *> ?: continue
            KLServerInfoRedactor.registerHosts(
                listOf(userInfo["ip"]?.toString(), userInfo["previousIP"]?.toString()),
            )
        }
    }

    /**
     * Applies only server-info redaction, with no credential pass.
     */
    fun trafficObject(value: Any?, hide: Boolean = hiding): Any? =
        if (!hide || value == null) value else walk(value, KLServerInfoRedactor::redactedServerInfoInText)

    fun storedConnectionRecord(record: Map<String, Any?>, hide: Boolean = hiding): Map<String, Any?> {
        if (!hide) return record
        // Works on a copy, so the caller's record is never modified; non-string values in the
        // listed fields are skipped.
        val mutable = record.toMutableMap()
        for (key in RECORD_PROFILE_FIELDS) {
            val value = mutable[key] as? String ?: continue
            mutable[key] = safeText(value)
        }
        (mutable["rewriteHits"] as? List<*>)?.let {
            mutable["rewriteHits"] = safeRewriteHits(it)
        }
        (mutable["proxyRecord"] as? Map<*, *>)?.let { proxy ->
            (proxy["rewriteHits"] as? List<*>)?.let {
                val proxyMutable = proxy.toMutableMap()
                proxyMutable["rewriteHits"] = safeRewriteHits(it)
                mutable["proxyRecord"] = proxyMutable
            }
        }
        return mutable
    }

    fun storedConnectionRecordJSON(json: String, hide: Boolean = hiding): String {
        // The input string is returned as is when it is empty, unparsable, not a JSON object, or
        // left unchanged, so its formatting survives.
        if (!hide || json.isEmpty()) return json
        val root = runCatching { JsonParser.parseString(json) }.getOrNull() as? JsonObject ?: return json
        var changed = false
        for (key in RECORD_PROFILE_FIELDS) {
            if (safeStringMember(root, key)) changed = true
        }
        if (safeRewriteHitMembers(root.get("rewriteHits"))) changed = true
        if (safeRewriteHitMembers((root.get("proxyRecord") as? JsonObject)?.get("rewriteHits"))) {
            changed = true
        }
        return if (changed) gson.toJson(root) else json
    }

    private fun safeRewriteHits(hits: List<*>): List<Any?> =
        hits.map { hit ->
            if (hit is Map<*, *>) {
                // Each map hit is copied into a LinkedHashMap, which keeps key order; non-map hits
                // pass through unchanged.
                val mutable = LinkedHashMap(hit)
                for (key in REWRITE_HIT_PROFILE_FIELDS) {
                    val value = mutable[key] as? String ?: continue
                    mutable[key] = safeText(value)
                }
                mutable
            } else {
                hit
            }
        }

    private fun safeRewriteHitMembers(value: JsonElement?): Boolean {
        val hits = value as? JsonArray ?: return false
        var changed = false
        for (element in hits.asJsonArray) {
            val hit = element as? JsonObject ?: continue
            for (key in REWRITE_HIT_PROFILE_FIELDS) {
                // The call comes before || so every field is redacted even after an earlier change
                // set the flag.
                changed = safeStringMember(hit, key) || changed
            }
        }
        return changed
    }

    /**
     * Only string primitives are rewritten, in place, so the caller's tree is mutated; numbers,
     * booleans and nested values are skipped.
     */
    private fun safeStringMember(record: JsonObject, name: String): Boolean {
        val member = record.get(name) as? JsonPrimitive ?: return false
        if (!member.isString) return false
        val raw = member.asString
        val redacted = safeText(raw)
        if (redacted == raw) return false
        record.addProperty(name, redacted)
        return true
    }

    /// String keys of a rewriteHits entry that get redacted.
    private val REWRITE_HIT_PROFILE_FIELDS = listOf("rule", "action")

    /// String fields of a stored connection record that get redacted.
    private val RECORD_PROFILE_FIELDS = listOf(
        "notice", "ruleInfo", "policyName", "matchedRuleString", "ruleSetSource",
        "dnsSource", "selectedPolicyName", "selectedAdapterName", "chainPath",
        "scriptRuleResult",
    )

    private val gson = Gson()

    /// A name matches a listed name when both are non-empty and equal, or, while
    /// hiding, when the listed name carries a placeholder and equals the name's
    /// redacted form. An empty name is never a listed name.
    fun isListedName(name: String?, listedName: String?): Boolean {
        if (name.isNullOrEmpty() || listedName.isNullOrEmpty()) return false
        if (name == listedName) return true
        return hiding &&
            KLServerInfoRedactor.containsPlaceholder(listedName) &&
            KLServerInfoRedactor.redactedServerInfoInText(name) == listedName
    }

    /**
     * Map and JSON keys get server-info redaction rather than the transform; if two keys redact to
     * the same text, associate keeps the last value.
     */
    private fun walk(value: Any?, transform: (String) -> Any?): Any? =
        when (value) {
            null -> null
            is String -> transform(value)
            is CharSequence -> transform(value.toString())
            is Number, is Boolean, is Char -> value
            is Enum<*> -> value
            is Map<*, *> -> value.entries.associate { (key, nestedValue) ->
                val safeKey = when (key) {
                    is String -> KLServerInfoRedactor.redactedServerInfoInText(key)
                    else -> key
                }
                safeKey to walk(nestedValue, transform)
            }
            is Iterable<*> -> value.map { walk(it, transform) }
            is Array<*> -> value.map { walk(it, transform) }
            is JsonElement -> fromJson(value, transform)
            else -> runCatching {
                fromJson(gson.toJsonTree(value), transform)
            }.getOrElse { null }
        }

    private fun fromJson(value: JsonElement, transform: (String) -> Any?): Any? = when (value) {
        is JsonNull -> null
        is JsonObject -> value.asJsonObject.entrySet().associate { (key, nestedValue) ->
            KLServerInfoRedactor.redactedServerInfoInText(key) to fromJson(nestedValue, transform)
        }
        is JsonArray -> value.asJsonArray.map { fromJson(it, transform) }
        else -> when {
            value.asJsonPrimitive.isString -> transform(value.asString)
            value.asJsonPrimitive.isBoolean -> value.asBoolean
            else -> value.asNumber
        }
    }
}
