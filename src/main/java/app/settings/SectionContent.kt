/*
 * Renders one of two form bodies, chosen by kind: a header rewrite editor (kind 0) or the list of
 * other devices on a license (kind 1). Both public constructors pack their arguments into the same
 * ten shared slots, and invoke casts them back according to kind. In the editor, each field writes
 * through a remembered handler built from its state. The confirm flag is recomputed from the
 * current field values on each recomposition. In the license view, whether an error, a loading
 * notice, an empty notice or the device rows appear depends on the error and pass list present.
 */
package app.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.editor.HeaderRewriteEditorDraft
import app.license.ActivatedLicense
import app.license.ChuteManageActions
import app.license.ChutePassListResult
import app.license.RevokeMode
import app.util2.DeviceItem
import com.CalreZa.KLNEKit.JavaScript.ScriptInvokeTask
import com.CalreZa.KLNEKit.Tunnel.TunnelDispatchTask
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

/**
 * The primary constructor is private, and the two constructors below are its only callers. So kind
 * is always 0 or 1, and each slot holds the type that the matching branch of invoke casts it to.
 */
class SectionContent private constructor(
    private val kind: Int,
    private val modeOrError: Any?,
    private val directionOrPassList: Any?,
    private val urlRegexOrActivity: Any?,
    private val headerFieldOrDevices: Any?,
    private val patternModeOrBusy: Boolean,
    private val patternOrActions: Any?,
    private val valueOrNames: Any?,
    private val onCancelOrRetry: () -> Unit,
    private val onSaveOrRevoke: Function1<*, *>
) {

    /**
     * License view, kind 1. Slots are filled out of parameter order: otherDevices goes to the
     * fourth slot, busy to the Boolean slot and onRetry to the cancel slot.
     */
    constructor(
        errorMessage: String?,
        passList: ChutePassListResult?,
        activity: LicenseActivity,
        busy: Boolean,
        onRetry: () -> Unit,
        otherDevices: ArrayList<ActivatedLicense>,
        actions: ChuteManageActions,
        names: LinkedHashMap<String, String>,
        onRevoke: Function1<*, *>
    ) : this(1, errorMessage, passList, activity, otherDevices, busy, actions, names, onRetry, onRevoke)

    /**
     * Header rewrite editor, kind 0. Arguments are stored in parameter order, with patternMode in
     * the Boolean slot.
     */
    constructor(
        mode: MutableState<String>,
        direction: MutableState<Boolean>,
        urlRegex: MutableState<String>,
        headerField: MutableState<String>,
        patternMode: Boolean,
        pattern: MutableState<String>,
        value: MutableState<String>,
        onCancel: () -> Unit,
        onSave: Function1<*, *>
    ) : this(0, mode, direction, urlRegex, headerField, patternMode, pattern, value, onCancel, onSave)

    @Composable
    operator fun invoke(scope: ColumnScope) {
        when (kind) {
            0 -> {
                val modeState = modeOrError as MutableState<String>
                val directionState = directionOrPassList as MutableState<Boolean>
                val urlRegexState = urlRegexOrActivity as MutableState<String>
                val headerFieldState = headerFieldOrDevices as MutableState<String>
                val patternState = patternOrActions as MutableState<String>
                val valueState = valueOrNames as MutableState<String>

                // Keyed on the state object, so the same handler instance is reused across
                // recompositions and rebuilt only when a different state is passed in. Each
                // field's handler gets its own integer argument.
                val entryMode = remember(modeState) {
                    DetailEntry(modeState, 15)
                }
                SelectField(
                    label = stringResource(R.string.ef_label_mode),
                    value = modeState.value,
                    options = HeaderRewriteEditorDraft.HEADER_MODES,
                    onSelected = entryMode
                )

                // The Boolean is shown as text: true reads "response" and false reads "request".
                val str = if (directionState.value) "response" else "request"
                val entryDirection = remember(directionState) {
                    DetailEntry(directionState, 16)
                }
                SelectField(
                    label = stringResource(R.string.ef_label_direction),
                    value = str,
                    options =
                        listOf("request", "response"),
                    onSelected = entryDirection
                )

                val entryUrlRegex = remember(urlRegexState) {
                    DetailEntry(urlRegexState, 17)
                }
                LabeledTextField(
                    label = stringResource(R.string.ef_label_url_regex_required),
                    value = urlRegexState.value,
                    onChange = entryUrlRegex
                )

                val entryHeadField = remember(headerFieldState) {
                    DetailEntry(headerFieldState, 18)
                }
                LabeledTextField(
                    label = stringResource(R.string.ef_hr_header_field_required),
                    value = headerFieldState.value,
                    onChange = entryHeadField
                )

                // The pattern field appears only in pattern mode.
                if (patternModeOrBusy) {
                    val entryPattern = remember(patternState) {
                        DetailEntry(patternState, 19)
                    }
                    LabeledTextField(
                        label = stringResource(R.string.ef_hr_pattern_required),
                        value = patternState.value,
                        onChange = entryPattern
                    )
                }

                // Mode "header-del" shows no value field.
                if (modeState.value != "header-del") {
                    val entryValue = remember(valueState) {
                        DetailEntry(valueState, 20)
                    }
                    LabeledTextField(
                        label = stringResource(R.string.ef_label_value_required),
                        value = valueState.value,
                        onChange = entryValue
                    )
                }

                // Both value and pattern are checked even when their fields are hidden, so a quote
                // left in a hidden field still keeps confirm disabled.
                val hasQuote = valueState.value.contains('"') || patternState.value.contains('"')
                if (hasQuote) {
                    Text(
                        stringResource(R.string.ef_hr_quote_in_value),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                }

                val fieldsComplete = urlRegexState.value.isNotBlank()
                        && headerFieldState.value.isNotBlank()
                        && !hasQuote
                // Outside pattern mode, mode "header-del" with URL regex "^https" and header
                // "Cookie" enables confirm even with an empty value, while any other mode also
                // needs a non-blank value. In pattern mode, pattern and value must both be
                // non-blank.
                val confirmEnabled = if (patternModeOrBusy) fieldsComplete
                        && patternState.value.isNotBlank()
                        && valueState.value.isNotBlank()
                    else fieldsComplete
                        && (modeState.value == "header-del"
                        || valueState.value.isNotBlank())

                // Rebuilt whenever the save callback or any of the six states passed to it
                // changes, so confirm always acts on the current states.
                val entryConfirm = remember(
                    onSaveOrRevoke,
                    modeState,
                    urlRegexState,
                    headerFieldState,
                    valueState,
                    directionState,
                    patternState
                ) {
                    ScriptInvokeTask(
                        onSaveOrRevoke,
                        modeState,
                        urlRegexState,
                        headerFieldState,
                        valueState,
                        directionState,
                        patternState,
                        1
                    )
                }
                // Dismiss goes straight to the cancel callback. Confirm runs the remembered
                // handler and is only enabled when confirmEnabled holds.
                ConfirmDialog(
                    enabled = confirmEnabled,
                    onDismiss = onCancelOrRetry,
                    onConfirm = entryConfirm
                )
            }

            else -> {
                // These casts rely on the kind 1 constructor's slot layout. The names and actions
                // slots are cast only in the branch that draws rows.
                val activity = urlRegexOrActivity as LicenseActivity
                val errorMessage = modeOrError as String?
                val passList = directionOrPassList as ChutePassListResult?
                val otherDevices = headerFieldOrDevices as ArrayList<ActivatedLicense>

                // Order matters here. An error with a retry button is shown only while no pass
                // list has arrived. Once a pass list exists, any error message is ignored. Retry
                // is disabled while busy.
                if (errorMessage != null && passList == null) {
                    activity.StatusText(errorMessage)
                    activity.ActionButton(
                        stringResource(R.string.lic_retry),
                        !patternModeOrBusy,
                        outlined = false,
                        onClick = onCancelOrRetry
                    )
                } else if (passList == null) {
                    // With no error and no pass list yet, only a loading notice is shown.
                    activity.StatusText(stringResource(R.string.lic_loading_activated), false)
                } else if (otherDevices.isEmpty()) {
                    // An empty device list shows a notice instead of rows.
                    activity.StatusText(stringResource(R.string.lic_other_devices_none), false)
                } else {
                    val actions = patternOrActions as ChuteManageActions
                    // Revoke is offered on every row unless the actions' revoke mode is NONE.
                    val revokable = actions.revokeKey != RevokeMode.NONE
                    val names = valueOrNames as LinkedHashMap<String, String>
                    otherDevices.forEachIndexed { i, entry ->
                        val name = names[entry.licenseId] ?: ""
                        // Remembered per row and keyed on the callback, entry and name, so each
                        // row keeps its handler until one of those changes.
                        val onRevoke = remember(onSaveOrRevoke, entry, name) {
                            TunnelDispatchTask(onSaveOrRevoke, entry, name, 20)
                        }
                        // Rows are enabled only when not busy. The fifth argument is true for
                        // every row but the last, so three devices give true, true, false.
                        DeviceItem(
                            entry,
                            name,
                            revokable,
                            !patternModeOrBusy,
                            i != otherDevices.lastIndex,
                            onRevoke
                        )
                    }
                }
            }
        }
    }
}
