package com.calreza.chute

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import config.SettingsStore
import config.ThemeMode

/**
 * The app's Material 3 theme: the dark colour scheme when [darkTheme], else the light one. By default
 * the theme setting decides, and "follow system" the system's dark mode. The colours and the body
 * text are app/ui2's ThemeDefaults and TextDefaults.
 */
@Composable
fun ChuteTheme(darkTheme: Boolean = themeIsDark(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) {
            darkColorScheme(primary = Color(0xFF50B7FF), background = Color(0xFF121317), surface = Color(0xFF1C1F24))
        } else {
            lightColorScheme(primary = Color(0xFF1275D8), background = Color(0xFFEFEFF6))
        },
        // Its letter spacing is in sp: a text field's label moves between this style and bodySmall (0.4 sp),
        // and Compose can't blend em with sp.
        typography = Typography(bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.5.sp)),
        content = content,
    )
}

@Composable
private fun themeIsDark(): Boolean {
    val context = LocalContext.current
    return when (remember(context) { SettingsStore(context).themeMode }) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
}
