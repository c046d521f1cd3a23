/*
 * Builds the database load message, choosing one of three texts by whether the file was found and
 * whether an earlier database is still open.
 */
package com.CalreZa.KLNEKit.Manager

import kotlin.jvm.internal.Ref

class DatabaseReadLog(
    private val found: Ref.BooleanRef,
    private val stillOpen: () -> Boolean,
    private val label: String,
    private val databasePaths: List<String>
) : () -> String {
    override fun invoke(): String {
        // Candidate paths are joined with " or ", so ["a.mmdb", "b.mmdb"] gives "a.mmdb or
        // b.mmdb".
        val joinedDatabasePaths = databasePaths.joinToString(" or ")
        // found is a shared Ref read when invoke runs, so the text follows its value at that
        // moment rather than at construction; stillOpen is only called when found is true.
        if (found.element && stillOpen.invoke()) {
            return "$label database at $joinedDatabasePaths could not be read; the $label database " +
                    "opened earlier stays in use"
        }
        if (found.element) {
            return "$label database at $joinedDatabasePaths could not be read; $label rules will not match"
        }
        // Reached only when found is false, whatever stillOpen would return.
        return "$label database not found at $joinedDatabasePaths; $label rules will not match"
    }
}
