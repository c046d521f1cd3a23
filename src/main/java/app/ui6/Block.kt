/*
 * Holds a single function that maps an Int to a String.
 */
package app.ui6

data class Block(
    val lineProviderBlock: (Int) -> String,
)
