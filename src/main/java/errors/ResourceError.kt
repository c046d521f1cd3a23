package errors

/**
 * A failure whose text the app can show from a string resource ([messageResId]); without one the
 * message is shown as it is.
 */
open class ResourceError(message: String, val messageResId: Int? = null) : Exception(message)
