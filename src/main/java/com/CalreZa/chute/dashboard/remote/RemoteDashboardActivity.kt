package com.calreza.chute.dashboard.remote

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import app.binding.ScreenContent
import app.util.LocaleWrapper

/**
 * Remote dashboard mode activity.
 */
class RemoteDashboardActivity : ComponentActivity() {

    /**
     * The base context is wrapped before onCreate, so resources resolve through LocaleWrapper's
     * context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so the content is laid out behind the system
        // bars from the first frame.
        enableEdgeToEdge()

        setContent {
            ScreenContent(context = this)
        }
    }
}
