package app.navigation

import w4.SettingGroup

/**
 * An unchecked exception that keeps the offending fragment alongside its message.
 */
class FragmentReuseException(
    /**
     * Retrieve the [SettingGroup] that caused the error.
     */
    @JvmField val fragment: SettingGroup,
    message: String?
) : RuntimeException(message)
