package app.convert

import ui.ConvertOutcome

/**
 * A successful migration.
 *
 * @param content the migrated configuration text.
 * @param changes every changed line.
 */
data class Migrated(val content: String, val changes: ArrayList<Change>) : ConvertOutcome()
