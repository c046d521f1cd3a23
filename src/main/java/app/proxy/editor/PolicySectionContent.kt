/*
 * Builds the Compose form content for a mock data rule: a URL regex, a data type picker, inputs
 * that depend on the chosen type, a status code and response headers. Every input writes straight
 * into the caller's MutableState. On each composition, MockDataDialogs.buildMockData assembles
 * those states to decide whether Save is enabled. Pressing Save builds the mock data again from
 * the current states and passes its rendered rule text to onSave.
 */
package app.proxy.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.editor.SurgeConfigUtils
import app.proxy.editor.FormComponents.CancelSaveCard
import app.proxy.editor.FormComponents.LabeledSwitchInput
import app.proxy.editor.FormComponents.SelectField
import app.util2.MockDataDialogs
import com.calreza.chute.R

/**
 * Returns a ColumnScope lambda, so the caller places it inside its own column; the last three
 * arguments cannot be edited here and are forwarded unchanged to every buildMockData call.
 */
fun policySectionContent(
    urlRegexState: MutableState<String>,
    mockTypeLabel: String,
    mockTypes: ArrayList<String>,
    mockDataTypeState: MutableState<String>,
    filePathState: MutableState<String>,
    bodyTextState: MutableState<String>,
    statusCodeState: MutableState<String>,
    headersState: MutableState<String>,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
    binaryBodyBase64: String,
    headersAreBase64: Boolean,
    comment: String
): @Composable ColumnScope.() -> Unit = {
    LabeledSwitchInput(stringResource(R.string.ef_label_url_regex_required), urlRegexState.value) {
        // Each callback writes the new text straight into the passed state, so the caller sees
        // edits without a separate submit step.
        urlRegexState.value = it
    }
    // The labels stand in SurgeConfigUtils.dataTypes' order, so a label's index is its type's.
    SelectField(stringResource(R.string.ef_mock_data_type), mockTypeLabel, mockTypes) { label ->
        mockDataTypeState.value = SurgeConfigUtils.dataTypes[mockTypes.indexOf(label)]
    }
    when (mockDataTypeState.value) {
        "tiny-gif" -> Text(
            stringResource(R.string.ef_mock_tiny_gif_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        "base64" -> LabeledSwitchInput(stringResource(R.string.ef_mock_body_base64), bodyTextState.value) {
            // The base64 and text types both edit bodyTextState, so a body typed under one
            // survives a switch to the other; tiny-gif shows only a hint and no body input.
            bodyTextState.value = it
        }
        "file" -> LabeledSwitchInput(stringResource(R.string.ef_mock_file_path), filePathState.value) {
            filePathState.value = it
        }
        "text" -> LabeledSwitchInput(stringResource(R.string.ef_mock_body_text), bodyTextState.value) {
            bodyTextState.value = it
        }
        else -> {
            // Any other type value shows both the file path and the body text inputs.
            LabeledSwitchInput(stringResource(R.string.ef_mock_file_path), filePathState.value) {
                filePathState.value = it
            }
            LabeledSwitchInput(stringResource(R.string.ef_mock_body_text), bodyTextState.value) {
                bodyTextState.value = it
            }
        }
    }
    LabeledSwitchInput(stringResource(R.string.ef_mock_status_code), statusCodeState.value) {
        // The status code stays a raw string here; whether it is acceptable is judged by
        // isStatusValid on the built mock data.
        statusCodeState.value = it
    }
    LabeledSwitchInput(stringResource(R.string.ef_mock_response_headers), headersState.value) {
        headersState.value = it
    }
    Text(
        stringResource(R.string.ef_mock_headers_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
    val isValid = MockDataDialogs.buildMockData(
        binaryBodyBase64, headersAreBase64, comment, urlRegexState, mockDataTypeState,
        bodyTextState, filePathState, headersState, statusCodeState
    ).isStatusValid()
    CancelSaveCard(isValid, onCancel) {
        // The mock data is built again at click time instead of reusing the object from the
        // validity check, so the saved rule reflects the states as they are when Save is pressed.
        onSave.invoke(
            MockDataDialogs.buildMockData(
                binaryBodyBase64, headersAreBase64, comment, urlRegexState, mockDataTypeState,
                bodyTextState, filePathState, headersState, statusCodeState
            ).renderRule()
        )
    }
}
