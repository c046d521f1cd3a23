/*
 * A named policy group, its options and the chosen option's index.
 */
package app.chute.core

data class ChutePolicyGroupOption(
    val name: String,
    val selectedIndex: Int,
    val options: ArrayList<ChutePolicyOption>,
)
