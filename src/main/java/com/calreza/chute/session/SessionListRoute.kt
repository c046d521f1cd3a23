package com.calreza.chute.session

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.session.SessionStore
import app.ui3.SessionComposables
import com.calreza.chute.ChuteTheme

/**
 * The runs of the tunnel, newest first, read once when the screen opens; a tap opens the run's detail,
 * delete (confirmed; not while it runs) removes its folder.
 */
@Composable
fun SessionListRoute(activity: SessionListActivity) {
    val store = remember { SessionStore(activity) }
    val sessions = remember { mutableStateOf(store.listSessions()) }
    ChuteTheme {
        SessionComposables.renderSessionList(
            sessions.value,
            onClick = { session ->
                activity.startActivity(
                    Intent(activity, SessionDetailActivity::class.java)
                        .putExtra("com.calreza.chute.session.extra.RUN_ID", session.runId),
                )
            },
            onDelete = { session ->
                store.sessionDir(session.runId).deleteRecursively()
                sessions.value = store.listSessions()
            },
        )
    }
}
