/*
 * Provides a Compose form for one proxy provider, plus a file helper that makes sure a file's
 * parent directory exists. ProviderEditor parses an optional spec string into a draft, copies
 * every draft field into its own saveable state, and renders inputs that write back into those
 * states. It derives whether saving is allowed from the current states. It hands the state holders
 * themselves to ProviderSaveAction, so the save sees the latest edits. ensureParentDirectory is
 * independent of the form.
 */
package app.util2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.editor.ProxyProviderEditorDraft
import app.remote.ProviderSaveAction
import app.proxy.editor.FormComponents
import com.calreza.chute.R
import java.io.File
import java.io.IOException

/**
 * Opening with a null spec starts from a blank draft, while a non-null spec is parsed once per
 * distinct value through remember.
 */
@Composable
fun ProviderEditor(initialSpec: String?, proxyNames: List<String>, onCancel: () -> Unit, onSave: (String) -> Unit) {
    // Spec format: "name=key=value,key=value,..."
    val parsed = remember(initialSpec) {
        if (initialSpec == null) {
            ProxyProviderEditorDraft()
        } else {
            // The name ends at the first '='. For example, "p1=type=file,path=a.yaml" gives the
            // name "p1" and the inner text "type=file,path=a.yaml".
            val idx = initialSpec.indexOf('=')
            if (idx < 0) {
                // A spec with no '=' becomes a draft holding only the trimmed name. In the parsed
                // branch the name is not trimmed.
                ProxyProviderEditorDraft(initialSpec.trim())
            } else {
                val n = initialSpec.substring(0, idx)
                val inner = initialSpec.substring(idx + 1)
                var pType = "http"
                var pUrl = ""
                var pPath = ""
                var pInterval = "86400"
                var pFormat = "mihomo-yaml"
                var pFilter = ""
                var pExcludeFilter = ""
                var pUnderlying = ""
                var pPolicy = ""
                // A part without '=' gets an empty value. Unknown keys are ignored, and a repeated
                // key keeps its last value. Values may contain '=' because only the first '='
                // separates the key, but a ',' inside a value splits it.
                for (part in inner.split(",").map { it.trim() }) {
                    val k = part.substringBefore('=').trim().lowercase()
                    val v = part.substringAfter('=', "").trim()
                    when (k) {
                        "type" -> pType = v
                        "url" -> pUrl = v
                        "path" -> pPath = v
                        "interval" -> pInterval = v
                        "format" -> pFormat = v
                        "filter" -> pFilter = v
                        "exclude-filter" -> pExcludeFilter = v
                        "underlying-proxy" -> pUnderlying = v
                        "policy" -> pPolicy = v
                    }
                }
                ProxyProviderEditorDraft(n, pType, pUrl, pPath, pInterval, pFormat, pFilter, pExcludeFilter, pUnderlying, pPolicy)
            }
        }
    }
    // Keying on initialSpec resets every field when a different spec is opened.
    val nameState = rememberSaveable(initialSpec) { mutableStateOf(parsed.name) }
    val typeState = rememberSaveable(initialSpec) { mutableStateOf(parsed.type) }
    val urlState = rememberSaveable(initialSpec) { mutableStateOf(parsed.url) }
    val pathState = rememberSaveable(initialSpec) { mutableStateOf(parsed.path) }
    val intervalState = rememberSaveable(initialSpec) { mutableStateOf(parsed.interval) }
    val formatState = rememberSaveable(initialSpec) { mutableStateOf(parsed.format) }
    val filterState = rememberSaveable(initialSpec) { mutableStateOf(parsed.filter) }
    val excludeFilterState = rememberSaveable(initialSpec) { mutableStateOf(parsed.excludeFilter) }
    val underlyingProxyState = rememberSaveable(initialSpec) { mutableStateOf(parsed.underlyingProxy) }
    val policyState = rememberSaveable(initialSpec) { mutableStateOf(parsed.downloadPolicy) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Spacer(Modifier.height(8.dp))
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_name), nameState.value) { nameState.value = it }
        FormComponents.DropdownSelector(stringResource(R.string.ef_label_type), typeState.value, listOf("http", "file")) { typeState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_url), urlState.value) { urlState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_path), pathState.value) { pathState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_interval_seconds), intervalState.value) { intervalState.value = it }
        FormComponents.DropdownSelector(stringResource(R.string.ef_label_format), formatState.value, listOf("mihomo-yaml")) { formatState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_filter), filterState.value) { filterState.value = it }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_exclude_filter), excludeFilterState.value) { excludeFilterState.value = it }
        val noneLabel = stringResource(R.string.el_none)
        val underlyingEmptyLabel = stringResource(R.string.ef_pg_underlying_proxy)
        var underlyingValue = underlyingProxyState.value
        // A blank stored proxy is shown as the none label. Selecting that label stores "" again,
        // so blank and none stay interchangeable.
        if (underlyingValue.isBlank()) {
            underlyingValue = noneLabel
        }
        // distinct drops repeated proxy names, as well as any proxy whose name equals the none
        // label. Choosing such a proxy would store "".
        FormComponents.DropdownSelector(underlyingEmptyLabel, underlyingValue, (listOf(noneLabel) + proxyNames).distinct()) {
            underlyingProxyState.value = if (it == noneLabel) "" else it
        }
        val policyEmptyLabel = stringResource(R.string.ef_provider_download_via)
        var policyValue = policyState.value
        if (policyValue.isBlank()) {
            policyValue = noneLabel
        }
        FormComponents.DropdownSelector(policyEmptyLabel, policyValue, (listOf(noneLabel) + proxyNames).distinct()) {
            policyState.value = if (it == noneLabel) "" else it
        }
        Spacer(Modifier.height(12.dp))
        // For example, name "p1" with type "file" and a blank path cannot be saved. A type other
        // than http or file, which can come only from a parsed spec, needs just a name.
        val currentName = nameState.value
        val currentType = typeState.value
        // An http provider needs a URL, a file provider needs a path
        val canSave = !currentName.isBlank() && (currentType != "http" || !urlState.value.isBlank()) && (currentType != "file" || !pathState.value.isBlank())
        FormComponents.CancelSaveCard(canSave, onCancel, ProviderSaveAction(onSave, nameState, typeState, urlState, pathState, intervalState, formatState, filterState, excludeFilterState, underlyingProxyState, policyState))
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Creates the parent directory of the canonical path and fails if it still is not a directory
 * afterwards.
 */
@Throws(IOException::class)
fun ensureParentDirectory(file: File) {

    // Canonicalising resolves relative and ".." segments and can itself throw IOException. A file
    // at the root has no parent and returns at once.
    val parent = file.canonicalFile.parentFile

    if (parent == null) {

        return

    }

    // The result of mkdirs is not used, because it is false when the directory already exists. The
    // isDirectory check below decides success instead.
    parent.mkdirs()

    if (!parent.isDirectory) {

        throw IOException("Unable to create parent directories of $file")

    }

}
