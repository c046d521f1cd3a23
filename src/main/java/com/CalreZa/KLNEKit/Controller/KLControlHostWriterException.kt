/*
 * Exception carrying a machine-readable code alongside its message; the companion defines the
 * known code strings.
 */
package com.CalreZa.KLNEKit.Controller

class KLControlHostWriterException(val code: String, message: String) : Exception(message) {
    companion object {
        const val FILE_CHANGED = "file_changed"
        const val NEEDS_USER_ACTION = "needs_user_action"
        const val PROFILE_MISSING = "profile_missing"
        const val USER_EDITING = "user_editing"
    }
}
