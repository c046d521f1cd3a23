/*
 * Draws the external-access settings of a configuration draft as a form, and adds two helpers that
 * wrap a Throwable in Result.Failure and unwrap it again. The form never changes the draft. Each
 * edit builds a copy with one property replaced and passes it to onDraftChange, so the caller owns
 * the state and must pass the new draft back in before the edit shows. Which controls are enabled
 * is worked out on each recomposition from whether certain text fields are blank.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.converter.StructuredConfigurationDraft
import app.settings.FormComponents
import com.calreza.chute.R

/**
 * PrimaryText and SecondaryText both use 12 sp text and differ only in which colour-scheme entry
 * they use.
 */
@Composable fun PrimaryText(text: String) = Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.s)
@Composable fun SecondaryText(text: String) = Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.w)

@Composable
fun DraftForm(draft: StructuredConfigurationDraft, onDraftChange: (StructuredConfigurationDraft) -> Unit) {
    // These flags come from the draft on every recomposition. Clearing the access address at once
    // disables the gated controls, but their stored values stay in the draft unchanged.
    val isExternalAccessEnabled = draft.externalAccess.isNotBlank()
    val isHttpApiEnabled = draft.externalHTTPController.isNotBlank()

    Column(modifier = Modifier, horizontalAlignment = Alignment.n, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FormComponents.SectionHeader(title = stringResource(R.string.ef_ec_section)) {
            FormComponents.OutlinedTextField(value = draft.externalAccess, onValueChange = { onDraftChange(draft.copy(externalAccess = it)) }, label = stringResource(R.string.ef_ec_access))
            FormComponents.OutlinedTextField(value = draft.externalAccessPassword, onValueChange = { onDraftChange(draft.copy(externalAccessPassword = it)) }, label = stringResource(R.string.ef_ec_pwd), isPassword = true)
            FormComponents.SwitchSetting(title = stringResource(R.string.ef_ec_auth), checked = draft.externalAccessPasswordAuth, onCheckedChange = { onDraftChange(draft.copy(externalAccessPasswordAuth = it)) }, enabled = isExternalAccessEnabled)
            // Each option pairs a DefaultPolicy mode value with its display label.
            FormComponents.Dropdown(label = stringResource(R.string.ef_ec_allow), options = listOf(ConfigurationDraft.Companion.DefaultPolicy.ALLOW_ALL.mode to stringResource(R.string.ef_ec_allow_all), ConfigurationDraft.Companion.DefaultPolicy.ALLOW_MATCHING.mode to stringResource(R.string.ef_ec_allow_match)), selectedValue = draft.externalAccessDefault, onValueChange = { onDraftChange(draft.copy(externalAccessDefault = it)) }, enabled = isExternalAccessEnabled)
            FormComponents.SwitchSetting(title = stringResource(R.string.ef_ec_ipv6), checked = draft.externalAccessIpv6Compatible, onCheckedChange = { onDraftChange(draft.copy(externalAccessIpv6Compatible = it)) }, enabled = isExternalAccessEnabled)
            FormComponents.SwitchSetting(title = stringResource(R.string.ef_ec_fake), checked = draft.externalAccessReturnFake404, onCheckedChange = { onDraftChange(draft.copy(externalAccessReturnFake404 = it)) }, enabled = isExternalAccessEnabled)
        }
        // The legacy control fields have no enabled flag, so they stay editable whatever the
        // access address holds.
        FormComponents.SectionHeader(title = stringResource(R.string.ef_ec_section_legacy)) {
            FormComponents.OutlinedTextField(value = draft.externalControl, onValueChange = { onDraftChange(draft.copy(externalControl = it)) }, label = stringResource(R.string.ef_ec_control))
            FormComponents.OutlinedTextField(value = draft.externalControlPassword, onValueChange = { onDraftChange(draft.copy(externalControlPassword = it)) }, label = stringResource(R.string.ef_ec_control_pwd), isPassword = true)
        }
        
        FormComponents.SectionHeader(title = stringResource(R.string.ef_ec_section_http_api)) {
            FormComponents.OutlinedTextField(value = draft.externalHTTPController, onValueChange = { onDraftChange(draft.copy(externalHTTPController = it)) }, label = stringResource(R.string.ef_ec_http_controller))
        }

        // The MCP switch depends on the HTTP controller address being non-blank. The flag is
        // computed here in DraftForm and passed in, not derived inside McpSection.
        McpSection(draft, onDraftChange, isHttpApiEnabled)
    }
}

@Composable
fun McpSection(draft: StructuredConfigurationDraft, onDraftChange: (StructuredConfigurationDraft) -> Unit, isHttpApiEnabled: Boolean) {
    FormComponents.SectionHeader(title = stringResource(R.string.mcp_title)) {
        FormComponents.SwitchSetting(
            title = stringResource(R.string.mcp_enable),
            summary = stringResource(R.string.mcp_auto_start_summary),
            checked = draft.mcpEnabled,
            onCheckedChange = { onDraftChange(draft.copy(mcpEnabled = it)) },
            enabled = isHttpApiEnabled
        )
    }
}

/**
 * Returns the failure typed as Any, so it can sit in the same slot as a success value.
 * throwOnFailure undoes this.
 */
fun createFailure(exception: Throwable): Any = Result.Failure(exception)

/**
 * Rethrows the wrapped exception only for a Result.Failure. Any other value, null included,
 * returns normally.
 */
fun throwOnFailure(value: Any?) {
    if (value is Result.Failure) {
        throw value.exception
    }
}
