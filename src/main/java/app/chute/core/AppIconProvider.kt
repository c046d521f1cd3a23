/*
 * Supplies app icons as PNG bytes, and app labels, for a package name by asking the Android
 * PackageManager, and keeps both in small LRU caches. Both lookups follow the same path. A blank
 * key returns null. A cache hit returns at once. Otherwise ApplicationInfo is resolved through the
 * flags overload on API 33+ or the int overload below it. Only successful results are cached.
 */
package app.chute.core

import android.graphics.Bitmap
import android.os.Build
import android.util.LruCache
import androidx.core.graphics.drawable.toBitmap
import com.CalreZa.KLNEKit.Manager.KLICONProvider
import com.calreza.chute.ChuteApplication
import android.content.pm.PackageManager
import java.io.ByteArrayOutputStream

internal class AppIconProvider(application: ChuteApplication) : KLICONProvider {
    private val packageManager = application.applicationContext.packageManager
    /**
     * Each cache holds up to 64 entries. Failed or empty lookups are never stored, so a missing
     * package is queried again on every call.
     */
    private val iconCache = LruCache<String, ByteArray>(64)
    private val labelCache = LruCache<String, String>(64)

    override fun iconDataForBundleId(bundleId: String): ByteArray? {
        val key = bundleId.ifBlank { return null }
        iconCache.get(key)?.let { return it }
        val bytes = runCatching {
            @Suppress("DEPRECATION")
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(key, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                packageManager.getApplicationInfo(key, 0)
            }
            // Every icon is drawn into a fixed 128x128 bitmap before lossless PNG encoding,
            // whatever the drawable's own size.
            val bitmap = info.loadIcon(packageManager).toBitmap(128, 128)
            ByteArrayOutputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.toByteArray()
            }
        }.getOrNull() ?: return null
        iconCache.put(key, bytes)
        return bytes
    }

    override fun labelForBundleId(bundleId: String): String? {
        val key = bundleId.ifBlank { return null }
        labelCache.get(key)?.let { return it }
        val label = runCatching {
            @Suppress("DEPRECATION")
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(key, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                packageManager.getApplicationInfo(key, 0)
            }
            // The label is trimmed, and an empty result is treated like a failure: null is
            // returned and nothing is cached.
            packageManager.getApplicationLabel(info).toString().trim()
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        labelCache.put(key, label)
        return label
    }
}
