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
