/*
 * Holds a reference as a kind and a name with value equality: two instances are equal only when
 * both fields match.
 */
package app.editor

class ConfigReference(
    val kind: ReferenceKind,
    val name: String
) {
    override fun toString(): String {
        return "ConfigReference(kind=$kind, name=$name)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConfigReference) return false

        if (kind != other.kind) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash is 31 times the kind's hash plus the name's hash, so equal references always
        // hash alike.
        var result = kind?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }
}
