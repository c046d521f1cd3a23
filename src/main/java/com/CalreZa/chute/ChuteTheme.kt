package com.calreza.chute

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import config.SettingsStore
import config.ThemeMode

/**
 * The app's Material 3 theme: the dark colour scheme when [darkTheme], else the light one. By default
 * the theme setting decides, and "follow system" the system's dark mode.
 */
@Composable
fun ChuteTheme(darkTheme: Boolean = themeIsDark(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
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
