/*
 * Provides a no-argument callback that either saves a profile or builds a proxy provider line,
 * chosen by index. Indexes 0 and 1 come from the first public constructor, and both forward the
 * original line, target key, settings store, scope and seven states to saveProfile with typed
 * casts. Index 2 comes from the onSave constructor: it reads ten text states, formats them and
 * hands the line to the given callback. The four generic arguments hold different objects in each
 * mode, so the casts in invoke depend on which constructor built the instance.
 */
package app.remote

import androidx.compose.runtime.MutableState
import app.util2.saveProfile
import config.SettingsStore
import kotlinx.coroutines.CoroutineScope
import remote.dashboard.RemoteDashboardSnapshot

internal class ProviderSaveAction private constructor(
    private val index: Int,
    private val firstArg: Any?,
    private val secondArg: Any?,
    private val thirdArg: Any?,
    private val fourthArg: Any?,
    private val nameState: MutableState<*>,
    private val typeState: MutableState<*>,
    private val urlState: MutableState<*>,
    private val pathState: MutableState<*>,
    private val intervalState: MutableState<*>,
    private val formatState: MutableState<*>,
    private val filterState: MutableState<*>,
) : () -> Unit {

    /**
     * The caller's index selects the branch: 0 and 1 go to saveProfile, and any other value takes
     * the provider-line branch.
     */
    constructor(
        originalLine: String,
        persistTargetKey: String,
        appSettings: SettingsStore,
        coroutineScope: CoroutineScope,
        nameState: MutableState<*>,
        typeState: MutableState<*>,
        urlState: MutableState<*>,
        pathState: MutableState<*>,
        intervalState: MutableState<*>,
        formatState: MutableState<*>,
        filterState: MutableState<*>,
        index: Int,
    ) : this(
        index, originalLine, persistTargetKey, appSettings, coroutineScope,
        nameState, typeState, urlState, pathState, intervalState, formatState, filterState,
    )

    /** Builds a provider line "name = key=value, ..." from the fields and passes it to [onSave]. */
    constructor(
        onSave: (String) -> Unit,
        nameState: MutableState<*>,
        typeState: MutableState<*>,
        urlState: MutableState<*>,
        pathState: MutableState<*>,
        intervalState: MutableState<*>,
        formatState: MutableState<*>,
        filterState: MutableState<*>,
        excludeFilterState: MutableState<*>,
        underlyingProxyState: MutableState<*>,
        downloadPolicyState: MutableState<*>,
    ) : this(
        2, onSave, excludeFilterState, underlyingProxyState, downloadPolicyState,
        nameState, typeState, urlState, pathState, intervalState, formatState, filterState,
    )

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (index) {
            // Here the path and format states are cast to Boolean and the filter state to
            // RemoteDashboardSnapshot, unlike the String reads in the other branch.
            0, 1 -> saveProfile(
                firstArg as String, secondArg as String, thirdArg as SettingsStore, fourthArg as CoroutineScope,
                nameState as MutableState<String>, typeState as MutableState<String>, urlState as MutableState<String>,
                pathState as MutableState<Boolean>, intervalState as MutableState<String>, formatState as MutableState<Boolean>,
                filterState as MutableState<RemoteDashboardSnapshot?>,
            )
            else -> {
                @Suppress("UNCHECKED_CAST")
                val onSave = firstArg as (String) -> Unit
                // These three states must really be MutableState instances, or the casts throw.
                val excludeFilterState = secondArg as MutableState<*>
                val underlyingProxyState = thirdArg as MutableState<*>
                val downloadPolicyState = fourthArg as MutableState<*>
                // Every field value must be a String; a null or any other type makes the cast
                // throw before anything reaches onSave.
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
                // Type, interval and format always appear, defaulting to http, 86400 and
                // mihomo-yaml when blank after trimming. The other six keys appear only when
                // non-blank, and always in this fixed order.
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
                // Example: name " p1 ", type "", url " u ", interval "", format "" and all other
                // fields blank give "p1 = type=http, url=u, interval=86400, format=mihomo-yaml".
                onSave("${name.trim()} = ${params.joinToString(", ")}")
            }
        }
    }
}
