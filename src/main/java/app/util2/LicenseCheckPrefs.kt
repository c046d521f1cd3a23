/*
 * Opens the private license launch-check preference file and records the time and key id of the
 * last answer.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences

object LicenseCheckPrefs {

    @JvmStatic
    fun getLicensePrefs(context: Context): SharedPreferences {
        val prefs = context.applicationContext.getSharedPreferences("chute_license_launch_check", 0)
        return prefs
    }

    @JvmStatic
    fun saveLastAnswer(prefs: SharedPreferences, keyId: String, nowMillis: Long) {
        // A blank keyId writes nothing, leaving any earlier pair untouched.
        if (keyId.isBlank()) return
        prefs.edit()
            .putLong("last_answer_millis", nowMillis)
            .putString("last_answer_key_id", keyId)
            .apply()
    }
}
