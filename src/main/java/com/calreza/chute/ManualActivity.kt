/*
 * Shows ManualScreen inside ChuteTheme, drawn edge to edge, with every resource lookup going
 * through the context that LocaleSettings builds.
 */
package com.calreza.chute

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.language.LocaleSettings
import app.ui.ManualScreen

class ManualActivity : ComponentActivity() {

    /**
     * This runs before onCreate, so the strings used inside setContent already come from the
     * localized resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ChuteTheme { ManualScreen() }
        }
    }
}
