package com.calreza.chute.diagnostics

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.language.LocaleSettings

/**
 * Diagnostic activity that closes as soon as it is created.
 */
class DebugSocketTestActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity finishes in onCreate, so it closes without ever showing UI.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
