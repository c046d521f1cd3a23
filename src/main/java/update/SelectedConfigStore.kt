/*
 * Persists one selected configuration file name in a SharedPreferences file chosen by the scope
 * argument.
 */
package update

import android.content.Context
import android.content.SharedPreferences

class SelectedConfigStore(context: Context, scope: Int) {
    /**
     * Scopes 1 and 2 get their own files; every other value shares the default update file.
     */
    val settings: SharedPreferences = when (scope) {
        1 -> context.applicationContext.getSharedPreferences("Chute_ManagedConfigurationUpdates", Context.MODE_PRIVATE)
        2 -> context.applicationContext.getSharedPreferences("Chute_Configuration", Context.MODE_PRIVATE)
        else -> context.applicationContext.getSharedPreferences("Chute_Update", Context.MODE_PRIVATE)
    }

    fun saveSelectedConfigFileName(configFileName: String?) {
        // Null, empty or whitespace-only names remove the key, so readSelectedConfigFileName then
        // returns null.
        if (configFileName.isNullOrBlank()) {
            settings.edit().remove("selected_configuration_file_name").apply()
        } else {
            settings.edit().putString("selected_configuration_file_name", configFileName).apply()
        }
    }

    fun readSelectedConfigFileName(): String? = settings.getString("selected_configuration_file_name", null)
}
