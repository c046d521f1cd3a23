/*
 * Shows the forced-dump settings of a configuration draft as two text fields and a switch. Each
 * edit goes to onDraftChange as a copy of the draft with one property changed. Also builds a Lazy
 * for a chosen thread-safety mode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.converter.StructuredConfigurationDraft
import app.settings.FormComponents
import com.calreza.chute.R

@Composable
fun DumpSection(draft: StructuredConfigurationDraft, onDraftChange: (StructuredConfigurationDraft) -> Unit) {
    FormComponents.SectionHeader(
        title = stringResource(R.string.ef_dump_section),
    ) {
        FormComponents.OutlinedTextField(
            value = draft.forceDumpURLPrefix, 
            onValueChange = { onDraftChange(draft.copy(forceDumpURLPrefix = it)) }, 
            label = stringResource(R.string.ef_dump_prefix_title),
            hint = stringResource(R.string.ef_dump_prefix_summary)
        )
        FormComponents.OutlinedTextField(
            value = draft.forceDumpURLRegex, 
            onValueChange = { onDraftChange(draft.copy(forceDumpURLRegex = it)) }, 
            label = stringResource(R.string.ef_dump_regex_title),
            hint = stringResource(R.string.ef_dump_regex_summary)
        )
        FormComponents.SwitchSetting(
            title = stringResource(R.string.ef_ds_always),
            summary = stringResource(R.string.ef_ds_always_summary),
            checked = draft.alwaysForceDumpResponseMatching, 
            onCheckedChange = { onDraftChange(draft.copy(alwaysForceDumpResponseMatching = it)) }
        )
    }
}

/**
 * The when covers all three LazyThreadSafetyMode entries, so it needs no else branch. SYNCHRONIZED
 * locks during initialisation. PUBLICATION may run the initializer more than once but keeps the
 * first result. NONE does no locking.
 */
fun <T> lazyWithMode(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> =
    when (mode) {
        LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazyImpl(initializer)
        LazyThreadSafetyMode.PUBLICATION -> SafePublicationLazyImpl(initializer)
        LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
    }

fun <T> synchronizedLazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
