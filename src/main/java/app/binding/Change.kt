package app.binding

/** A migration change: the line number and the policy name. */
data class Change(val lineNumber: Int, val policyName: String)
