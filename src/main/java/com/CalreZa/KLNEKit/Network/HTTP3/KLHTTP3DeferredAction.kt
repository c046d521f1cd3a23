/*
 * Packs three deferred actions behind one zero-argument function. Each constructor stores its
 * arguments into the same eight generic slots plus variantName and signEncryptResponse, and invoke
 * casts the slots back according to mode. The slot names do not describe their contents. Which
 * slot a value lands in is fixed only by the argument order of the delegating constructor call, so
 * a constructor and its branch in invoke must change together. Mode 0 forwards stream handlers to
 * KLHTTP3Client.openStreamStep, mode 1 hands built rule text to a callback, and mode 2 assembles
 * an SSID suspend rule from editor state and hands its string form to onConfirm.
 */
package com.CalreZa.KLNEKit.Network.HTTP3

import app.util2.RuleDraftBuilder
import app.editor.SsidSuspendEditorDraft
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import u0.v0_2

// mode: 0 = HTTP/3 stream step, 1 = rule builder callback, 2 = SSID suspend rule editor confirm
class KLHTTP3DeferredAction private constructor(
    private val mode: Int,
    private val variantName: String?,
    private val signEncryptResponse: Boolean,
    private val original: Any?,
    private val entity: Any?,
    private val apiKey: Any?,
    private val apiSecret: Any?,
    private val hmacSha256EncryptKey: Any?,
    private val hmacSha1EncryptKey: Any?,
    private val extraParam1: Any?,
    private val extraParam2: Any?
) : () -> Any?
{
    constructor(
        callback: (String) -> Unit,
        variantName: String?,
        signEncryptResponse: Boolean,
        entity: String?,
        apiKey: v0_2<*>,
        apiSecret: v0_2<*>,
        hmacSha256EncryptKey: v0_2<*>,
        hmacSha1EncryptKey: v0_2<*>,
        extraParam1: v0_2<*>,
        extraParam2: v0_2<*>
    ) : this(1, variantName, signEncryptResponse, callback, entity, apiKey, apiSecret, hmacSha256EncryptKey, hmacSha1EncryptKey, extraParam1, extraParam2)

    /**
     * In this constructor the slots shift: apiSecret holds the head handler, hmacSha256EncryptKey
     * the body handler, hmacSha1EncryptKey the close handler and extraParam1 the body bytes.
     */
    constructor(
        client: KLHTTP3Client,
        variantName: String?,
        signEncryptResponse: Boolean,
        headHandler: KLHTTP3StreamHeadHandler,
        bodyHandler: KLHTTP3StreamBodyHandler,
        closeHandler: KLHTTP3StreamCloseHandler,
        body: ByteArray?,
        entity: String?,
        apiKey: String?,
        extraParam2: List<*>?
    ) : this(0, variantName, signEncryptResponse, client, entity, apiKey, headHandler, bodyHandler, closeHandler, body, extraParam2)

    /**
     * Here original holds the draft and entity holds onConfirm, and the six state holders fill
     * apiKey through extraParam2 in order; variantName carries existing rule text to parse, if
     * any.
     */
    constructor(
        signEncryptResponse: Boolean,
        draft: SsidSuspendEditorDraft?,
        onConfirm: (String) -> Unit,
        variantName: String?,
        matchTypeState: v0_2<String>,
        selectorInputState: v0_2<String>,
        suspendEnabledState: v0_2<Boolean>,
        enableSuspendSpecifiedState: v0_2<Boolean>,
        dnsServersState: v0_2<String>,
        encryptedDNSServersState: v0_2<String>
    ) : this(2, variantName, signEncryptResponse, draft, onConfirm, matchTypeState, selectorInputState, suspendEnabledState, enableSuspendSpecifiedState, dnsServersState, encryptedDNSServersState)

    override fun invoke(): Any? = when (mode)
    {
        0 -> KLHTTP3Client.openStreamStep(
            original as KLHTTP3Client,
            variantName,
            signEncryptResponse,
            apiSecret as KLHTTP3StreamHeadHandler,
            hmacSha256EncryptKey as KLHTTP3StreamBodyHandler,
            hmacSha1EncryptKey as KLHTTP3StreamCloseHandler,
            extraParam1 as ByteArray?,
            entity as String?,
            apiKey as String?,
            extraParam2 as List<*>?
        )
        1 ->
        {
            val callback = original as (String) -> Unit
            callback.invoke(
                RuleDraftBuilder.build(
                    variantName,
                    signEncryptResponse,
                    entity as String?,
                    apiKey as v0_2<*>,
                    apiSecret as v0_2<*>,
                    hmacSha256EncryptKey as v0_2<*>,
                    hmacSha1EncryptKey as v0_2<*>,
                    extraParam1 as v0_2<*>,
                    extraParam2 as v0_2<*>
                ).toRuleText()
            )
            // The action itself yields Unit; only the callback receives the rule text.
            Unit
        }

        else ->
        {
            val ssidSuspendEditorDraft = original as SsidSuspendEditorDraft?
            val onConfirm = entity as (String) -> Unit
            val matchTypeState = apiKey as v0_2<String>
            val selectorInputState = apiSecret as v0_2<String>
            val suspendEnabledState = hmacSha256EncryptKey as v0_2<Boolean>
            val enableSuspendSpecifiedState = hmacSha1EncryptKey as v0_2<Boolean>
            val dnsServersState = extraParam1 as v0_2<String>
            val encryptedDNSServersState = extraParam2 as v0_2<String>
            // When signEncryptResponse is set, the draft's selector is reused unchanged, so the
            // draft must be non-null; otherwise the selector is rebuilt from the match type and
            // the typed input.
            val selectorValue = if (signEncryptResponse)
            {
                ssidSuspendEditorDraft!!.selector
            }
            else
            {
                val matchType = matchTypeState.value
                var selectorText = selectorInputState.value.trim()
                // For SSID, an input of "Home" with surrounding spaces and quotes is trimmed and
                // unquoted to Home, then wrapped back into quotes; for BSSID, aa:bb becomes
                // BSSID:aa:bb; any other match type keeps the trimmed text.
                when (matchType)
                {
                    "SSID" -> selectorText = "\"" + selectorText.removeSurrounding("\"") + "\""
                    "BSSID" -> selectorText = "BSSID:$selectorText"
                    "TYPE" -> selectorText = "TYPE:$selectorText"
                    "ROUTER" -> selectorText = "ROUTER:$selectorText"
                    else -> {}
                }
                selectorText
            }
            val suspendEnabled = suspendEnabledState.value
            val enableSuspendSpecified = enableSuspendSpecifiedState.value
            val dnsServers = dnsServersState.value.split(",")
                .map { it.trim() }
                .filter(String::isNotEmpty)
            val encryptedDNSServers = encryptedDNSServersState.value.trim()
            // Existing rule text is parsed first; if it is null or its construction throws, a
            // fresh rule is built from the form, and in both cases the assignments below overwrite
            // its fields with the form values.
            val parsedSsid = variantName?.let { text ->
                runCatching { KLSSIDSuspend(text) }.getOrNull()
            } ?: run {
                val detail = buildList {
                    // suspend= is written when it was explicitly requested or when no DNS option
                    // is given; a quoted Home selector with suspend off and no DNS gives the
                    // selector followed by suspend=false.
                    if (enableSuspendSpecified || (dnsServers.isEmpty() && encryptedDNSServers.isEmpty())) {
                        add("suspend=$suspendEnabled")
                    }
                    if (dnsServers.isNotEmpty()) {
                        add("dns-server=${dnsServers.joinToString(", ")}")
                    }
                    if (encryptedDNSServers.isNotEmpty()) {
                        add("encrypted-dns-server=$encryptedDNSServers")
                    }
                }
                KLSSIDSuspend("${selectorValue.trim()} ${detail.joinToString(", ")}")
            }
            parsedSsid.selector = selectorValue.trim()
            parsedSsid.suspend = suspendEnabled
            parsedSsid.suspendSpecified = enableSuspendSpecified
            parsedSsid.dnsServers = dnsServers.takeIf(List<String>::isNotEmpty)
            // An encrypted DNS value of off, in any letter case, sets the off flag and clears the
            // server list; otherwise the value is split like dnsServers, and an empty result
            // becomes null.
            parsedSsid.encryptedDNSOff = encryptedDNSServers.equals("off", ignoreCase = true)
            parsedSsid.encryptedDNSServers = if (!parsedSsid.encryptedDNSOff)
            {
                encryptedDNSServers
                    .split(",")
                    .map { it.trim() }
                    .filter(String::isNotEmpty)
                    .takeIf(List<String>::isNotEmpty)
            }
            else
            {
                null
            }
            onConfirm.invoke(parsedSsid.toString())
            Unit
        }
    }
}
