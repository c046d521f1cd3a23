package config

/** Which apps the system VPN carries: all, only the selected ones, or all but the selected ones. */
enum class AppListMode { ALL_APPS, ONLY_SELECTED, EXCLUDE_SELECTED }
