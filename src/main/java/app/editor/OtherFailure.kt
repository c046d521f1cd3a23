/*
 * A test failure variant that carries a free-text reason.
 */
package app.editor

data class Other(val reason: String) : TestFailure()
