/*
 * Shows the detail of one session run named by the RUN_ID intent extra, reading it through
 * SessionStore. It also offers a share method that sends plain text to the system chooser.
 */
package com.calreza.chute.session

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.language.LocaleSettings
import android.content.Intent
import app.session.SessionRecordsLoader
import app.session.SessionStore
import com.calreza.chute.R

/** The detail view of one session run. */
class SessionDetailActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which is still passed to readSession.
        val runId = intent.getStringExtra("com.calreza.chute.session.extra.RUN_ID").orEmpty()
        val store = SessionStore(this)
        val session = store.readSession(runId)
        enableEdgeToEdge()
        setContent {
            // The loader is built and invoked inside the setContent lambda, so each recomposition
            // of that lambda builds a new loader.
            SessionRecordsLoader(session, store, runId, this@SessionDetailActivity, 1)()
        }
    }

    /** Shares [text] (a record's detail or a log line); blank text opens no share sheet. */
    fun share(text: String) {
        if (text.isBlank()) return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Chute Session Detail")
            .putExtra(Intent.EXTRA_TEXT, text)
        // createChooser shows the picker every time, with a localized title.
        startActivity(Intent.createChooser(intent, getString(R.string.sess_share_chooser_title)))
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
