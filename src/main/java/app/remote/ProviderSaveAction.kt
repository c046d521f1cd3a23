package app.remote

import app.settings.AppSettings
import app.util2.saveProfile
import mi.u_2
import u0.i2
import u0.v0_2

/**
 * index picks the behaviour, and the four untyped args are cast back to different types for each
 * index.
 */
internal class ProviderSaveAction private constructor(
    private val index: Int,
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val thirdArg: Any?,
    private val fourthArg: Any?,
    private val nameState: v0_2,
    private val typeState: v0_2,
    private val urlState: v0_2,
    private val pathState: v0_2,
    private val intervalState: v0_2,
    private val formatState: v0_2,
    private val filterState: v0_2,
) : () -> Unit {

    /**
     * Callers must pass index 0 or 1. Both run saveProfile, and any other value reaches the else
     * branch, where the String in firstArg fails the function cast.
     */
    constructor(
        originalLine: String,
        persistTargetKey: String,
        appSettings: AppSettings,
        coroutineScope: u_2,
        nameState: v0_2,
        typeState: v0_2,
        urlState: v0_2,
        pathState: v0_2,
        intervalState: v0_2,
        formatState: v0_2,
        filterState: v0_2,
        index: Int,
    ) : this(
        index, originalLine, persistTargetKey, appSettings, coroutineScope,
        nameState, typeState, urlState, pathState, intervalState, formatState, filterState,
    )

    /** Builds a provider line "name = key=value, ..." from the fields and passes it to [onSave]. */
    constructor(
        onSave: (String) -> Unit,
        nameState: v0_2,
        typeState: v0_2,
        urlState: v0_2,
        pathState: v0_2,
        intervalState: v0_2,
        formatState: v0_2,
        filterState: v0_2,
        excludeFilterState: v0_2,
        underlyingProxyState: v0_2,
        downloadPolicyState: v0_2,
    ) : this(
        2, onSave, excludeFilterState, underlyingProxyState, downloadPolicyState,
        nameState, typeState, urlState, pathState, intervalState, formatState, filterState,
    )

    override fun invoke() {
        when (index) {
            0 -> saveProfile(
                firstArg as String, secondArg as String, thirdArg as AppSettings, fourthArg as u_2,
                nameState, typeState, urlState, pathState, intervalState, formatState, filterState,
            )
            1 -> saveProfile(
                firstArg as String, secondArg as String, thirdArg as AppSettings, fourthArg as u_2,
                nameState, typeState, urlState, pathState, intervalState, formatState, filterState,
            )
            else -> {
                // This cast cannot be checked at runtime because of erasure. A wrong lambda type
                // fails only when onSave is called.
                @Suppress("UNCHECKED_CAST")
                val onSave = firstArg as (String) -> Unit
                // These three states must really be i2 instances, or the casts throw.
                val excludeFilterState = secondArg as i2
                val underlyingProxyState = thirdArg as i2
                val downloadPolicyState = fourthArg as i2
                val name = nameState.value as String
                val type = typeState.value as String
                val url = urlState.value as String
                val path = pathState.value as String
                val interval = intervalState.value as String
                val format = formatState.value as String
                val filter = filterState.value as String
                val excludeFilter = excludeFilterState.value as String
                val underlyingProxy = underlyingProxyState.value as String
                val downloadPolicy = downloadPolicyState.value as String
                // Keys always come in this order. type, interval and format always appear, with
                // defaults when blank; the other keys are left out when blank. downloadPolicy is
                // written under "policy".
                val params = buildList {
                    add("type=${type.trim().ifEmpty { "http" }}")
                    if (url.isNotBlank()) add("url=${url.trim()}")
                    if (path.isNotBlank()) add("path=${path.trim()}")
                    add("interval=${interval.trim().ifEmpty { "86400" }}")
                    add("format=${format.trim().ifEmpty { "mihomo-yaml" }}")
                    if (filter.isNotBlank()) add("filter=${filter.trim()}")
                    if (excludeFilter.isNotBlank()) add("exclude-filter=${excludeFilter.trim()}")
                    if (underlyingProxy.isNotBlank()) add("underlying-proxy=${underlyingProxy.trim()}")
                    if (downloadPolicy.isNotBlank()) add("policy=${downloadPolicy.trim()}")
                }
                // For example, name " p1 " with only path "p.yaml" filled gives "p1 = type=http,
                // path=p.yaml, interval=86400, format=mihomo-yaml".
                onSave("${name.trim()} = ${params.joinToString(", ")}")
            }
        }
    }
}
