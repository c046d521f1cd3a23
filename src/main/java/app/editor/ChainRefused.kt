/*
 * A ChainResult case that carries only a text reason.
 */
package app.editor

data class ChainRefused(val reason: String) : ChainResult()
