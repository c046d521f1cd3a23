/*
 * An untestable reason carrying free text, which PolicyUtils builds from the tester's reason;
 * equality and hash rest on that text alone.
 */
package app.editor

class OtherReason(
    val reason: String
) : UntestableReason() {
    override fun toString(): String {
        return "Other(reason=$reason)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OtherReason) return false

        if (reason != other.reason) return false

        return true
    }

    override fun hashCode(): Int {
        return reason.hashCode()
    }
}
