package app.ui5

import app.editor.EditorDestination

/**
 * Editor destination together with its navigation depth.
 */
data class EditorPageTransitionState(val destination: EditorDestination, val depth: Int)
