/*
 * Parses one SSID setting line into a network selector plus `suspend`, `dns-server` and
 * `encrypted-dns-server` parameters, keeping unknown parameters, and writes it back out through
 * `toString`. The constructor splits the selector from the parameter text and parses the selector
 * with `KLNetworkSelector.parse`. It then walks comma-separated tokens, gluing tokens without a
 * key onto the previous value. `commitParameter` applies each finished pair to the public fields
 * and records the key in `parameterOrder`, which `toString` follows so rendered parameters keep
 * their written order. `equals` and `hashCode` both go through `toString`.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLUtils

class KLSSIDSuspend : KLLine {
    var SSID : String? = null /* SSID (w/o quote), set when the selector is an SSID selector */
    var selector : String? = null /* original network selector text */
    private var parsedSelector : KLNetworkSelector? = null
    /**
     * Keys of accepted parameters in the order they were seen. A repeated key is recorded again,
     * and `toString` removes the repeats with `distinct`.
     */
    private var parameterOrder : List<String> = listOf()
    var unsupportedParameters : List<String>? = null /* unknown parameters, preserved as written */

    var suspend : Boolean = false /* suspend network */
    /**
     * Set by any `suspend` or `supsend` key, even when its value reads as false. `toString` uses
     * it to keep `suspend=` in the output next to DNS overrides or unsupported parameters.
     */
    var suspendSpecified : Boolean = false
    var dnsServers : List<String>? = null /* override dns-server fields, can be multiple comma separated, null if not defined */
    var encryptedDNSServers : List<String>? = null /* override encrypted-dns-server fields, can be multiple comma separated, null if not defined */
    /**
     * Set only by the value `off`, in any case. It clears `encryptedDNSServers`, and a later
     * non-off `encrypted-dns-server` value resets it to false.
     */
    var encryptedDNSOff : Boolean = false

    override fun equals(other : Any?) : Boolean{
        if(this === other){
            return true
        } else if (other !is KLSSIDSuspend){
            return false
        }
        // Two entries are equal only when they render the same text, trailing comment included.
        // Line number and the `SSID`/`selector` split do not take part.
        return other.toString() == this.toString()
    }

    override fun hashCode() : Int{
        return toString().hashCode()
    }

    constructor(oriString : String) : this(-1, oriString, false)

    constructor(line : KLLine) : this(line.lineNum, line.oriString, line.noComment)

    /**
     * On an empty line, a malformed quoted SSID, missing parameters, a value token before any key,
     * or no `key=value` at all, this calls `setError` and then throws a plain `Exception`.
     */
    constructor(lineNum : Int = 0, oriString : String, NoComment : Boolean = false) : super(lineNum, oriString, NoComment) {
        var line = KLLine.contentStringOf(oriString).trim(' ')
        if(line.isEmpty()){
            setError("SSID empty line")
            throw Exception()
        }
        val selectorText : String
        val parametersText : String
        if(line.startsWith("\"")){
            val ssidEnd = line.indexOf('\"', 1)
            // With no closing quote, `indexOf` gives -1. With an empty `""` name, it gives 1.
            if(ssidEnd == -1 || ssidEnd == 1){
                setError("SSID name format error")
                throw Exception()
            }
            // The selector keeps its quotes. For `"Home Net" suspend=true` it is `"Home Net"` and
            // the parameter text is ` suspend=true`.
            val after = ssidEnd + 1
            selectorText = line.substring(0, after)
            parametersText = line.substring(after)
        } else {
            // An unquoted selector ends at the first space, so it cannot contain spaces.
            val separatorIndex = line.indexOf(' ')
            if(separatorIndex == -1){
                selectorText = line
                parametersText = ""
            } else {
                selectorText = line.substring(0, separatorIndex)
                parametersText = line.substring(separatorIndex)
            }
        }
        selector = selectorText
        val networkSelector = KLNetworkSelector.parse(selectorText)
        parsedSelector = networkSelector
        // An unknown selector is only logged, not rejected, and `default` in any case is not
        // logged.
        if((networkSelector == null || networkSelector.kind == KLSSIDSelectorKind.Unknown) && !selectorText.equals("default", true)) {
            val level = KLLogLevel.Notify
            if(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask){
                KLLogManager.logFromCaller({"SSID Setting selector is not supported and never matches: ${KLLogManager.redactedString(selector ?: "", 64)} (line $lineNum)"}, level)
            }
        }
        // `SSID` is filled only for the SSID selector kind and stays null for BSSID, router or
        // interface selectors.
        if(networkSelector?.kind == KLSSIDSelectorKind.SSID){ this.SSID = networkSelector.value }

        /* parse key=value parameters in any order; unknown keys are preserved instead of rejected */
        line = parametersText.trim(' ')
        // A selector with nothing after it is an error, so every valid line carries at least one
        // parameter.
        if(line.isEmpty()){
            setError("SSID parameter error")
            throw Exception()
        }
        val preservedUnsupported = mutableListOf<String>()
        val acceptedOrder = mutableListOf<String>()
        var parsedAnyParameter = false
        var parameterName : String? = null
        var parameterValue : StringBuilder = StringBuilder()

        // Does nothing when no key is pending. Keys match case-insensitively, and a later copy of
        // a key overwrites the earlier one. A `dns-server` whose entries are all rejected leaves
        // `dnsServers` null and is not added to the order. Unknown keys keep their written name.
        fun commitParameter(){
            val key = parameterName?.lowercase() ?: return
            val value = parameterValue.toString()
            when(key){
                "supsend", "suspend" -> {
                    this.suspend = KLSSIDSuspendKt.lenientBoolean(value)
                    suspendSpecified = true
                    acceptedOrder += "suspend"
                }
                "dns-server" -> {
                    dnsServers = plainServerList(value)
                    if(dnsServers != null){
                        acceptedOrder += "dns-server"
                    }
                }
                "encrypted-dns-server" -> {
                    if(value.trim().equals("off", true)){
                        encryptedDNSOff = true
                        encryptedDNSServers = null
                        acceptedOrder += "encrypted-dns-server"
                    } else {
                        encryptedDNSOff = false
                        encryptedDNSServers = encryptedServerList(value)
                        if(encryptedDNSServers != null){
                            acceptedOrder += "encrypted-dns-server"
                        }
                    }
                }
                else -> { preservedUnsupported += "$parameterName=$value" }
            }
            parameterName = null
            parameterValue = StringBuilder()
        }

        for(tok in line.split(",").map {it.trim(' ')}){
            if(tok.isEmpty()) { continue }
            val eq = tok.indexOf('=')
            // Only treat "key=value" as a parameter when the key before '=' looks like a
            // parameter name. Otherwise keep the token as part of the current value, so
            // values can contain '='.
            if(eq > 0 && looksLikeParameterKey(tok.substring(0, eq).trim(' '))){
                commitParameter()
                parameterName = tok.substring(0, eq).trim(' ')
                parameterValue = StringBuilder(tok.substring(eq + 1).trim(' '))
                parsedAnyParameter = true
            } else {
                val current = parameterName
                if(current == null){
                    setError("SSID parameter error")
                    throw Exception()
                }
                // Rejoining with `", "` lets the server-list helpers split the value again into
                // separate entries.
                parameterValue.append(", ").append(tok)
            }
        }
        // Commits the last pending pair, which no following key token triggered.
        commitParameter()
        if(!parsedAnyParameter){
            setError("SSID parameter error")
            throw Exception()
        }
        parameterOrder = acceptedOrder
        // Stays null rather than empty when every key was recognised.
        unsupportedParameters = preservedUnsupported.takeIf { it.isNotEmpty() }
        if(preservedUnsupported.isNotEmpty()){
            val level = KLLogLevel.Notify
            if(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask){
                KLLogManager.logFromCaller({"SSID Setting ignored unsupported parameters: ${KLLogManager.redactedString(preservedUnsupported.joinToString(", "), 96)}"}, level)
            }
        }
    }

    /**
     * True for an explicit `off` even though no encrypted servers are listed.
     */
    val overridesDNS : Boolean
        get() = (!dnsServers.isNullOrEmpty()) || (!encryptedDNSServers.isNullOrEmpty()) || encryptedDNSOff

    fun matches(identity : KLNetworkIdentity) : Boolean {
        return networkSelector?.matches(identity) ?: false
    }

    override fun toString() : String {
        // The selector text as written wins. Otherwise a selector built from `SSID` is used, with
        // plain SSIDs quoted. `default` is the result only when neither exists.
        val selectorString = selector ?: networkSelector?.let { selector ->
            if(selector.kind == KLSSIDSelectorKind.SSID && !selector.prefixed){ "\"${selector.value}\"" } else { selector.text }
        } ?: "default"
        val parameters = mutableListOf<String>()
        val preservedOrder = parameterOrder.toMutableList()
        // `suspend` is written when it was given, or when nothing else would be written. An entry
        // holding only `dns-server` therefore renders without `suspend`, while an entry with no
        // overrides still renders `suspend=false`.
        if(suspendSpecified || !(unsupportedParameters?.isNotEmpty() == true || overridesDNS)){
            if("suspend" !in preservedOrder){ preservedOrder.add(0, "suspend") }
        }
        // These keys are appended only when missing from the written order. `render` returns null
        // for unset values, so they appear only when the fields were assigned directly.
        for(key in listOf("dns-server", "encrypted-dns-server")){
            if(key !in preservedOrder){ preservedOrder.add(key) }
        }
        for(key in preservedOrder.distinct()){
            render(key)?.let{ parameters.add(it) }
        }
        // Unsupported parameters always come after the known ones, whatever their original
        // position.
        unsupportedParameters?.let {parameters.addAll(it)}
        val response = "$selectorString ${parameters.joinToString(", ")}"
        return if(!comment.isNullOrEmpty()){ "$response // $comment" } else {response}
    }

    /**
     * When no selector was parsed, one is built from a non-empty `SSID` assigned by a caller.
     */
    val networkSelector : KLNetworkSelector? get() = parsedSelector ?: (SSID?.takeIf{it.isNotEmpty()}?.let{ KLNetworkSelector.ofSSID(it) })
    val selectorKind : KLSSIDSelectorKind get() = networkSelector?.kind ?: KLSSIDSelectorKind.Unknown
    /**
     * Each of these accessors returns the selector value only when the selector is of its own
     * kind, and null otherwise.
     */
    val BSSID : String? get() = networkSelector?.takeIf { it.kind == KLSSIDSelectorKind.BSSID}?.value
    val routerIP : String? get() = networkSelector?.takeIf { it.kind == KLSSIDSelectorKind.Router}?.value
    val interfaceType : String? get() = networkSelector?.takeIf { it.kind == KLSSIDSelectorKind.InterfaceType}?.value

    /**
     * Returns null for unset or empty values, so `toString` skips them.
     */
    private fun render(key : String) : String?{
        return when(key){
            "suspend" -> "suspend=${if(suspend){"true"} else {"false"}}"
            "dns-server" -> dnsServers?.takeIf{it.isNotEmpty()}?.let{"dns-server=${it.joinToString(", ")}"}
            "encrypted-dns-server" -> if(encryptedDNSOff){ "encrypted-dns-server=off" } else { encryptedDNSServers?.takeIf{it.isNotEmpty()}?.let{"encrypted-dns-server=${it.joinToString(", ")}"} }
            else -> null
        }
    }

    companion object {
        private fun looksLikeParameterKey(key : String) : Boolean {
            return key.isNotEmpty() && key.all{ it.isLetterOrDigit() || it == '-' || it == '_' }
        }

        /**
         * Returns null when no entry was accepted, so a `dns-server` made only of rejected entries
         * counts as absent.
         */
        private fun plainServerList(rawValue : String) : List<String>? {
            val result = mutableListOf<String>()
            for(entry in KLUtils.trimmedCommaComponents(rawValue)){
                val supported = KLUtils.isPlainDNSEntry(entry) || KLUtils.isTCPDNSEntry(entry) /* only plain or TCP DNS entries are accepted */
                if(!supported){
                    val level = KLLogLevel.Notify
                    if(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask){
                        KLLogManager.logFromCaller({"SSID Setting dns-server ignored unsupported resolver: ${KLLogManager.redactedString(entry, 96)}"}, level)
                    }
                }
                if(supported){
                    result.add(entry)
                }
            }
            return result.takeIf{ it.isNotEmpty() }
        }

        /**
         * Works the same way as `plainServerList`, but accepts only entries that
         * `KLUtils.isEncryptedDNSEntry` allows.
         */
        private fun encryptedServerList(rawValue : String) : List<String>? {
            val result = mutableListOf<String>()
            for(entry in KLUtils.trimmedCommaComponents(rawValue)){
                val supported = KLUtils.isEncryptedDNSEntry(entry)
                if(!supported){
                    val level = KLLogLevel.Notify
                    if(level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask){
                        KLLogManager.logFromCaller({"SSID Setting encrypted-dns-server ignored unsupported resolver: ${KLLogManager.redactedString(entry, 96)}"}, level)
                    }
                }
                if(supported){
                    result.add(entry)
                }
            }
            return result.takeIf{ it.isNotEmpty() }
        }
    }
}
