/*
 * A chain result marking a policy as untestable and wrapping its reason; two results are equal and
 * hash alike when their causes are equal.
 */
package app.editor

class Untestable(
    val cause: UntestableReason
) : ChainResult() {
    override fun toString(): String {
        return "Untestable(cause=$cause)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Untestable) return false

        if (cause != other.cause) return false

        return true
    }

    override fun hashCode(): Int {
        return cause.hashCode()
    }
}
