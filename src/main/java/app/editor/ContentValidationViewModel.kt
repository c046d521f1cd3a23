/*
 * Keeps the editor's initial content and validation text, each also passed through b_2.t, with
 * mutable pending-job, last-edit-time and dirty fields.
 */
package app.editor

import androidx.lifecycle.ViewModel
import u0.b_2

class ContentValidationViewModel(initialContent: String, initialValidation: String) : ViewModel() {
    val content = initialContent
    val contentState = b_2.t(initialContent)
    val validationState = b_2.t(initialValidation)
    var pendingJob: Function0<*>? = null
    var lastEditTime = 0L
    var dirty = false
}
