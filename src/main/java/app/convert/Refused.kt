package app.convert

import ui.ConvertOutcome

/**
 * A refused migration.
 *
 * @param reason why nothing was migrated.
 */
data class Refused(val reason: String) : ConvertOutcome()
