package app.license

/** A licence notice the home screen shows until it is resolved; stored as `pending_notice`. */
enum class LicenseNotice { CLOCK, NEEDS_UPGRADE, NEEDS_REFRESH }
