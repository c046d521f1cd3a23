package app.license

/**
 * Holds the chosen keys, a bind flag, an optional account and the actions.
 */
data class ChutePassListResult(val keys: List<String>,
                               val bind: Boolean, val account: String?,
                               val actions: ChuteManageActions)
