/*
 * Builds ContentEditorViewModel instances that carry the initial content and validation given to
 * the factory.
 */
package app.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class ContentEditorViewModelFactory(
    private val initialContent: String,
    private val initialValidation: String,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class fails with IllegalArgumentException, so the unchecked cast
        // only sees compatible types.
        require(modelClass.isAssignableFrom(ContentEditorViewModel::class.java))
        return ContentEditorViewModel(initialContent, initialValidation) as T
    }
}
