package app.ui

import android.content.Context
import app.ui3.BufferUtils

data class Reject(
  val reason: String,
  val messageRes: Int,
  val messageArgs: List<String>
) : BufferUtils() {

  /**
   * messageArgs fill the resource's format placeholders in list order.
   */
  fun formatMessage(context: Context): String =
      context.getString(messageRes, *messageArgs.toTypedArray())
}
