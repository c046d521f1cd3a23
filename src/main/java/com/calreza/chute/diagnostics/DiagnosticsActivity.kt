package com.calreza.chute.diagnostics

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import app.diagnostics.DiagnosticCategory
import app.language.LocaleSettings

class DiagnosticsActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is matched against each category's label rather than the enum name, and the
        // first match wins.
        val type = intent.getStringExtra("com.calreza.chute.diagnostics.extra.TYPE")
        // Unknown or missing types fall back to the network category
        val diagnosticCategory = DiagnosticCategory.values()
            .firstOrNull { it.label == type }
            ?: DiagnosticCategory.NETWORK

        // Edge-to-edge is enabled before setContent, so the Compose content draws behind the
        // system bars.
        enableEdgeToEdge()
        setContent {
            DiagnosticsScreen(this, diagnosticCategory)
        }
    }
}
