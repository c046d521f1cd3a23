package app.util2

import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.editor.MockEditorDraft
import app.editor.SurgeConfigUtils
import app.proxy.editor.FormComponents
import app.proxy.editor.policySectionContent
import app.settings.ConfigFieldGetter
import com.calreza.chute.R

object MockDataDialogs {

    @Composable
    fun showMockEditor(entryId: String?, onCancel: () -> Unit, onSave: (String) -> Unit) {
        // Re-runs the lookup only when entryId changes; a null id means a new entry, so there is
        // nothing to look up. entryId is the mock line; one the parser rejects opens empty.
        val editEntry =
            remember(entryId) { if (entryId != null) SurgeConfigUtils.parseMockLine(entryId) else null }
        // Keyed on entryId so the fields reset when a different entry is opened. For a new entry
        // every field starts as an empty string. 0 regex, 1 data type, 2 body, 3 path, 4 status
        // code, 5 headers.
        val regexState = rememberSaveable(entryId, init = ConfigFieldGetter(editEntry, 0)) as MutableState<String>
        val dataTypeState = rememberSaveable(entryId, init = ConfigFieldGetter(editEntry, 1)) as MutableState<String>
        val bodyState = rememberSaveable(entryId, init = ConfigFieldGetter(editEntry, 2)) as MutableState<String>
        val pathState = rememberSaveable(entryId, init = ConfigFieldGetter(editEntry, 3)) as MutableState<String>
        val statusCodeState = rememberSaveable(entryId, init = ConfigFieldGetter(editEntry, 4)) as MutableState<String>
        val headersState = rememberSaveable(entryId, init = ConfigFieldGetter(editEntry, 5)) as MutableState<String>

        val defaultLabel = stringResource(R.string.ef_mock_data_type_default)
        val tinyGifLabel = stringResource(R.string.ef_mock_data_type_tiny_gif)
        // Kept in the same order as SurgeConfigUtils.dataTypes so one index addresses both. "" and
        // "tiny-gif" get localized labels; other types show as they are.
        val bodyTypeLabels = ArrayList(SurgeConfigUtils.dataTypes.map { t ->
            when (t) {
                "" -> defaultLabel
                "tiny-gif" -> tinyGifLabel
                else -> t
            }
        })
        // indexOf gives -1 for a type not in the list, which falls back to index 0. For example,
        // dataTypeState "foo" selects bodyTypeLabels[0], so the lookup below stays in range.
        val selectedTypeIdx = SurgeConfigUtils.dataTypes.indexOf(dataTypeState.value).let { if (it < 0) 0 else it }
        val selectedLabel = bodyTypeLabels[selectedTypeIdx]

        FormComponents.SectionCard(stringResource(if (entryId == null) R.string.ef_mock_new else R.string.ef_mock_edit)) {
            // The binary body, the Base64 headers flag and the comment come from the stored entry,
            // not from editable state. A new entry gets "", false and "".
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                policySectionContent(regexState, selectedLabel, bodyTypeLabels, dataTypeState, pathState, bodyState, statusCodeState, headersState, onCancel, onSave, editEntry?.binaryBodyBase64 ?: "", editEntry?.headersAreBase64 == true, editEntry?.comment ?: "").invoke(this)
            }
        }
    }

    /**
     * Filled by the first getSearchIcon call and reused afterwards.
     */
    var iconCache: ImageVector? = null
    /**
     * Only a dataTypeState value of exactly "base64" is checked; any other value passes. A bodyState value
     * that Base64.decode rejects returns false instead of throwing.
     */
    fun isValidEncoding(dataTypeState: MutableState<String>, bodyState: MutableState<String>): Boolean {
        if (dataTypeState.value != "base64") return true
        return try {
            Base64.decode(bodyState.value, Base64.DEFAULT)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Copies the current state values, so later edits do not change the returned draft.
     */
    fun buildMockData(
        binaryBodyBase64: String,
        headersAreBase64: Boolean,
        comment: String,
        regexState: MutableState<String>,
        dataTypeState: MutableState<String>,
        bodyState: MutableState<String>,
        pathState: MutableState<String>,
        headersState: MutableState<String>,
        statusCodeState: MutableState<String>
    ): MockEditorDraft = MockEditorDraft(
        regex = regexState.value,
        dataType = dataTypeState.value,
        body = bodyState.value,
        path = pathState.value,
        headers = headersState.value,
        statusCode = statusCodeState.value,
        binaryBodyBase64 = binaryBodyBase64,
        headersAreBase64 = headersAreBase64,
        comment = comment
    )

    fun getSearchIcon(): ImageVector {
        // Built once; later calls return the cached vector.
        return iconCache ?: ImageVector.Builder(
            name = "Filled.Search",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false
        ).apply {
            path(fill = SolidColor(Color.Black)) {
                moveTo(15.5f, 14.0f)
                horizontalLineToRelative(-0.79f)
                lineToRelative(-0.28f, -0.27f)
                curveTo(15.41f, 12.59f, 16.0f, 11.11f, 16.0f, 9.5f)
                curveTo(16.0f, 5.91f, 13.09f, 3.0f, 9.5f, 3.0f)
                reflectiveCurveTo(3.0f, 5.91f, 3.0f, 9.5f)
                reflectiveCurveTo(5.91f, 16.0f, 9.5f, 16.0f)
                curveToRelative(1.61f, 0.0f, 3.09f, -0.59f, 4.23f, -1.57f)
                lineToRelative(0.27f, 0.28f)
                verticalLineToRelative(0.79f)
                lineToRelative(5.0f, 4.99f)
                lineTo(20.49f, 19.0f)
                lineToRelative(-4.99f, -5.0f)
                close()
                moveTo(9.5f, 14.0f)
                curveTo(7.01f, 14.0f, 5.0f, 11.99f, 5.0f, 9.5f)
                reflectiveCurveTo(7.01f, 5.0f, 9.5f, 5.0f)
                reflectiveCurveTo(14.0f, 7.01f, 14.0f, 9.5f)
                reflectiveCurveTo(11.99f, 14.0f, 9.5f, 14.0f)
                close()
            }
        }.build().also { iconCache = it }
    }
}
