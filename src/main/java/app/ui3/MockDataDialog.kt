/*
 * Drives the dialog for creating or editing one mock-response rule: an existing config line is
 * parsed once, its fields seed saveable text state, and saving packs the edited fields plus the
 * untouched parsed extras into a MockDraft.
 */
package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import app.editor.MockDraft
import app.editor.SurgeConfigUtils
import app.proxy.editor.SectionCard
import app.proxy.editor.MockDataDialogFields
import update.getStringRes
import com.calreza.chute.R

@Composable
fun MockDataDialogContent(
    initialLine: String?,
    onCancel: () -> Unit,
    onSave: (MockDraft) -> Unit,
) {
    // Parsing is keyed on initialLine, so it runs again only for a different line; a null line
    // means a new rule and leaves every field empty.
    val parsed = remember(initialLine) { initialLine?.let(SurgeConfigUtils::parseMockLine) }
    // Keyed on initialLine, so switching to another line resets the field, while the same line
    // keeps the user's edits across recreation.
    val path = rememberSaveable(initialLine) { mutableStateOf(parsed?.path ?: "") }
    val dataType = rememberSaveable(initialLine) { mutableStateOf(parsed?.dataType ?: "") }
    val statusCode = rememberSaveable(initialLine) { mutableStateOf(parsed?.statusCode ?: "") }
    val mimeType = rememberSaveable(initialLine) { mutableStateOf(parsed?.mimeType ?: "") }
    val base64Data = rememberSaveable(initialLine) { mutableStateOf(parsed?.base64Data ?: "") }
    val bodyFile = rememberSaveable(initialLine) { mutableStateOf(parsed?.bodyFile ?: "") }
    // These are carried over unchanged into the saved draft
    val body = parsed?.body ?: ""
    val headersAreBase64 = parsed?.headersAreBase64 ?: false
    val comment = parsed?.comment ?: ""
    val dataTypeDefault = getStringRes(R.string.ef_mock_data_type_default)
    val dataTypeTinyGif = getStringRes(R.string.ef_mock_data_type_tiny_gif)
    // Display labels keep the order of the raw codes, so one position indexes both lists; the
    // empty code and "tiny-gif" get localized labels.
    val dataTypeOptions = SurgeConfigUtils.dataTypes.map { when (it) {
        "" -> dataTypeDefault
        "tiny-gif" -> dataTypeTinyGif
        else -> it
    } }
    // A stored code not in the list (indexOf gives -1) falls back to the first option instead of
    // throwing.
    val selectedDataType = dataTypeOptions[SurgeConfigUtils.dataTypes.indexOf(dataType.value).takeIf { it >= 0 } ?: 0]
    SectionCard(title = getStringRes(if (initialLine == null) R.string.ef_mock_new else R.string.ef_mock_edit)) {
        MockDataDialogFields(
            path = path.value,
            onPathChange = { path.value = it },
            selectedDataType = selectedDataType,
            dataTypeOptions = dataTypeOptions,
            onDataTypeSelected = { dataType.value = SurgeConfigUtils.dataTypes[it] },
            statusCode = statusCode.value,
            onStatusCodeChange = { statusCode.value = it },
            mimeType = mimeType.value,
            onMimeTypeChange = { mimeType.value = it },
            base64DataText = base64Data.value,
            onBase64DataTextChange = { base64Data.value = it },
            bodyFile = bodyFile.value,
            onBodyFileChange = { bodyFile.value = it },
            onSaveEnabled = path.value.isNotBlank(),
            onCancel = onCancel,
            onSave = {
                onSave(
                    buildMockDraft(
                        body,
                        headersAreBase64,
                        comment,
                        path,
                        dataType,
                        statusCode,
                        mimeType,
                        base64Data,
                        bodyFile,
                    )
                )
            },
        )
    }
}

/**
 * Reads each state's value when save is pressed, so the draft holds the latest edits; the
 * arguments are passed by position, so their order matters.
 */
fun buildMockDraft(
    body: String,
    headersAreBase64: Boolean,
    comment: String,
    path: MutableState<String>,
    dataType: MutableState<String>,
    statusCode: MutableState<String>,
    mimeType: MutableState<String>,
    base64Data: MutableState<String>,
    bodyFile: MutableState<String>,
): MockDraft {
    return MockDraft(
        path.value,
        dataType.value,
        statusCode.value,
        mimeType.value,
        base64Data.value,
        bodyFile.value,
        body,
        headersAreBase64,
        comment,
    )
}

/**
 * Adds the element hash codes, with null counting as 0, as the Set.hashCode contract requires;
 * overflow wraps, and iteration order does not change the sum.
 */
fun setHashCode(set: Set<*>): Int {
    var hash = 0
    for (element in set) {
        // Double inversion is a no-op on the JVM
        hash = (hash + (element?.hashCode() ?: 0)).inv().inv()
    }
    return hash
}

fun newHashSetWithExpectedSize(expectedSize: Int): HashSet<Any?> {
    val capacity: Int
    // Sizes below 3 are checked to be nonnegative and get one spare slot, so 2 gives 3.
    if (expectedSize < 3) {
        checkNonnegative(expectedSize, "expectedSize")
        capacity = expectedSize + 1
    } else {
        // Capacity is size / 0.75 + 1, so the expected count fits under the default load factor:
        // 12 gives 17. From 2^30 up, Int.MAX_VALUE is used.
        capacity = if (expectedSize < 1073741824) (expectedSize / 0.75f + 1.0f).toInt() else Int.MAX_VALUE
    }
    return HashSet(capacity)
}
