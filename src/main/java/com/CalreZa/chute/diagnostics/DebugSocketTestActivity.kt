package com.calreza.chute.diagnostics

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.state.ListAdapter2
import app.util.LocaleWrapper

/**
 * Diagnostic activity that closes as soon as it is created.
 */
class DebugSocketTestActivity : ComponentActivity() {

    /**
     * eventLog is created with the instance, before onCreate runs and finishes the activity.
     */
    private val eventLog = ListAdapter2()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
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
