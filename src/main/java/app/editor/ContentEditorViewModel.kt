/*
 * Holds the editor's text and validation message as Compose state seeded from the constructor,
 * plus plain fields for a pending job and change tracking.
 */
package app.editor

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job

internal class ContentEditorViewModel(
    val initialContent: String,
    initialValidation: String,
) : ViewModel() {
    val contentState = mutableStateOf(initialContent)
    val validationState = mutableStateOf(initialValidation)
    var pendingJob: Job? = null
    var hasPendingChanges: Boolean = false
    var lastChangeTime: Long = 0
}
