package config

/** What the launcher shortcut does. */
enum class QuickActionMode { VPN_TOGGLE }
