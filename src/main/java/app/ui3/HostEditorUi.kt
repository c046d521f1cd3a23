/*
 * Shows a form for one host rule with domain, target and port fields, started from the rule text
 * passed in or left empty for a new rule. The text is parsed with KLHost and turned into a draft
 * by SurgeConfigUtils.hostToProxyLine. On OK, the trimmed fields and the unchanged routing value
 * are turned back into rule text with proxyLineToHost and handed to onSave; Cancel only calls
 * onCancel.
 */
package app.ui3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.calreza.chute.R
import config.HostProxyDraft
import app.editor.SurgeConfigUtils
import editor.EditorScaffold
import editor.FormTextField
import editor.SectionCard

object HostEditorUi {

    @JvmStatic
    @Composable
    fun renderHostEditor(
        host: String?,
        onCancel: () -> Unit,
        onSave: (String) -> Unit
    ) {
        // An unparsable host rule gives no model, so the form starts empty
        val model = remember(host) {
            // runCatching turns a constructor failure into null, and a null host skips parsing
            // entirely.
            host?.let { runCatching { KLHost(it) }.getOrNull() }
                ?.let { SurgeConfigUtils.hostToProxyLine(it) }
        }

        // Each field is keyed on host, so a different host resets it, while rememberSaveable keeps
        // typed edits across configuration changes.
        var domain by rememberSaveable(host) { mutableStateOf(model?.domain ?: "") }
        var target by rememberSaveable(host) { mutableStateOf(model?.target ?: "") }
        var port by rememberSaveable(host) { mutableStateOf(model?.port ?: "") }

        // The routing value has no field of its own; the parsed one, or an empty string, is passed
        // through unchanged when saving.
        val routingValue = model?.routingValue ?: ""

        // A null host means a new rule, and this picks the title to match.
        EditorScaffold(
            title = stringResource(if (host == null) R.string.ef_host_new else R.string.ef_host_edit)
        ) {

            SectionCard(title = stringResource(R.string.ef_host_title_basic)) {

                FormTextField(
                    value = domain,
                    onValueChange = { domain = it },
                    label = stringResource(R.string.ef_host_field1),
                    hint = stringResource(R.string.ef_host_hint1),
                    singleLine = true
                )

                FormTextField(
                    value = target,
                    onValueChange = { target = it },
                    label = stringResource(R.string.ef_host_field2),
                    hint = stringResource(R.string.ef_host_hint2),
                    singleLine = true
                )

                // The placeholder is shown while the port field is empty, so an empty port is
                // allowed at this point.
                FormTextField(
                    value = port,
                    onValueChange = { port = it },
                    label = stringResource(R.string.ef_host_field3),
                    hint = stringResource(R.string.ef_host_hint3),
                    singleLine = true,
                    placeholder = stringResource(R.string.ef_host_ph1),
                    showPlaceholderWhenEmpty = true
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                TextButton(onClick = onCancel) {
                    Text(stringResource(android.R.string.cancel))
                }
                // Every text field is trimmed before the draft is built; the form checks nothing
                // else before calling onSave.
                TextButton(
                    onClick = {
                        onSave(
                            SurgeConfigUtils.proxyLineToHost(
                                HostProxyDraft(
                                    domain = domain.trim(),
                                    target = target.trim(),
                                    port = port.trim(),
                                    routingValue = routingValue
                                )
                            )
                        )
                    }
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            }
        }
    }
}
