/*
 * Pairs an editor destination with its depth, which is compared to choose transition direction.
 */
package app.ui

import app.editor.EditorDestination

internal data class EditorPageTransitionState(
  val destination: EditorDestination,
  val depth: Int
)
