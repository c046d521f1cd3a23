/*
 * Composable function object that draws one of two section bodies, chosen by tag, from four
 * untyped constructor fields whose meaning changes with the tag. With tag 0 they are the path
 * String, a file picker callback, a text callback and an optional configuration document.
 * Otherwise they are a LicenseGate2, a Context, a State of RuntimeSnapshot and a MutableState
 * refresh tick. The casts throw during composition if a caller passes other types, and the invoke
 * argument is ignored.
 */
package app.proxy.editor

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.RuntimeSnapshot
import app.dashboard.FeatureToggleAction
import app.license.LicenseGate2
import app.ui3.DashboardComponents
import com.calreza.chute.R

/** Section card content: tag 0 shows the file and text rows, any other tag shows the dashboard toggles. */
class SettingsSectionContent(
    val expanded: Boolean,
    val filePath: Any?,
    val onFileClick: Any?,
    val onTextClick: Any?,
    val fileInfo: Any?,
    val tag: Int
) : @Composable (Any?) -> Any {
    @Composable
    override fun invoke(p1: Any?): Any {
        when (tag) {
            0 -> {
                // When expanded the path is shown read-only; when collapsed it is an editable,
                // browsable input that reports clicks through onFileClick.
                if (expanded) {
                    val label = stringResource(R.string.el_label_file)
                    var value = filePath as String
                    val descriptor = fileInfo as ChuteConfigurationDocument?
                    // A blank path falls back to the document's file name, or a dash without a document
                    if (value.isBlank()) {
                        value = descriptor?.fileName ?: "--"
                    }
                    LabeledValueRow(
                        label = label,
                        value = value
                    )
                } else {
                    LabeledSwitchInput(
                        label = stringResource(R.string.el_label_file),
                        value = filePath as String,
                        isBrowsable = true,
                        onClick = onFileClick as (String) -> Unit
                    )
                }

                // The text row is drawn in both states, always with an empty value and sublabel.
                ClickableInfoRow(
                    label = stringResource(R.string.el_text),
                    value = "",
                    sublabel = "",
                    onClick = onTextClick as () -> Unit
                )
            }
            else -> {
                DashboardComponents.showCheckboxRow(
                    label = stringResource(R.string.dash_toggle_mitm),
                    checked = (onTextClick as State<RuntimeSnapshot>).value.mitmEnabled,
                    enabled = !expanded,
                    action = remember(filePath, onFileClick) {
                        FeatureToggleAction(
                            source = filePath as LicenseGate2,
                            context = onFileClick as Context,
                            refreshTick = fileInfo as MutableState<*>,
                            flag = 0
                        )
                    }
                )
                DashboardComponents.showCheckboxRow(
                    label = stringResource(R.string.dash_toggle_record_traffic),
                    checked = (onTextClick as State<RuntimeSnapshot>).value.dumpEnabled,
                    enabled = !expanded,
                    action = remember(filePath, onFileClick) {
                        FeatureToggleAction(
                            source = filePath as LicenseGate2,
                            context = onFileClick as Context,
                            refreshTick = fileInfo as MutableState<*>,
                            flag = 1
                        )
                    }
                )
            }
        }
        // The lambda type must return a non-null Any, so Unit is returned.
        return Unit
    }
}
