package app.license

/** What verifying a certificate found; [code] is the value the native verifier reports. */
enum class LicenseState(val code: Int) {
    VALID(0),
    NEEDS_UPGRADE(1),
    EXPIRED(2),
    NO_VERIFIED_TIME(3),
    ANOTHER_DEVICE(4),
    INVALID(5),
}
