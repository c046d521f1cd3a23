/*
 * Keeps the app's chosen display language in shared preferences and applies it. On Android 13 and
 * later the choice is handed to the system LocaleManager and read back from it. On older versions
 * the stored tag is what counts, and createLocalizedContext must wrap a context so its resources
 * load in that locale. Every tag passes through resolveLanguageTag, so only a supported tag or
 * "system" is stored or returned. Each public entry point first copies keys from the legacy
 * preferences file once.
 */
package app.language

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import com.CalreZa.KLNEKit.JavaScript.KLSJSHostInfo

import java.util.Locale

object LocaleSettings {

    /**
     * Order matters because findSupportedLanguage returns the first match. Every tag is a bare
     * language code, so regional variants collapse onto these entries.
     */
    val supportedLanguages = listOf(
        AppLanguage("en", "English", "US"),
        AppLanguage("zh", "简体中文", "CN"),
        AppLanguage("ja", "日本語", "JP"),
        AppLanguage("ko", "한국어", "KR"),
        AppLanguage("de", "Deutsch", "DE"),
        AppLanguage("th", "ไทย", "TH"),
        AppLanguage("ru", "Русский", "RU"),
        AppLanguage("fr", "Français", "FR"),
    )

    /**
     * 设置应用语言
     */
    fun setAppLanguage(activity: Activity, languageTag: String) {
        // Unsupported tags become "system". For example, "es" maps to "system" and "en-GB" maps to
        // "en".
        val normalizedLanguageTag = resolveLanguageTag(languageTag)
        val appContext = activity.applicationContext

        // 迁移旧设置
        val newPrefs = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
        // A one-time copy guarded by a flag. Once the flag is set, the legacy file is not read
        // again.
        if (!newPrefs.getBoolean("migrated_from_legacy_settings", false)) {
            val oldPrefs = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
            // There is nothing to copy, so only the flag is written.
            if (oldPrefs.all.isEmpty()) {
                newPrefs.edit().putBoolean("migrated_from_legacy_settings", true).apply()
            } else {
                val editor = newPrefs.edit()
                for ((key, value) in oldPrefs.all) {
                    // Keys already present in the new file win over legacy values.
                    if (newPrefs.contains(key)) continue
                    // Value types outside these six are skipped. Set elements that are not strings
                    // are dropped.
                    when (value) {
                        is String -> editor.putString(key, value)
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                    }
                }
                // The flag is applied in the same edit as the copied values.
                editor.putBoolean("migrated_from_legacy_settings", true).apply()
            }
        }

        // Stored on every version, though getAppLanguage reads it back only below Android 13.
        newPrefs.edit().putString("app_language_tag", normalizedLanguageTag.trim().ifBlank { "system" }).apply()

        // On Android 13 and later the system applies the change itself, so this branch does not
        // call recreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val localeManager = activity.getSystemService(LocaleManager::class.java)
            // An empty list clears the per-app override so the app follows the device language. A
            // null LocaleManager leaves the setting unchanged.
            localeManager?.applicationLocales = if (normalizedLanguageTag == "system") {
                LocaleList.getEmptyLocaleList()
            } else {
                LocaleList.forLanguageTags(normalizedLanguageTag)
            }
        } else {
            // Older versions have no system per-app locale, so the activity is recreated. The
            // stored tag takes effect only where createLocalizedContext wraps the context.
            activity.recreate()
        }
    }

    /**
     * 获取当前应用语言
     */
    fun getAppLanguage(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val localeManager = context.getSystemService(LocaleManager::class.java)
            val applicationLocales = localeManager?.applicationLocales ?: LocaleList.getEmptyLocaleList()

            // Only the first locale of the list is considered. For example, [zh-TW, en] gives
            // "zh".
            if (!applicationLocales.isEmpty) {
                val locale = applicationLocales[0]
                // A locale whose language is not in supportedLanguages reports "system".
                findSupportedLanguage(locale) ?: "system"
            } else {
                "system"
            }
        } else {
            val appContext = context.applicationContext

            // 迁移旧设置
            val newPrefs = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
            // The same one-time legacy copy as in setAppLanguage, so a read before any write still
            // sees legacy values.
            if (!newPrefs.getBoolean("migrated_from_legacy_settings", false)) {
                val oldPrefs = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
                if (oldPrefs.all.isEmpty()) {
                    newPrefs.edit().putBoolean("migrated_from_legacy_settings", true).apply()
                } else {
                    val editor = newPrefs.edit()
                    for ((key, value) in oldPrefs.all) {
                        if (newPrefs.contains(key)) continue
                        when (value) {
                            is String -> editor.putString(key, value)
                            is Int -> editor.putInt(key, value)
                            is Long -> editor.putLong(key, value)
                            is Float -> editor.putFloat(key, value)
                            is Boolean -> editor.putBoolean(key, value)
                            is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                        }
                    }
                    editor.putBoolean("migrated_from_legacy_settings", true).apply()
                }
            }

            // Re-resolving maps a stored tag that is not in supportedLanguages to "system".
            resolveLanguageTag(
                newPrefs.getString("app_language_tag", "system") ?: "system"
            )
        }
    }

    /**
     * 查找受支持的语言标签
     */
    fun findSupportedLanguage(locale: Locale): String? {
        // The first pass is an exact tag match. It only hits when the locale has no region or
        // script, as with "ja".
        supportedLanguages.firstOrNull { it.tag == locale.toLanguageTag() }?.let { return it.tag }
        // The second pass matches on language only, so "zh-Hant-TW" and "zh-CN" both give "zh".
        supportedLanguages.firstOrNull { Locale.forLanguageTag(it.tag).language == locale.language }?.let { return it.tag }
        return null
    }

    fun resolveLanguageTag(languageTag: String): String {
        // Blank input and the literal "system" return early without parsing.
        if (languageTag.isBlank() || languageTag == "system") return "system"
        // A malformed tag parses to a locale with an empty language, matches nothing, and falls
        // back to "system".
        return findSupportedLanguage(Locale.forLanguageTag(languageTag)) ?: "system"
    }

    /**
     * 创建本地化上下文
     */
    fun createLocalizedContext(context: Context): Context {
        // On Android 13 and later, LocaleManager already localizes resources, so the context is
        // returned as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context

        val appContext = context.applicationContext

        // 迁移旧设置
        val newPrefs = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
        // The same one-time legacy copy, since this may run before either of the other methods.
        if (!newPrefs.getBoolean("migrated_from_legacy_settings", false)) {
            val oldPrefs = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
            if (oldPrefs.all.isEmpty()) {
                newPrefs.edit().putBoolean("migrated_from_legacy_settings", true).apply()
            } else {
                val editor = newPrefs.edit()
                for ((key, value) in oldPrefs.all) {
                    if (newPrefs.contains(key)) continue
                    when (value) {
                        is String -> editor.putString(key, value)
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                    }
                }
                editor.putBoolean("migrated_from_legacy_settings", true).apply()
            }
        }

        val languageTag = resolveLanguageTag(
            newPrefs.getString("app_language_tag", "system") ?: "system"
        )

        // Following the device language needs no wrapped configuration.
        if (languageTag == "system") return context

        val locale = Locale.forLanguageTag(languageTag)
        // Changes the process-wide default locale, so anything using Locale.getDefault afterwards
        // sees the chosen language.
        Locale.setDefault(locale)

        // 将当前默认语言同步给 JS 宿主信息，空或 "und" 视为未知
        val effectiveLanguageTag = LocaleList.getDefault()
            .takeUnless { it.isEmpty }
            ?.get(0)
            ?.toLanguageTag()
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        // Runs on every call that reaches this point, so the JS host info is updated each time a
        // context is wrapped.
        KLSJSHostInfo.setLanguage(effectiveLanguageTag)

        // Copies the current configuration so that only the locale and layout direction differ.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)

        // Returns a new context whose resources use the chosen locale. The context passed in keeps
        // its own configuration.
        return context.createConfigurationContext(config)
    }
}
