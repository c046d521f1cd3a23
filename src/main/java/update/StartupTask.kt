/*
 * Collects startup helpers: the primary locale tag, prepared DataStore files under
 * firebaseSessions, activity navigation, and a session retention count whose first read may copy
 * settings from a legacy preferences file.
 */
package update

import android.content.Context
import android.content.Intent
import androidx.datastore.dataStoreFile
import com.calreza.chute.LicenseActivity
import storage.DataStoreFileChecks
import util.startActivityWithTransition
import java.io.File

object StartupTask {
    fun getSystemLanguageScope(context: Context): String {
        // Takes the first, highest-priority locale, e.g. "en-US".
        return context.resources.configuration.locales[0].toLanguageTag()
    }

    fun getLogConfigDataStoreFile(context: Context): File {
        val file = context.dataStoreFile("firebaseSessions/sessionConfigsDataStore.data")
        // Each file getter calls DataStoreFileChecks.prepare before handing the file back.
        DataStoreFileChecks.prepare(file)
        return file
    }

    fun getLogSessionDataStoreFile(context: Context): File {
        val file = context.dataStoreFile("firebaseSessions/sessionDataStore.data")
        DataStoreFileChecks.prepare(file)
        return file
    }

    fun navigateToLicense(context: Context) {
        context.startActivityWithTransition(Intent(context, LicenseActivity::class.java))
    }

    fun navigateToPrivacy(context: Context) {
        context.startActivityWithTransition(Intent(context, LicenseActivity::class.java))
    }

    fun getSessionRetentionCount(context: Context): Int {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
        // One-time copy of values from the legacy settings file that are not set yet.
        if (!preferences.getBoolean("migrated_from_legacy_settings", false)) {
            val legacyPreferences = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
            // An empty legacy file only sets the flag, so later calls skip this branch.
            if (legacyPreferences.all.isEmpty()) {
                preferences.edit().putBoolean("migrated_from_legacy_settings", true).apply()
            } else {
                val editor = preferences.edit()
                for ((key, value) in legacyPreferences.all) {
                    // Keys already present keep their current values; values of other types are
                    // skipped by the when.
                    if (preferences.contains(key)) continue
                    when (value) {
                        is String -> editor.putString(key, value)
                        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                    }
                }
                // The flag is written in the same editor as the copied values, so they are applied
                // together.
                editor.putBoolean("migrated_from_legacy_settings", true).apply()
            }
        }
        // Missing values default to 10; stored values are clamped, so 0 becomes 1 and 500 becomes
        // 200.
        return preferences.getInt("session_retention_count", 10).coerceIn(1, 200)
    }
}
