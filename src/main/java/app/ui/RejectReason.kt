/*
 * Holds a rejection reason with a string resource and format arguments for display.
 */
package app.ui

import android.content.Context

data class RejectReason(
  val reason: String,
  val messageRes: Int,
  val messageArgs: List<String>
) {

  fun formatMessage(context: Context): String =
      context.getString(messageRes, *messageArgs.toTypedArray())
}
