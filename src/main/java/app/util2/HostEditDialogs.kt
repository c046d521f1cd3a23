/*
 * A Compose form edits one host entry, and a check-mark icon is built once and cached. The host
 * text is parsed by KLHost and turned into a seed by SurgeConfigUtils.hostToProxyLine. The seed
 * fills the type, domain and value fields through SourceTextSupplier, and its comment is carried
 * through untouched. Once the fields pass the check, Save has HostDnsEditorDraft join the four
 * parts into a config line for onSave, while Cancel only calls onCancel.
 */
@file:JvmName("HostEditDialogs")

package app.util2

import androidx.compose.material.icons.Icons
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.editor.HostDnsEditorDraft
import app.editor.SurgeConfigUtils
import app.proxy.editor.FormComponents
import app.settings.SourceTextSupplier
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.calreza.chute.R

@Composable
fun editHostDialog(host: String?, onCancel: () -> Unit, onSave: (String) -> Unit) {
    // Parsed once per host value. A host that KLHost rejects gives a null seed, so every field
    // starts empty (the type "local"), as for a new host.
    val seed = remember(host) { host?.let { raw -> runCatching { KLHost(raw) }.getOrNull()?.let { SurgeConfigUtils.hostToProxyLine(it) } } }
    // Each field is keyed on host, so opening the dialog for a different host restarts it from the
    // new seed, while the same host keeps typed text across recreation; indexes 0, 1 and 2 pick
    // the seed part for type, domain and value.
    val type = rememberSaveable(host, init = SourceTextSupplier(seed, 0)) as MutableState<String>
    val domain = rememberSaveable(host, init = SourceTextSupplier(seed, 1)) as MutableState<String>
    val value = rememberSaveable(host, init = SourceTextSupplier(seed, 2)) as MutableState<String>
    // The comment has no input field; it is read from the seed and written back unchanged, or left
    // empty when there is no seed.
    val comment = seed?.comment ?: ""
    // The title depends only on host being null, so a host that fails to parse still shows the
    // edit title, with empty fields.
    FormComponents.SectionCard(title = stringResource(if (host == null) R.string.ef_host_new else R.string.ef_host_edit)) {
        FormComponents.SelectField(stringResource(R.string.ef_label_type), type.value, listOf("local", "server", "doh", "dot", "doq", "doh3")) {
            type.value = it
        }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_host_domain_required), domain.value) { domain.value = it }
        // "local" and any type not listed get the IP-or-alias label.
        val valueLabel = when (type.value) {
            "server" -> R.string.ef_host_dns_server
            "doh" -> R.string.ef_host_doh_service
            "doq" -> R.string.ef_host_doq_server
            "dot" -> R.string.ef_host_dot_server
            "doh3" -> R.string.ef_host_doh3_service
            else -> R.string.ef_host_ip_or_alias
        }
        FormComponents.LabeledSwitchInput(stringResource(valueLabel), value.value) { value.value = it }
        Text(stringResource(R.string.ef_host_wildcard_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // Domain and value must both be non-blank; the type is not checked.
        FormComponents.CancelSaveCard(domain.value.isNotBlank() && value.value.isNotBlank(), onCancel) {
            onSave(HostDnsEditorDraft(type.value, domain.value, value.value, comment).toConfigLine())
        }
    }
}

private var checkIcon: ImageVector? = null
/**
 * Built on first read and kept in checkIcon, so later reads return the same ImageVector.
 */
val Icons.Filled.Check: ImageVector
    get() = checkIcon ?: ImageVector
        .Builder(
            name = "Filled.Check",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false
        ).apply {
            // One outline in the 24 by 24 viewport, filled black: from the inner corner at (9,
            // 16.17) to the left arm, down to the tip at (9, 19), up to the right arm at (21, 7),
            // then closed back to the start.
            addPath(
                pathData = listOf(
                    PathNode.MoveTo(9f, 16.17f),
                    PathNode.LineTo(4.83f, 12f),
                    PathNode.RelativeLineTo(-1.42f, 1.41f),
                    PathNode.LineTo(9f, 19f),
                    PathNode.LineTo(21f, 7f),
                    PathNode.RelativeLineTo(-1.41f, -1.41f),
                    PathNode.Close
                ),
                fill = SolidColor(Color.Black)
            )
        }.build().also { checkIcon = it }
