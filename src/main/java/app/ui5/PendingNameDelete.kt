/*
 * An immutable value whose equality, hashing and copy come from the data class and cover all four
 * fields.
 */
package app.ui5

data class PendingNameDelete(
    val target: NameDeleteTarget,
    val index: Int,
    val name: String,
    val references: List<*>
)
