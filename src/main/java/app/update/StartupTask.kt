/*
 * Runs one of several startup jobs chosen by caseIndex when invoked, returning a locale tag, a
 * prepared data store file, Unit or a retention count. The default branch migrates legacy settings
 * once and then reads the clamped session retention count from the current settings file.
 */
package app.update

import android.content.Context
import androidx.core.content.edit
import androidx.datastore.dataStoreFile
import app.chute.license.QueueTask
import app.license.LicenseUiKt

class StartupTask(
    private val context: Context,
    private val caseIndex: Int,
) : () -> Any {
    companion object {
        private const val SETTINGS_PREF_NAME = "Chute_App_Settings"
        private const val LEGACY_SETTINGS_PREF_NAME = "MN_App_Settings"
        private const val SETTINGS_MIGRATED_FROM_LEGACY_KEY = "migrated_from_legacy_settings"
        private const val SESSION_RETENTION_COUNT_KEY = "session_retention_count"
        private const val DEFAULT_SESSION_RETENTION_COUNT = 10
        private const val MIN_SESSION_RETENTION_COUNT = 1
        private const val MAX_SESSION_RETENTION_COUNT = 200
    }

    override operator fun invoke(): Any =
        when (caseIndex) {
            // Only the first configured locale is used, for example "en-US".
            0 -> context.resources.configuration.locales[0].toLanguageTag()
            // Cases 1 and 2 resolve a data store file, pass it to QueueTask.prepare and return the
            // File itself.
            1 ->
                context.let { ctx ->
                    ctx.dataStoreFile("firebaseSessions/sessionConfigsDataStore.data").also(QueueTask::prepare)
                }

            2 ->
                context.let { ctx ->
                    ctx.dataStoreFile("firebaseSessions/sessionDataStore.data").also(QueueTask::prepare)
                }

            // Cases 3 and 4 differ only in the key passed to LicenseUiKt.show.
            3 -> {
                LicenseUiKt.show(context, "feature_note", null)
                Unit
            }

            4 -> {
                LicenseUiKt.show(context, "badge", null)
                Unit
            }

            else -> {
                val appContext = context.applicationContext
                val target =
                    appContext.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE)
                // Copies entries from the legacy preferences once, without overwriting existing keys.
                if (!target.getBoolean(SETTINGS_MIGRATED_FROM_LEGACY_KEY, false)) {
                    val legacy =
                        appContext.getSharedPreferences(LEGACY_SETTINGS_PREF_NAME, Context.MODE_PRIVATE)
                    // With nothing to copy, only the flag is set so later runs skip this check.
                    if (legacy.all.isEmpty()) {
                        target.edit { putBoolean(SETTINGS_MIGRATED_FROM_LEGACY_KEY, true) }
                    } else {
                        // Copying and setting the flag happen in one edit, so both are applied
                        // together.
                        target.edit {
                            for ((key, value) in legacy.all) {
                                // contains reads the stored target, not this pending edit, so
                                // values already in the target win.
                                if (target.contains(key)) continue
                                // Values of any other type are skipped; string sets keep only
                                // their String elements.
                                when (value) {
                                    is String -> putString(key, value)
                                    is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
                                    is Int -> putInt(key, value)
                                    is Long -> putLong(key, value)
                                    is Float -> putFloat(key, value)
                                    is Boolean -> putBoolean(key, value)
                                }
                            }
                            putBoolean(SETTINGS_MIGRATED_FROM_LEGACY_KEY, true)
                        }
                    }
                }
                // A missing key gives 10; a stored 0 becomes 1 and 500 becomes 200.
                target.getInt(
                    SESSION_RETENTION_COUNT_KEY,
                    DEFAULT_SESSION_RETENTION_COUNT,
                ).coerceIn(
                    MIN_SESSION_RETENTION_COUNT,
                    MAX_SESSION_RETENTION_COUNT,
                )
            }
        }
}
