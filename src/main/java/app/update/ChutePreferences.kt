/*
 * Wraps one of two private SharedPreferences files, picked once at construction, and lets callers
 * store or clear the selected configuration file name in it.
 */
package app.update

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class ChutePreferences(
    context: Context,
    type: Int,
) {
    companion object {
        private const val TYPE_CONFIGURATION = 1

        private const val CONFIGURATION_PREF_NAME = "Chute_Configuration"
        private const val UPDATE_PREF_NAME = "Chute_Update"

        private const val SELECTED_CONFIG_FILE_NAME_KEY = "selected_configuration_file_name"
    }

    /**
     * Type 1 opens the configuration file; every other value, such as 0, opens the update file,
     * and the setter below writes to whichever was chosen.
     */
    val preferences: SharedPreferences =
        if (type == TYPE_CONFIGURATION) {
            context.applicationContext.getSharedPreferences(CONFIGURATION_PREF_NAME, Context.MODE_PRIVATE)
        } else {
            context.applicationContext.getSharedPreferences(UPDATE_PREF_NAME, Context.MODE_PRIVATE)
        }

    /**
     * Null, empty or whitespace-only names remove the key rather than storing it; edits are
     * applied asynchronously.
     */
    fun setSelectedConfigurationFileName(name: String?) {
        if (name.isNullOrBlank()) {
            preferences.edit { remove(SELECTED_CONFIG_FILE_NAME_KEY) }
        } else {
            preferences.edit { putString(SELECTED_CONFIG_FILE_NAME_KEY, name) }
        }
    }

}
