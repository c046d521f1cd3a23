/*
 * Builds ContentValidationViewModel from the given starting content and validation, when a
 * view-model provider requests one.
 */
package app.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class DraftViewModelFactory(
    private val initialContent: String,
    private val initialValidation: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(c: Class<T>): T {
        // Throws IllegalArgumentException for any requested class that cannot hold this view
        // model.
        require(c.isAssignableFrom(ContentValidationViewModel::class.java))
        return ContentValidationViewModel(initialContent, initialValidation) as T
    }
}
