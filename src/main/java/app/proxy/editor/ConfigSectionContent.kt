/*
 * Builds two Compose content blocks for a section card, both reading and writing caller-owned
 * MutableState so that each edit recomposes the inputs. The first lets the user name a section and
 * pick its type from two fixed options, then adds the id returned by scope.newSection to peers.
 * The second collects a key and value and hands them, with peers, to scope.addRawField.
 */
package app.proxy.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.config.StructuredConfigDraft
import com.calreza.chute.R
import update.UpdateUtils

/**
 * The add button stays disabled while the name is empty or whitespace only, so a blank name cannot
 * reach newSection from this card.
 */
fun ConfigSectionContent(
    peers: ArrayList<String>,
    onChange: (String) -> Unit,
    scope: StructuredConfigDraft,
    name: MutableState<String>,
    type: MutableState<String>,
): @Composable SectionCardScope.() -> Unit = {
    LabeledSwitchInput(
        label = UpdateUtils.getStringRes(R.string.ef_wg_section_name),
        value = name.value,
    ) { name.value = it }
    DropdownSelector(
        label = UpdateUtils.getStringRes(R.string.ef_wg_section_type),
        value = type.value,
        options = listOf("WireGuard", "AmneziaWG"),
        onChange = { type.value = it },
    )
    Button(
        onClick = { peers.add(scope.newSection(type.value, name.value)) },
        enabled = !name.value.isBlank(),
        modifier = Modifier.fillMaxWidth(),
        content = unitSettingOne,
    )
}

/**
 * Only the key is checked for blankness; an empty value is still passed to addRawField.
 */
fun ConfigSectionContent(
    onChange: (String) -> Unit,
    scope: StructuredConfigDraft,
    peers: ArrayList<String>,
    key: MutableState<String>,
    value: MutableState<String>,
): @Composable SectionCardScope.() -> Unit = {
    LabeledSwitchInput(
        label = UpdateUtils.getStringRes(R.string.ef_wg_key),
        value = key.value,
    ) { key.value = it }
    LabeledSwitchInput(
        label = UpdateUtils.getStringRes(R.string.ef_label_value),
        value = value.value,
    ) { value.value = it }
    Button(
        onClick = { scope.addRawField(peers, key.value, value.value) },
        enabled = !key.value.isBlank(),
        modifier = Modifier.fillMaxWidth(),
        content = unitSettingTwo,
    )
}
