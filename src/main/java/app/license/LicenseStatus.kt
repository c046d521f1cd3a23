package app.license

/** The status of the stored licence record. Only PRO opens Pro features. */
enum class LicenseStatus { FREE, PRO, EXPIRED, CLOCK_ANOMALY, DEVICE_MISMATCH, UNKNOWN, REVOKED, SEATS_FULL, OTHER_DEVICE }
