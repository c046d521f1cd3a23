package app.license

/** Why the licence banner shows, as resolveBannerStatus decides it for the stored record. */
enum class BannerStatus { NEEDS_UPGRADE, NEEDS_REFRESH, EXPIRES_SOON, CLOCK, OTHER_DEVICE, INVALID }
