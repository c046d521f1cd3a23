/*
 * An untestable reason naming only the protocol kind, used when the tested policy is itself the
 * WireGuard or AmneziaWG one; equality rests on kind.
 */
package app.editor

class SectionPolicy(
    val kind: String
) : UntestableReason() {
    override fun toString(): String {
        return "SectionPolicy(kind=$kind)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SectionPolicy) return false

        if (kind != other.kind) return false

        return true
    }

    override fun hashCode(): Int {
        return kind.hashCode()
    }
}
