package config

/** The app's colour scheme: as the system has it, or always light, or always dark. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
