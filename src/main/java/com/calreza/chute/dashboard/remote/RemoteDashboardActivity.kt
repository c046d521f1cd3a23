package com.calreza.chute.dashboard.remote

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import app.util2.remoteScreen
import com.calreza.chute.ChuteTheme
import config.SettingsStore
import remote.dashboard.ProfileStore
import app.language.LocaleSettings

/**
 * Remote dashboard mode activity.
 */
class RemoteDashboardActivity : ComponentActivity() {

    /**
     * The base context is wrapped before onCreate, so resources resolve through LocaleWrapper's
     * context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so the content is laid out behind the system
        // bars from the first frame.
        enableEdgeToEdge()

        setContent {
            ChuteTheme {
                remoteScreen(remember { SettingsStore(this) }, remember { ProfileStore(this) })
            }
        }
    }
}
