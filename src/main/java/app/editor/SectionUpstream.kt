/*
 * An untestable reason naming another policy, by name, that is WireGuard or AmneziaWG with a
 * method set; equality needs both name and kind.
 */
package app.editor

class SectionUpstream(
    val name: String,
    val kind: String
) : UntestableReason() {
    override fun toString(): String {
        return "SectionUpstream(name=$name, kind=$kind)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SectionUpstream) return false

        if (name != other.name) return false
        if (kind != other.kind) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash is 31 times the name's hash plus the kind's hash.
        var result = name?.hashCode() ?: 0
        result = 31 * result + (kind?.hashCode() ?: 0)
        return result
    }
}
