package app.proxy.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.editor.PassedResult
import app.editor.TestFailure
import app.editor.TestResult
import app.editor.buildMockRule
import app.ui3.isDarkTheme
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the mock-rule form body. The rule is rebuilt from the current state on every
 * recomposition, so the Save button's enabled state tracks each edit.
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
    originalRule: String?,
    isEditing: Boolean,
    ruleId: String
): @Composable ColumnScope.() -> Unit = {
    LabeledTextField(stringResource(R.string.ef_label_url_regex_required), urlRegexState.value) {
        urlRegexState.value = it
    }
    SelectField(stringResource(R.string.ef_mock_data_type), mockTypeLabel, mockTypes) { index: Int ->
        mockDataTypeState.value = mockTypes[index]
    }
    when (mockDataTypeState.value) {
        "tiny-gif" -> Text(
            stringResource(R.string.ef_mock_tiny_gif_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        "base64" -> LabeledTextField(stringResource(R.string.ef_mock_body_base64), bodyTextState.value) {
            bodyTextState.value = it
        }
        "file" -> LabeledTextField(stringResource(R.string.ef_mock_file_path), filePathState.value) {
            filePathState.value = it
        }
        "text" -> LabeledTextField(stringResource(R.string.ef_mock_body_text), bodyTextState.value) {
            bodyTextState.value = it
        }
        else -> {
            LabeledTextField(stringResource(R.string.ef_mock_file_path), filePathState.value) {
                filePathState.value = it
            }
            LabeledTextField(stringResource(R.string.ef_mock_body_text), bodyTextState.value) {
                bodyTextState.value = it
            }
        }
    }
    LabeledTextField(stringResource(R.string.ef_mock_status_code), statusCodeState.value) {
        statusCodeState.value = it
    }
    LabeledTextField(stringResource(R.string.ef_mock_response_headers), headersState.value) {
        headersState.value = it
    }
    Text(
        stringResource(R.string.ef_mock_headers_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
    val isValid = buildMockRule(
        originalRule, isEditing, ruleId, urlRegexState, mockDataTypeState,
        bodyTextState, filePathState, headersState, statusCodeState
    ).isValid
    CancelSaveCard(isValid, onCancel) {
        // The rule is rebuilt when Save is clicked rather than reused from composition. The saved
        // text then reflects the state at click time.
        onSave.invoke(
            buildMockRule(
                originalRule, isEditing, ruleId, urlRegexState, mockDataTypeState,
                bodyTextState, filePathState, headersState, statusCodeState
            ).ruleText
        )
    }
}

fun connectionTestSectionContent(
    enabled: Boolean,
    testingState: MutableState<Boolean>,
    focusManager: FocusManager,
    testInputState: MutableState<String>,
    resultState: MutableState<TestResult?>,
    scope: CoroutineScope,
    policyNames: List<String>,
    testExtraState: MutableState<String>,
    policyName: String,
    policyGroup: String,
    testUrl: String,
    failureText: String,
    footerText: String?
): @Composable ColumnScope.() -> Unit = {
    val onTestClick = remember(
        testingState, focusManager, testInputState, resultState, scope, policyNames,
        testExtraState, policyName, policyGroup, testUrl, failureText, footerText
    ) {
        // Keyed on every input, so a new action is created only when one of them changes. enabled
        // only gates the click and is not a key.
        ConnectionTestAction(
            focusManager, scope, testingState, testInputState, resultState, policyName,
            policyGroup, testUrl, footerText, failureText, policyNames, testExtraState
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(50.dp).clickable(enabled = enabled, onClick = onTestClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes the free width and pushes the result to the trailing edge.
        Text(
            stringResource(R.string.ef_policy_test_connection),
            modifier = Modifier.weight(1f),
            color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp
        )
        // Read once so that all three branches check the same value.
        val result = resultState.value
        // While a test runs, the spinner replaces any earlier result.
        if (testingState.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else if (result is PassedResult) {
            // The green is picked per theme. Long status text is cut to one line with an ellipsis.
            Text(
                stringResource(R.string.ef_policy_test_result_format, result.statusText, result.latencyMs),
                color = Color(if (isDarkTheme()) 0xFF30D158 else 0xFF34C759),
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } else if (result is TestFailure) {
            // Always shows the caller's failureText, never details from the failure itself.
            Text(
                failureText,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                maxLines = 1
            )
        }
    }
    Text(
        footerText ?: stringResource(R.string.ef_policy_connection_test_footer),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )
}
