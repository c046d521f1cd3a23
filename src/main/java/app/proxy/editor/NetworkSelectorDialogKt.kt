/*
 * Renders the dialog for a network selector rule backed by an SsidSuspendEditorDraft. The incoming
 * selector string is parsed into a draft, and the draft's selector is parsed into a
 * KLNetworkSelector; both results are cached and rebuilt when their inputs change. The two results
 * seed six editable states: kind, value, an extra value, a suspend flag and two texts. Those
 * states, a can-save flag and an unchanged flag go to SsidSelectorContent inside a SectionCard.
 * selectorKindLabel supplies the kind label that the kind state is compared with.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import app.editor.SsidSuspendEditorDraft
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSelectorKind
import com.calreza.chute.R
import parsing.SsidDraftParser

val networkTypes: List<String> = listOf("WIFI", "CELLULAR", "WIRED")

@Suppress("UNCHECKED_CAST")
fun SsidSelectorDialog(selector: String?, onCancel: () -> Unit, onSave: (String) -> Unit, composer: u0.p_2, changed: Int) {
    composer.b0(-520625098)
    // Each parameter adds 4, 32 or 256 when its check returns true and 2, 16 or 128 otherwise, so
    // with all three false dirty gains 146. Masked with 0x93 it equals 146 only if bit 0 of
    // changed is also clear, and together with composer.C() that skips the body.
    val dirty = changed or (if (composer.f(selector)) 4 else 2) or (if (composer.h(onCancel)) 32 else 16) or
        (if (composer.h(onSave)) 256 else 128)
    if ((dirty and 0x93) == 146 && composer.C()) {
        composer.T()
    } else {
        composer.Z(-1822058412)
        // Bits 1–3 belong to selector: the result is 4 when the selector check returned true and
        // changed sets nothing else there, which forces the draft to be parsed again.
        val selectorChanged = (dirty and 0xe) == 4
        var draftValue = composer.N()
        val empty = u0.l_2.a
        if (selectorChanged || draftValue === empty) {
            draftValue = if (selector != null) {
                // A selector that fails to parse gives a null draft instead of an exception, which
                // leaves the parsed selector null and unchanged false.
                runCatching { SsidDraftParser.parse(selector) }.getOrNull()
            } else {
                null
            }
            composer.k0(draftValue)
        }
        val draft = draftValue as SsidSuspendEditorDraft?
        composer.p(false)
        composer.Z(-1822054062)
        val draftChanged = composer.f(draft)
        var parsedSelector = composer.N()
        if (draftChanged || parsedSelector === empty) {
            // Only the draft's selector field is parsed here, not the raw selector argument.
            val parsed = if (draft != null) KLNetworkSelector.Companion.parse(draft.selector) else null
            composer.k0(parsed)
            parsedSelector = parsed
        }
        val kLNetworkSelector = parsedSelector as KLNetworkSelector?
        composer.p(false)
        // Each of the six states below takes a key array holding only selector, plus an
        // initializer. The initializer is rebuilt when the parsed selector or draft differs (kind
        // and value) or when only the draft differs (the other four).
        val kindKeys = arrayOf<Any?>(selector)
        composer.Z(-1822050139)
        val kindChanged = composer.h(kLNetworkSelector) or composer.f(draft)
        var kindInit = composer.N()
        if (kindChanged || kindInit === empty) {
            kindInit = SelectorStateInit(kLNetworkSelector, draft, 0)
            composer.k0(kindInit)
        }
        composer.p(false)
        val kindState = d1.k_2.c(kindKeys, kindInit as () -> Any?, composer, 0) as MutableState<String>
        val valueKeys = arrayOf<Any?>(selector)
        composer.Z(-1822046586)
        val valueChanged = composer.h(kLNetworkSelector) or composer.f(draft)
        var valueInit = composer.N()
        if (valueChanged || valueInit === empty) {
            valueInit = SelectorStateInit(kLNetworkSelector, draft, 1)
            composer.k0(valueInit)
        }
        composer.p(false)
        val valueState = d1.k_2.c(valueKeys, valueInit as () -> Any?, composer, 0) as MutableState<String>
        val extraKeys = arrayOf<Any?>(selector)
        composer.Z(-1822042958)
        val extraChanged = composer.f(draft)
        var extraInit = composer.N()
        if (extraChanged || extraInit === empty) {
            extraInit = DraftStateInit(draft, 0)
            composer.k0(extraInit)
        }
        composer.p(false)
        val extraState = d1.k_2.c(extraKeys, extraInit as () -> Any?, composer, 0) as MutableState<Any?>
        val suspendKeys = arrayOf<Any?>(selector)
        composer.Z(-1822039653)
        val suspendChanged = composer.f(draft)
        var suspendInit = composer.N()
        if (suspendChanged || suspendInit === empty) {
            suspendInit = DraftStateInit(draft, 1)
            composer.k0(suspendInit)
        }
        composer.p(false)
        val suspendState = d1.k_2.c(suspendKeys, suspendInit as () -> Any?, composer, 0) as MutableState<Boolean>
        val primaryKeys = arrayOf<Any?>(selector)
        composer.Z(-1822036265)
        val primaryChanged = composer.f(draft)
        var primaryInit = composer.N()
        if (primaryChanged || primaryInit === empty) {
            primaryInit = DraftStateInit(draft, 2)
            composer.k0(primaryInit)
        }
        composer.p(false)
        val primaryTextState = d1.k_2.c(primaryKeys, primaryInit as () -> Any?, composer, 0) as MutableState<String>
        val secondaryKeys = arrayOf<Any?>(selector)
        composer.Z(-1822032704)
        val secondaryChanged = composer.f(draft)
        var secondaryInit = composer.N()
        if (secondaryChanged || secondaryInit === empty) {
            secondaryInit = DraftStateInit(draft, 3)
            composer.k0(secondaryInit)
        }
        composer.p(false)
        val secondaryTextState = d1.k_2.c(secondaryKeys, secondaryInit as () -> Any?, composer, 0) as MutableState<String>
        // True while the selector still matches the loaded draft
        val unchanged: Boolean = if (draft != null) {
            // Starts as the raw draft selector, so when its parse gave null the value state is
            // compared with that raw text.
            var current: String? = draft.selector
            if (kindState.value == selectorKindLabel(kLNetworkSelector, current)) {
                val value = valueState.value
                if (kLNetworkSelector != null) {
                    // Unknown kinds compare against the selector's full text, and known kinds
                    // against its value, with a missing value read as "".
                    current = if (kLNetworkSelector.kind == KLSSIDSelectorKind.Unknown) {
                        kLNetworkSelector.text
                    } else {
                        kLNetworkSelector.value ?: ""
                    }
                }
                value == current
            } else {
                false
            }
        } else {
            false
        }
        // Example: value "Home" with suspend false and both texts blank gives false, and setting
        // suspend or typing either text makes it true. A blank value always blocks saving.
        val canSave = !valueState.value.isBlank() && (suspendState.value ||
            !primaryTextState.value.isBlank() || !secondaryTextState.value.isBlank())
        // The title resource depends only on whether selector is null.
        FormComponents.SectionCard(dg.g_2.c(if (selector == null) R.string.ef_ss_new else R.string.ef_ss_edit, composer), false,
            c1.k_2.d(-729291442, SsidSelectorContent(kindState, valueState, extraState, suspendState, primaryTextState,
                secondaryTextState, canSave, onCancel, unchanged, draft, onSave, selector), composer), composer, 384, 2)
    }
    val scope = composer.t()
    if (scope != null) {
        // The restarter stores the original arguments and changed, not dirty, so a rerun
        // recomputes all the flags above.
        scope.d = DialogRestarter(selector, onCancel, onSave, changed, 4)
    }
}

/**
 * Example: a null selector with raw "x" gives OTHER, and with raw null or blank it gives SSID. A
 * parsed Router selector gives ROUTER, and Unknown or any other kind gives OTHER. The dialog's
 * unchanged check needs the kind state to equal this label.
 */
fun selectorKindLabel(selector: KLNetworkSelector?, rawSelector: String?): String {
    if (selector == null) {
        if (rawSelector != null && !rawSelector.isBlank()) {
            return "OTHER"
        }
        return "SSID"
    }
    if (selector.kind == KLSSIDSelectorKind.SSID) {
        return "SSID"
    }
    if (selector.kind == KLSSIDSelectorKind.BSSID) {
        return "BSSID"
    }
    if (selector.kind == KLSSIDSelectorKind.InterfaceType) {
        return "TYPE"
    }
    if (selector.kind == KLSSIDSelectorKind.Router) {
        return "ROUTER"
    }
    return "OTHER"
}
