/*
 * Builds the identifier, name, model and OS label sent with licence requests, caching both the
 * identifier and the whole profile per process. The identifier is resolved in a fixed order. It
 * uses a stored legacy ID of 32 hex chars, then an HMAC of a usable ANDROID_ID, then the last
 * ANDROID_ID-derived ID recorded on disk, then a persisted random ID. Files live in
 * noBackupFilesDir and are written through a temp file and a rename.
 */
package app.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Supplies and caches the device identifiers sent with licence requests. */
internal object DeviceIdentity {
    @Volatile
    var deviceIdCache: String? = null
        private set

    /** Cache the (synchronous) Build/ANDROID_ID reads once per process. */
    @Volatile
    private var deviceInfoCache: DeviceProfile? = null

    /**
     * Matches exactly 32 lowercase hex digits, the form produced both by the random generator and
     * by truncating the HMAC.
     */
    private val deviceIdPattern = Regex("[0-9a-f]{32}")

    /** ANDROID_ID values that are not accepted as identifying a device. */
    private val invalidAndroidIds = setOf(
        "9774d56d682e549c",
        "unknown",
        "0",
        "0000000000000000",
    )

    /**
     * Collects the identifying and descriptive fields for this device. The name and model may be
     * empty strings. The identifier comes from a persisted legacy ID, else from a usable
     * ANDROID_ID, else from a persisted random ID. The result is cached after the first call, and
     * the identifier is resolved under a lock.
     */
    fun getDeviceInfo(context: Context): DeviceProfile {
        // Once cached, the profile never changes in this process, even if the device name is later
        // edited.
        deviceInfoCache?.let { return it }
        val appContext = context.applicationContext ?: context
        val deviceId = deviceIdCache ?: synchronized(this) {
            deviceIdCache ?: run {
                val idContext = appContext.applicationContext ?: appContext
                val androidId = runCatching {
                    Settings.Secure.getString(idContext.contentResolver, Settings.Secure.ANDROID_ID)
                }.getOrNull()
                resolveDeviceId(
                    dir = idContext.noBackupFilesDir,
                    androidId = androidId,
                )
            }.also { deviceIdCache = it }
        }

        // Prefer the user-chosen device name, then fall back to the model.
        val rawName = runCatching {
            Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVICE_NAME)
        }.getOrNull().orEmpty().trim()
        val name = rawName.ifEmpty { buildModel(Build.MODEL) }

        val manufacturer = buildModel(Build.MANUFACTURER)
        val modelRaw = buildModel(Build.MODEL)
        // For example, manufacturer "google" and model "Pixel 8" give "Google Pixel 8". An empty
        // manufacturer gives the model alone, and an empty model gives "Google".
        val model = if (manufacturer.isEmpty()) {
            modelRaw
        } else if (modelRaw.isEmpty()) {
            manufacturer.replaceFirstChar { it.uppercaseChar() }
        } else if (modelRaw.lowercase(Locale.US).startsWith(manufacturer.lowercase(Locale.US))) {
            // Model already includes the brand (e.g. "Samsung Galaxy S21"), use it verbatim.
            modelRaw
        } else {
            val prettyManufacturer = manufacturer.replaceFirstChar { it.uppercaseChar() }
            "$prettyManufacturer $modelRaw"
        }

        // Release "14" gives "Android 14", and a missing release gives just "Android".
        val os = buildModel(Build.VERSION.RELEASE)
            .let { if (it.isEmpty()) "Android" else "Android $it" }

        return DeviceProfile(deviceId, name, model, os).also { deviceInfoCache = it }
    }

    private fun resolveDeviceId(dir: File, androidId: String?): String {
        val legacyId = runCatching {
            File(dir, "chute_licence_device_id").readText().trim()
        }.getOrNull()?.takeIf { it.matches(deviceIdPattern) }
        if (legacyId != null) return "android:$legacyId"
        if (androidId.isUsableAndroidId()) {
            val id = stableAndroidIdDeviceId(androidId)
            // The seen file is rewritten only when its content differs, so repeated resolutions do
            // not touch the disk.
            if (readSeenDeviceId(dir) != id) {
                runCatching {
                    dir.mkdirs()
                    val temp = File(dir, "chute_licence_device_id_seen.tmp")
                    temp.writeText(id)
                    // If the rename fails, the ID is written directly and the temp file is
                    // removed. runCatching swallows any I/O error, so the ID is still returned.
                    if (!temp.renameTo(File(dir, "chute_licence_device_id_seen"))) {
                        File(dir, "chute_licence_device_id_seen").writeText(id)
                        temp.delete()
                    }
                }
            }
            return id
        }
        // When ANDROID_ID is unusable now, the last ID derived from it is reused, so the device
        // keeps that identity.
        readSeenDeviceId(dir)?.let { return it }

        val file = File(dir, "chute_licence_device_id")
        // 16 random bytes become 32 hex digits, which match deviceIdPattern when read back. A
        // stored file that fails the pattern is replaced.
        val id = runCatching { file.readText().trim() }.getOrNull()
            ?.takeIf { it.matches(deviceIdPattern) }
            ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
                .also { generated ->
                    runCatching {
                        dir.mkdirs()
                        val temporary = File(dir, "chute_licence_device_id.tmp")
                        temporary.writeText(generated)
                        if (!temporary.renameTo(file)) {
                            file.writeText(generated)
                            temporary.delete()
                        }
                    }
                }
        return "android:$id"
    }

    /**
     * HMAC-SHA256 yields 32 bytes, or 64 hex digits. take(32) keeps the first 16 bytes so the
     * result passes the pattern check in readSeenDeviceId.
     */
    private fun stableAndroidIdDeviceId(androidId: String?): String {
        val normalized = androidId?.trim().orEmpty()
        check(androidId.isUsableAndroidId()) { "a usable ANDROID_ID needs no fallback" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(
            SecretKeySpec(
                "com.example.chute/licence-device-id/v1".toByteArray(Charsets.UTF_8),
                "HmacSHA256",
            ),
        )
        // The input is trimmed first, so surrounding whitespace does not change the ID.
        val hash = mac.doFinal(normalized.toByteArray(Charsets.UTF_8))
        return "android:" + hash.joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun String?.isUsableAndroidId(): Boolean {
        val trimmed = this?.trim().orEmpty()
        // Blank values and any listed value, compared without case, are rejected.
        return trimmed.isNotEmpty() && trimmed.lowercase(Locale.US) !in invalidAndroidIds
    }

    private fun readSeenDeviceId(dir: File): String? =
        runCatching { File(dir, "chute_licence_device_id_seen").readText().trim() }
            .getOrNull()
            ?.takeIf { it.startsWith("android:") && it.removePrefix("android:").matches(deviceIdPattern) }

    /** Build fields may be null. */
    private fun buildModel(value: String?): String = value.orEmpty().trim()
}
