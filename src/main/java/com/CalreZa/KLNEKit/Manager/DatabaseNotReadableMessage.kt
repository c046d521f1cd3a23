package com.CalreZa.KLNEKit.Manager

import kotlin.jvm.internal.Ref

/**
 * Reports a database that could not be found or could not be read.
 *
 * @param found      Whether a database file was found at one of the paths.
 * @param stillOpen  Whether the database opened earlier is still in use.
 */
internal class DatabaseNotReadableMessage(
    private val found: Ref.BooleanRef,
    private val stillOpen: () -> Boolean,
    private val label: String,
    private val databasePaths: List<String>,
) : () -> String {
    /**
     * stillOpen is called only when found is true. Both are read when the message is built, not at
     * construction.
     */
    override fun invoke(): String =
        when {
            // Paths are joined with " or ", so ["a", "b"] prints as "a or b".
            found.element && stillOpen() ->
                "$label database at ${databasePaths.joinToString(" or ")} could not be read; the $label database opened earlier stays in use"

            found.element ->
                "$label database at ${databasePaths.joinToString(" or ")} could not be read; $label rules will not match"

            else ->
                "$label database not found at ${databasePaths.joinToString(" or ")}; $label rules will not match"
        }
}
