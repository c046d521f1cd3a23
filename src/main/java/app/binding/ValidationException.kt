/*
 * Exception carrying validation errors; its message joins them with newlines.
 */
package app.binding

class ValidationException(val errors: List<String>) : Exception(errors.joinToString("\n"))
