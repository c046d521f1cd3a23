/*
 * Shows the session list screen: the base context is wrapped with the app's locale settings, and
 * onCreate enables edge-to-edge drawing before handing this activity to SessionListRoute.
 */
package com.calreza.chute.session

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.language.LocaleSettings

/** The edge-to-edge screen listing sessions. */
class SessionListActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { SessionListRoute(this) }
    }
}
