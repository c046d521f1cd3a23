package com.calreza.chute

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.language.LocaleSettings
import app.ui5.AcknowledgementsScreen

/** Lists the libraries the app is built on, with their licences (opened from the settings' About group). */
class AcknowledgementsActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { ChuteTheme { AcknowledgementsScreen() } }
    }
}
