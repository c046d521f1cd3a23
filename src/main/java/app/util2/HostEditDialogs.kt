@file:JvmName("HostEditDialogs")

package app.util2

import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.editor.BodyTypeList
import app.settings.SectionHeader
import app.settings.SettingsSectionLambda
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.calreza.chute.R

@Composable
fun editHostDialog(host: String?, onCancel: () -> Unit, onSave: (String) -> Unit) {
    // Parsed once per host value. A host that KLHost rejects gives a null seed, so every field
    // starts empty, as for a new host.
    val seed = remember(host) { host?.let { raw -> runCatching { KLHost(raw) }.getOrNull()?.let { BodyTypeList.fromHost(it) } } }
    // Keyed on host, so edits survive recreation but reset when a different host is opened.
    val ipv4 = rememberSaveable(host) { mutableStateOf(seed?.ipv4.orEmpty()) }
    val ipv6 = rememberSaveable(host) { mutableStateOf(seed?.ipv6.orEmpty()) }
    val mapping = rememberSaveable(host) { mutableStateOf(seed?.mapping.orEmpty()) }
    // Not editable state. It is taken from the seed on each composition and passed through
    // unchanged.
    val comment = seed?.comment ?: ""
    SectionHeader(title = stringResource(if (host == null) R.string.ef_host_new else R.string.ef_host_edit)) {
        SettingsSectionLambda(
            ipv4,
            ipv6,
            mapping,
            onCancel,
            onSave,
            comment,
        )
    }
}

private var checkIcon: ImageVector? = null
/**
 * Built on first access and cached in checkIcon. Later reads return the same instance.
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
