package app.convert

/**
 * One changed line of a migration.
 *
 * @param lineNumber line of the changed entry.
 * @param policyName policy named on that line.
 */
data class Change(val lineNumber: Int, val policyName: String)
