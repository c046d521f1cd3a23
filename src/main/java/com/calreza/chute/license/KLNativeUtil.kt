package com.calreza.chute.license

import app.license.LicenseState
import app.license.NativeVerifyResult

/**
 * Thin JNI surface over `libklnative`.
 *
 * If the native library fails to load, every call into it throws; [available]
 * and [loadError] report the load state.
 */
object KLNativeUtil {

    @Volatile
    private var loadError: Throwable? = null

    /** Whether the native library loaded successfully. */
    val available: Boolean get() = loadError == null

    /** The load failure, if any. */
    fun loadError(): Throwable? = loadError

    /**
     * A load failure is captured rather than thrown, so the object still initializes. Each later
     * native call fails in ensureLoaded with this error as the cause.
     */
    init {
        loadError = runCatching { System.loadLibrary("klnative") }
            .exceptionOrNull()
    }

    /** Product id held by the native layer. */
    fun defaultProductId(): String = obfuscatedString(STRING_DEFAULT_PRODUCT_ID)

    /** License API base URL held by the native layer. */
    fun licenseApiBaseUrl(): String = obfuscatedString(STRING_LICENSE_API_BASE_URL)

    /** Current app license preferences name held by the native layer. */
    fun licensePreferencesName(): String = obfuscatedString(STRING_LICENSE_PREFERENCES)

    /** Legacy license preferences name held by the native layer. */
    fun legacyLicensePreferencesName(): String = obfuscatedString(STRING_LEGACY_LICENSE_PREFERENCES)

    /** Integrity-protected paths, decoded from the native layer. */
    fun integrityProtectedPaths(): Set<String> =
        (STRING_INTEGRITY_PATH_FIRST..STRING_INTEGRITY_PATH_LAST)
            .map { index -> obfuscatedString(index) }
            .toSet()

    /**
     * Computes the native value for [payload], encoded as UTF-8.
     *
     * Throws if the native layer is unavailable — callers must check
     * [available] first.
     */
    fun compute(payload: String): String {
        ensureLoaded()
        return nativeCompute(payload.toByteArray(Charsets.UTF_8))
    }

    /** Verifies a signed licence string on-device. */
    fun verifyLicense(
        certificate: String,
        checkExpiry: Boolean,
        packageName: String?,
        signature: String?,
        issuedAtEpochSeconds: Long,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L
    ): NativeVerifyResult {
        ensureLoaded()
        // The native side writes two outputs here: index 0 holds the state code and index 1 the
        // period end in epoch seconds.
        val expiryBox = LongArray(2)
        val scheduleJson = nativeVerifyLicense(
            certificate.toByteArray(Charsets.UTF_8),
            checkExpiry,
            packageName,
            signature,
            issuedAtEpochSeconds,
            nowEpochSeconds,
            expiryBox
        )
        // A code that matches no LicenseState becomes INVALID.
        val state = LicenseState.values().find { it.code == expiryBox[0].toInt() }
            ?: LicenseState.INVALID
        // A null array from native becomes a null scheduleJson; non-null bytes are decoded as
        // UTF-8.
        return NativeVerifyResult(
            state = state,
            scheduleJson = scheduleJson?.toString(Charsets.UTF_8),
            periodEndEpochSeconds = expiryBox[1]
        )
    }

    /**
     * Compares the running APK's signing-certificate digest with the expected
     * digest through the native layer.
     *
     * A blank [expectedSha256] short-circuits to `true`. Otherwise calls into
     * [nativeVerifyApkSignature], which throws if the native layer is unavailable.
     */
    fun verifyApkSignature(actualSha256: String, expectedSha256: String): Boolean {
        if (expectedSha256.isBlank()) return true
        ensureLoaded()
        return nativeVerifyApkSignature(actualSha256, expectedSha256)
    }

    // Status codes
    const val RECORD_MALFORMED = 16
    const val RECORD_INTERNAL_ERROR = 17

    /** Verifies a signed licence record on-device. */
    fun verifyLicenseRecord(
        record: String,
        userId: String?,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000L
    ): Int {
        // The Int from native is returned unchanged. RECORD_MALFORMED and RECORD_INTERNAL_ERROR
        // are the codes named here.
        ensureLoaded()
        return nativeVerifyLicenseRecord(record, userId, nowEpochSeconds)
    }

    // ---- JNI ----

    @JvmStatic
    private external fun nativeVerifyLicense(
        certificate: ByteArray,
        checkExpiry: Boolean,
        packageName: String?,
        signature: String?,
        issuedAtEpochSeconds: Long,
        nowEpochSeconds: Long,
        periodEndOut: LongArray
    ): ByteArray?

    @JvmStatic
    private external fun nativeVerifyLicenseRecord(
        record: String,
        userId: String?,
        nowEpochSeconds: Long
    ): Int

    @JvmStatic
    private external fun nativeVerifyApkSignature(actualSha256: String, expectedSha256: String): Boolean

    @JvmStatic
    private external fun nativeGetObfuscatedString(id: Int): String?

    @JvmStatic
    private external fun nativeCompute(payload: ByteArray): String

    /**
     * Every string accessor passes through here. It throws IllegalStateException when the library
     * is missing, and IllegalArgumentException when native returns null for the id.
     */
    private fun obfuscatedString(id: Int): String {
        ensureLoaded()
        return requireNotNull(nativeGetObfuscatedString(id)) {
            "Native application string is unavailable"
        }
    }

    /**
     * loadError is read once into a local, so the check and the thrown cause use the same value.
     */
    private fun ensureLoaded() {
        val error = loadError
        if (error != null) {
            throw IllegalStateException("libklnative is unavailable", error)
        }
    }

    /**
     * Each accessor is bound to one of these ids, so changing a value changes which native string
     * it returns.
     */
    private const val STRING_LICENSE_API_BASE_URL = 0

    /**
     * integrityProtectedPaths reads the inclusive range 1..5, which is five ids. Equal strings
     * collapse into one entry of the Set.
     */
    private const val STRING_INTEGRITY_PATH_FIRST = 1

    private const val STRING_INTEGRITY_PATH_LAST = 5

    private const val STRING_DEFAULT_PRODUCT_ID = 6

    private const val STRING_LICENSE_PREFERENCES = 7

    private const val STRING_LEGACY_LICENSE_PREFERENCES = 8
}
