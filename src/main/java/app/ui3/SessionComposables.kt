/*
 * Draws the session history screen and a small upload/download traffic readout with Jetpack
 * Compose, and provides two plain helpers: a timestamp formatter and a recursive array-aware
 * string builder. The list screen owns the only UI state here: which session is waiting for delete
 * confirmation and whether the running-session notice is visible. Each row reports clicks and
 * delete taps upward, and the list decides whether to confirm or refuse the delete. Only a
 * confirmed dialog reaches the caller's onDelete. The traffic summary lays out two stat columns;
 * each reads its State value during composition, so it recomposes when that value changes.
 */
package app.ui3

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R
import app.diagnostics.NetworkUtils
import org.slf4j.helpers.Reporter
import app.session.ChuteSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

object SessionComposables {
    @Composable
    fun renderSessionList(
        sessions: List<ChuteSession>,
        onClick: (ChuteSession) -> Unit,
        onDelete: (ChuteSession) -> Unit
    ) {
        // Null when no back-press owner is provided; the back arrow then does nothing, because the
        // call below is null-safe.
        val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        // session waiting for delete confirmation
        val pendingDelete = remember { mutableStateOf<ChuteSession?>(null) }
        // Set instead of pendingDelete when the tapped session is running, so a running session
        // never reaches the confirmation dialog or onDelete.
        val showRunningNotice = remember { mutableStateOf(false) }
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Column(
                modifier =
                    Modifier.fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { backDispatcher?.onBackPressed() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(
                        stringResource(R.string.sess_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // An empty list shows a fixed placeholder card instead of an empty LazyColumn.
                if (sessions.isEmpty()) {
                    renderEmptyHistory()
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Each row's own delete callback is replaced here, so the caller's
                        // onDelete is never called directly from a row tap.
                        items(sessions) { session ->
                            SessionComposables.renderSessionItem(session, onClick) {
                                // Exact, case-sensitive match on "running", the same test the row
                                // uses for its highlight; any other status, including null, goes
                                // on to confirmation.
                                if (it.status == "running") {
                                    showRunningNotice.value = true
                                } else {
                                    pendingDelete.value = it
                                }
                            }
                        }
                    }
                }
            }
            // Copied into a local val so the null check smart-casts it and the dialog lambdas keep
            // this session even after the state is cleared.
            val selected = pendingDelete.value
            if (selected != null) {
                // Placed inside the Box after the Column, so it composes over the list;
                // dismissing, cancelling and confirming all clear pendingDelete, which removes the
                // dialog on the next recomposition.
                AlertDialog(
                    onDismissRequest = { pendingDelete.value = null },
                    confirmButton = {
                        TextButton(onClick = {
                            onDelete(selected)
                            pendingDelete.value = null
                        }) {
                            Text(stringResource(R.string.sess_delete), color = MaterialTheme.colorScheme.error)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { pendingDelete.value = null }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    },
                    title = { Text(stringResource(R.string.sess_delete)) },
                    text = { Text(selected.runId) }
                )
            }
            // Only an OK button is offered, so this dialog can only be closed and never deletes
            // anything.
            if (showRunningNotice.value) {
                AlertDialog(
                    onDismissRequest = { showRunningNotice.value = false },
                    confirmButton = {
                        TextButton(onClick = { showRunningNotice.value = false }) {
                            Text(stringResource(android.R.string.ok))
                        }
                    },
                    title = { Text(stringResource(R.string.sess_delete)) },
                    text = { Text(stringResource(R.string.sess_title)) }
                )
            }
        }
    }

    @Composable
    fun renderSessionItem(
        session: ChuteSession,
        onClick: (ChuteSession) -> Unit,
        onDelete: (ChuteSession) -> Unit
    ) {
        // Drives both the tinted background and the stronger border; every other status gets the
        // neutral surface colours.
        val running = session.status == "running"
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        if (running) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                        else MaterialTheme.colorScheme.surface
                    )
                    .border(
                        1.dp,
                        if (running) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                        else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                        RoundedCornerShape(18.dp)
                    )
                    .clickable { onClick(session) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column all width left over after the delete label, which
            // keeps the label pinned to the end and lets long lines ellipsize.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    SessionComposables.formatTimestamp(session.startedAt),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // A null status becomes empty and a null or blank configuration name becomes "--";
                // for example status "stopped" with no configuration gives "STOPPED  --".
                // Locale.ROOT keeps the upper-casing the same on every device locale.
                Text(
                    session.status.orEmpty().uppercase(Locale.ROOT) + "  " +
                        (if (session.configurationName.isNullOrBlank()) "--" else session.configurationName),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    session.runId,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Text(
                stringResource(R.string.sess_delete),
                modifier = Modifier.clickable { onDelete(session) },
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    @Composable
    fun renderTrafficSummary(modifier: Modifier, uploadValue: State<Long>, downloadValue: State<Long>) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Upload passes true and download passes false, so the upload column is centred and
            // the download column is start-aligned.
            renderStatRow(Modifier, stringResource(R.string.main_traffic_upload), uploadValue, true)
            Spacer(modifier = Modifier.width(30.dp))
            // vertical divider between the two values
            Column(modifier = Modifier.width(2.dp).height(40.dp).background(Color.White)) {}
            Spacer(modifier = Modifier.width(30.dp))
            renderStatRow(Modifier, stringResource(R.string.main_traffic_download), downloadValue, false)
        }
    }

    @Composable
    fun renderStatRow(modifier: Modifier = Modifier, title: String, value: State<Long>, isRate: Boolean = true) {
        val color = Color.White
        // [0] is the number, [1] the unit
        val display = NetworkUtils.formatBytes(value.value, false)
        Column(
            modifier = modifier,
            horizontalAlignment = if (isRate) Alignment.CenterHorizontally else Alignment.Start
        ) {
            Text(title, color = color, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.Bottom) {
                // The number is drawn large and the unit small, bottom-aligned with a 4 dp lift,
                // so both sit on roughly the same baseline.
                Text(display[0], color = color, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    display[1],
                    modifier = Modifier.padding(start = 2.dp, bottom = 4.dp),
                    color = color,
                    fontSize = 11.sp
                )
            }
        }
    }

    @Composable
    fun renderEmptyHistory() {
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                        RoundedCornerShape(18.dp)
                    ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                stringResource(R.string.sess_empty_history),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
    }

    /**
     * Expects epoch milliseconds, as taken by Date(Long); zero and negative values are treated as
     * unset and shown as "--".
     */
    fun formatTimestamp(timestamp: Long): String {
        return if (timestamp <= 0L) {
            "--"
        } else {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between callers. Locale.US fixes the digits and the output uses the device's default
            // time zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(timestamp))
        }
    }

    /**
     * Appends a readable form of any value: null as "null", ordinary objects via toString,
     * primitive arrays element by element and object arrays recursively. alreadySeen holds the
     * object arrays on the current recursion path; only its keys matter.
     */
    fun appendDeepToString(builder: StringBuilder, value: Any?, alreadySeen: HashMap<Any, Any?>) {
        if (value == null) {
            builder.append("null")
            return
        }
        // Non-array values are printed in one step; a toString that throws is reported and
        // replaced by a marker instead of escaping to the caller.
        if (!value.javaClass.isArray) {
            try {
                builder.append(value.toString())
            } catch (throwable: Throwable) {
                Reporter.error("Failed toString() invocation on an object of type [" + value.javaClass.getName() + "]", throwable)
                builder.append("[FAILED toString()]")
            }
            return
        }
        // An empty array of any kind prints as "[]", since the loops below append nothing.
        builder.append('[')
        // Each primitive array type needs its own branch because they share no common element
        // type; every branch puts ", " between elements but not after the last, e.g. IntArray(1,
        // 2, 3) gives "[1, 2, 3]".
        if (value is BooleanArray) {
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else if (value is ByteArray) {
            // Bytes are appended as signed decimal numbers, so a byte of 0xFF appears as -1.
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else if (value is CharArray) {
            // Chars are appended as characters, not codes: 'a','b' gives "[a, b]".
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else if (value is ShortArray) {
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else if (value is IntArray) {
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else if (value is LongArray) {
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else if (value is FloatArray) {
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else if (value is DoubleArray) {
            for (index in 0 until value.size) {
                builder.append(value[index])
                if (index != value.size - 1) {
                    builder.append(", ")
                }
            }
        } else {
            // Only reference-type arrays reach here, since every primitive array type has its own
            // branch above.
            val array = value as Array<Any?>
            // guards against arrays that contain themselves
            if (alreadySeen.containsKey(array)) {
                builder.append("...")
            } else {
                alreadySeen.put(array, null)
                for (index in array.indices) {
                    SessionComposables.appendDeepToString(builder, array[index], alreadySeen)
                    if (index != array.size - 1) {
                        builder.append(", ")
                    }
                }
                // Removed after its elements are printed so only cycles on the current path are
                // cut; the same array appearing twice side by side is printed in full both times.
                alreadySeen.remove(array)
            }
        }
        builder.append(']')
    }
}
