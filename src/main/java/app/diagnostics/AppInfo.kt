/*
 * Immutable record of one installed app's label, package, icon and system flag.
 */
package app.diagnostics

import android.graphics.drawable.Drawable

data class AppInfo(
    val appName: String,
    val packageName: String,
    val icon: Drawable,
    val isSystemApp: Boolean
)
