package com.calreza.chute.session

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.language.LocaleSettings
import sessions.SessionDetailContent
import app.session.SessionStore

/** The detail view of one session run. */
class SessionDetailActivity : ComponentActivity() {

    /**
     * Wrapping here applies the chosen locale before any resources are loaded.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id rather than null.
        val runId = intent.getStringExtra("com.calreza.chute.session.extra.RUN_ID").orEmpty()
        val store = SessionStore(this)
        // The session is read once in onCreate and is not reloaded on resume.
        val session = store.readSession(runId)
        enableEdgeToEdge()
        setContent {
            SessionDetailContent(
                session = session,
                store = store,
                runId = runId,
                resources = this@SessionDetailActivity.resources,
            )
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
