package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Manager.KLRunManager

/** `$environment`: the system, app and host facts a script may read, one member at a time. */
object KLSJSEnvironment {
    /** The member's value as JSON text, or null for a member that does not exist. */
    fun memberJSON(member: String): String? {
        val value: Any? = when (member) {
            "system" -> System.getProperty("os.name")
            "appVersion" -> KLSJSHostInfo.getAppVersion() ?: KLRunManager.getAppVersion()
            "surgeVersion" -> KLSJSHostInfo.getSurgeVersion()
            "language" -> KLSJSHostInfo.getLanguage() ?: java.util.Locale.getDefault().toLanguageTag()
            "deviceModel" -> KLSJSHostInfo.getDeviceModel()
            else -> return null
        }
        return KLSJSJSON.gson.toJson(value)
    }
}
