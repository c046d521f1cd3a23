package app.binding

import common.MigrationResult

/** A refused migration with its reason. */
data class Refused(val reason: String) : MigrationResult()
