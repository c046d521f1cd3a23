package com.calreza.chute.diagnostics

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.language.LocaleSettings

/**
 * Diagnostic file manager entry point; it closes as soon as it is created.
 */
class DiagnosticFileManagerActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() here closes the activity before it is shown; only the context wrapping and
        // super.onCreate take effect.
        finish()
    }
}
