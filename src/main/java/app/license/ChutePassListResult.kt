package app.license

/**
 * Holds the chosen keys, a bind flag, an optional account and the actions, with the account's
 * activated devices and whether the account may only be viewed here.
 */
data class ChutePassListResult(val keys: List<String>,
                               val bind: Boolean, val account: String?,
                               val actions: ChuteManageActions,
                               val devices: List<ChuteActivatedLicense> = emptyList(),
                               val readOnly: Boolean = false)
