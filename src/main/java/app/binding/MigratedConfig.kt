/*
 * Migrated carries migrated content and its list of changes as a MigrationResult, comparing by
 * both fields.
 */
package app.binding

import common.MigrationResult

/** A migrated config and the changes made to it. */
class Migrated(val changes: ArrayList<Change>, val content: String) : MigrationResult() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Migrated) return false
        return content == other.content && changes == other.changes
    }

    /**
     * Hashes the same two fields that equals compares, so equal instances share a hash code.
     */
    override fun hashCode(): Int = content.hashCode() * 31 + changes.hashCode()

    override fun toString(): String = "Migrated(content=$content, changes=$changes)"
}
