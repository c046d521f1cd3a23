/*
 * Builds the remote dashboard screen: saved connection profiles, a connection form, and the
 * status, controls, policies and records cards that appear once a snapshot has loaded.
 * remoteScreen holds the state for the screen (form fields, profile list, selection, editor
 * visibility, loading flag, error text and the latest snapshot) and passes values and callbacks
 * down to the section composables. Connecting goes through saveProfile, which checks the form,
 * writes it to the settings preferences and loads the status in a coroutine. Controls and policy
 * changes go through saveAndConnect, which runs the same checks but writes nothing to preferences.
 * applyProfile copies a chosen profile into the form and stores its id, so the next visit starts
 * from that profile.
 */
package app.util2

import android.content.SharedPreferences
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.PolicyItemButtonContent
import app.remote.ProfileDialogConfirmButton
import app.remote.ProfileDialogDismissButton
import app.remote.ProfileDialogTitle
import app.remote.ProfileFormFields
import app.remote.ProfilesSectionContent
import app.remote.RecordsSectionContent
import app.remote.StatusSectionContent
import app.remote.applyRemotePolicy
import app.remote.loadRemoteStatus
import app.remote.runRemoteAction
import app.remote.sendRemoteControl
import com.calreza.chute.R
import config.SettingsStore
import remote.dashboard.ProfileStore
import remote.dashboard.RemoteDashboardCardLambda
import remote.dashboard.openWebUi
import remote.dashboard.remoteConnectionCardContent
import remote.dashboard.RemoteDashboardConnection
import remote.dashboard.RemoteDashboardProfile
import remote.dashboard.RemoteDashboardSnapshot
import remote.dashboard.RemotePolicyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Draws a card with 18dp rounded corners, the surface colour, a half-transparent outline border
 * and 14dp inner padding. It shows the title first, then the caller's content, with 8dp between
 * children.
 */
@Composable
fun section(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(1.dp, colors.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title sits inside the same Column as the content, so it follows the 8dp spacing like
        // any other child.
        Text(
            text = title,
            color = colors.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        content()
    }
}

/**
 * Places the connection card content under the connection heading. The flat parameter list is
 * passed to remoteConnectionCardContent in a different order, so any new parameter must be placed
 * in both lists.
 */
@Composable
fun connectionSection(
    host: String,
    port: String,
    password: String,
    useHttps: Boolean,
    loading: Boolean,
    onHostChange: (String) -> Unit,
    onPortChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onHttpsChange: (Boolean) -> Unit,
    onConnect: () -> Unit,
    onOpenDashboard: () -> Unit
) {
    // The value returned by remoteConnectionCardContent is used directly as the section's body
    // lambda.
    section(
        stringResource(R.string.remote_section_connection),
        remoteConnectionCardContent(
            host, onHostChange, port, onPortChange, password, onPasswordChange, loading, onConnect,
            onOpenDashboard, useHttps, onHttpsChange
        ),
    )
}

/**
 * Shows an add or edit dialog. A null profile means a new profile, and its fields start from the
 * connection values passed in. Otherwise the fields start from the profile.
 */
@Composable
fun profileForm(
    profile: RemoteDashboardProfile?,
    defaultHost: String,
    defaultPort: String,
    defaultPassword: String,
    defaultHttps: Boolean,
    onDismiss: () -> Unit,
    onSave: (RemoteDashboardProfile) -> Unit
) {
    // These states are seeded only when the dialog enters composition. remoteScreen removes the
    // dialog on dismiss and on save, so each opening starts again from the profile or the current
    // form.
    val name = remember { mutableStateOf(profile?.name ?: "") }
    val host = remember { mutableStateOf(profile?.host ?: defaultHost) }
    val port = remember { mutableStateOf(profile?.port?.toString() ?: defaultPort) }
    val password = remember { mutableStateOf(profile?.secret ?: defaultPassword) }
    val useHttps = remember { mutableStateOf(profile?.useHttps ?: defaultHttps) }

    // The port is checked from the text on every recomposition. For example, "abc", "0" and
    // "70000" all leave canSave false, while "6170" allows saving if the name and host are not
    // blank.
    val portNumber = port.value.toIntOrNull()
    val canSave = !name.value.isBlank() && !host.value.isBlank() && portNumber != null &&
            portNumber in 1..65535

    // The confirm button gets both canSave and the parsed port, so it can build the saved profile
    // from the same value that was checked here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ProfileDialogConfirmButton(onSave, profile, portNumber, canSave, name, host, password, useHttps)
        },
        dismissButton = { ProfileDialogDismissButton(onDismiss) },
        title = { ProfileDialogTitle(profile) },
        text = { ProfileFormFields(name, host, port, password, useHttps) }
    )
}

/**
 * One row in the profile list. A tap on the row selects the profile, while the edit and delete
 * icons have their own click handlers.
 */
@Composable
fun profileItem(
    profile: RemoteDashboardProfile,
    selected: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // A selected row gets a light tint of the primary colour (12% alpha). Other rows stay
    // transparent.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) colors.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = { onClick() })
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes weight 1f, so the selected label and both icons keep their size
        // and long names are cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                text = profile.name,
                color = colors.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            val address = StringBuilder()
            address.append(profile.host)
            address.append(':')
            address.append(profile.port)
            if (profile.useHttps) {
                address.append(" \u00b7 HTTPS")
            }
            Text(
                text = address.toString(),
                color = colors.onSurfaceVariant,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The selected label appears only on the row whose id matches selectedId.
        if (selected) {
            Text(
                text = stringResource(R.string.remote_selected),
                color = colors.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = null) }
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = null) }
    }
}

/**
 * Wraps the profile list and its add, select, edit and delete callbacks in a card with the
 * profiles heading.
 */
@Composable
fun profilesSection(
    profiles: List<RemoteDashboardProfile>,
    selectedId: String,
    onSelect: (RemoteDashboardProfile) -> Unit,
    onAdd: () -> Unit,
    onEdit: (RemoteDashboardProfile) -> Unit,
    onDelete: (RemoteDashboardProfile) -> Unit
) {
    section(stringResource(R.string.remote_section_profiles)) {
        ProfilesSectionContent(profiles, onAdd, selectedId, onSelect, onEdit, onDelete)
    }
}

/**
 * The root screen. Every piece of shared state is remembered here, and the child composables only
 * read values or call the callbacks they are given.
 */
@Composable
fun remoteScreen(
    settings: SettingsStore,
    store: ProfileStore
) {
    // The back arrow sends the press through the activity's back dispatcher. If there is no
    // dispatcher owner, the arrow does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsPreferences: SharedPreferences = settings.prefs

    // The last used profile is found by the id stored under "last_used_profile_id". A blank id, or
    // an id with no matching profile (for example after a delete), gives null, and the fields then
    // fall back to the settings preferences.
    val lastUsedProfile = remember {
        val lastUsedId = (store.prefs.getString("last_used_profile_id", "") ?: "").ifBlank { null }
        if (lastUsedId != null) store.loadProfiles().firstOrNull { it.id == lastUsedId } else null
    }
    // Loads the list separately from the lookup above, so profiles are read twice on first
    // composition.
    val profiles = remember { mutableStateOf(store.loadProfiles()) }
    val selectedId = remember { mutableStateOf(lastUsedProfile?.id ?: "") }
    val host = remember {
        mutableStateOf(
            lastUsedProfile?.host
                ?: (settingsPreferences.getString("remote_dashboard_host", "127.0.0.1") ?: "127.0.0.1")
        )
    }
    // A saved port outside 1..65535 is clamped before it becomes text. For example, 70000 is shown
    // as "65535" and 0 as "1". With no saved port, the field shows "6170".
    val port = remember {
        mutableStateOf(
            (lastUsedProfile?.port
                ?: settingsPreferences.getInt("remote_dashboard_port", 6170).coerceIn(1, 65535)).toString()
        )
    }
    val password = remember {
        mutableStateOf(
            lastUsedProfile?.secret ?: (settingsPreferences.getString("remote_dashboard_password", "") ?: "")
        )
    }
    // With no profile and no saved value, HTTPS starts switched on. This matters because both
    // connect paths reject a connection when HTTPS is off.
    val useHttps = remember {
        mutableStateOf(
            lastUsedProfile?.useHttps ?: settingsPreferences.getBoolean("remote_dashboard_use_https", true)
        )
    }
    val editingProfile = remember { mutableStateOf<RemoteDashboardProfile?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val status = remember { mutableStateOf<RemoteDashboardSnapshot?>(null) }

    // The error texts are read here because stringResource only works during composition, while
    // the connect callbacks run outside it.
    val invalidHostPort = stringResource(R.string.remote_error_invalid_host_port)
    val httpsRequired = stringResource(R.string.remote_error_https_required)

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // header
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { backDispatcher?.onBackPressed() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    text = stringResource(R.string.remote_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(12.dp))
            // The scrolling column takes the remaining height (weight 1f) below the fixed header.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Deleting a profile reloads the list from the store and clears the selection if
                // that profile was selected. The form fields keep the values they had.
                profilesSection(
                    profiles.value,
                    selectedId.value,
                    onSelect = { applyProfile(store, host, port, password, useHttps, selectedId, it) },
                    onAdd = {
                        editingProfile.value = null
                        showEditor.value = true
                    },
                    onEdit = {
                        editingProfile.value = it
                        showEditor.value = true
                    },
                    onDelete = { profile ->
                        store.deleteProfile(profile.id)
                        profiles.value = store.loadProfiles()
                        if (selectedId.value == profile.id) selectedId.value = ""
                    }
                )
                // Connect and refresh both call saveProfile, so a successful check also saves the
                // form to the settings preferences before the status loads.
                connectionSection(
                    host.value,
                    port.value,
                    password.value,
                    useHttps.value,
                    loading.value,
                    { host.value = it },
                    { port.value = it },
                    { password.value = it },
                    { useHttps.value = it },
                    onConnect = {
                        saveProfile(
                            invalidHostPort, httpsRequired, settings, scope, port, host, error, useHttps, password,
                            loading, status
                        )
                    },
                    onOpenDashboard = {
                        openWebUi(invalidHostPort, port, host, error, password, useHttps, context)
                    }
                )
                // The error card appears only while the error text is not blank. Both connect
                // paths clear it before they start loading.
                error.value.ifBlank { null }?.let { message ->
                    section(stringResource(R.string.remote_section_error)) {
                        Text(message, color = MaterialTheme.colorScheme.error)
                    }
                }
                // status and controls are shown once a status was loaded
                status.value?.let { current ->
                    statusSections(
                        current,
                        loading.value,
                        onRefresh = {
                            saveProfile(
                                invalidHostPort, httpsRequired, settings, scope, port, host, error, useHttps,
                                password, loading, status
                            )
                        },
                        onControl = { command ->
                            saveAndConnect(
                                invalidHostPort, httpsRequired, scope, port, host, error, useHttps, password,
                                loading, status
                            ) { config -> sendRemoteControl(config, command) }
                        },
                        onPolicy = { policy ->
                            saveAndConnect(
                                invalidHostPort, httpsRequired, scope, port, host, error, useHttps, password,
                                loading, status
                            ) { config -> applyRemotePolicy(config, policy) }
                        }
                    )
                }
                // Leaves extra space at the bottom of the scroll content, below the last card.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // The editor is drawn last inside the Box, above the scrolling content. Saving stores the
        // profile, reloads the list, closes the dialog and then selects the saved profile through
        // applyProfile.
        if (showEditor.value) {
            profileForm(
                editingProfile.value,
                host.value,
                port.value,
                password.value,
                useHttps.value,
                onDismiss = { showEditor.value = false },
                onSave = { profile ->
                    store.saveProfile(profile)
                    profiles.value = store.loadProfiles()
                    showEditor.value = false
                    applyProfile(store, host, port, password, useHttps, selectedId, profile)
                }
            )
        }
    }
}

/**
 * Copies a profile into the form fields and marks it as selected. It then stores its id as the
 * last used profile, which is what remoteScreen reads on its next launch.
 */
fun applyProfile(
    store: ProfileStore,
    host: MutableState<String>,
    port: MutableState<String>,
    password: MutableState<String>,
    useHttps: MutableState<Boolean>,
    selectedId: MutableState<String>,
    profile: RemoteDashboardProfile
) {
    host.value = profile.host
    port.value = profile.port.toString()
    password.value = profile.secret
    useHttps.value = profile.useHttps
    selectedId.value = profile.id
    // apply() writes the preference in the background, so this call does not wait for the write to
    // finish.
    store.prefs.edit().putString("last_used_profile_id", profile.id).apply()
}

/**
 * Checks the form, saves it to the settings preferences and starts loading the status. An invalid
 * form sets an error message and returns before any preference is written and before the loading
 * flag changes.
 */
fun saveProfile(
    invalidMessage: String,
    httpsMessage: String,
    settings: SettingsStore,
    scope: CoroutineScope,
    port: MutableState<String>,
    host: MutableState<String>,
    error: MutableState<String>,
    useHttps: MutableState<Boolean>,
    password: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<RemoteDashboardSnapshot?>
) {
    // The host and port check comes before the HTTPS check. A plain HTTP form with a bad port
    // therefore reports the host/port message, not the HTTPS one.
    val portNumber = port.value.toIntOrNull()
    if (host.value.isBlank() || portNumber == null || portNumber !in 1..65535) {
        error.value = invalidMessage
        return
    }
    if (!useHttps.value) {
        error.value = httpsMessage
        return
    }
    // The host is trimmed for both the connection and the saved value, so " example.lan " connects
    // and is saved as "example.lan".
    val trimmedHost = host.value.trim()
    val passwordValue = password.value
    val https = useHttps.value
    val config = RemoteDashboardConnection(trimmedHost, portNumber, passwordValue, https)
    val preferences = settings.prefs
    val savedHost = trimmedHost.trim()
    // Each setting is written in its own edit and apply call. The four keys are the same ones
    // remoteScreen reads when no profile was last used.
    preferences.edit().putString("remote_dashboard_host", savedHost.ifBlank { "127.0.0.1" }).apply()
    preferences.edit().putInt("remote_dashboard_port", portNumber.coerceIn(1, 65535)).apply()
    preferences.edit().putString("remote_dashboard_password", passwordValue).apply()
    preferences.edit().putBoolean("remote_dashboard_use_https", https).apply()

    // The loading flag is set and the old error is cleared before the coroutine starts, so the
    // screen updates straight away. The coroutine receives the status, error and loading states.
    loading.value = true
    error.value = ""
    scope.launch { loadRemoteStatus(config, status, error, loading) }
}

/**
 * Works like saveProfile but writes nothing to preferences. It runs the given suspend action
 * against the connection built from the current form, through runRemoteAction.
 */
fun saveAndConnect(
    invalidMessage: String,
    httpsMessage: String,
    scope: CoroutineScope,
    port: MutableState<String>,
    host: MutableState<String>,
    error: MutableState<String>,
    useHttps: MutableState<Boolean>,
    password: MutableState<String>,
    loading: MutableState<Boolean>,
    status: MutableState<RemoteDashboardSnapshot?>,
    action: suspend (RemoteDashboardConnection) -> RemoteDashboardSnapshot
) {
    // Unlike saveProfile, the host is trimmed before the blank check. Both checks reject
    // whitespace-only hosts.
    val portNumber = port.value.toIntOrNull()
    val trimmedHost = host.value.trim()
    if (trimmedHost.isBlank() || portNumber == null || portNumber !in 1..65535) {
        error.value = invalidMessage
        return
    }
    if (!useHttps.value) {
        error.value = httpsMessage
        return
    }
    // The connection is built from the form at the moment of the call, so edits made since the
    // last refresh are used even though they were never saved.
    val config = RemoteDashboardConnection(trimmedHost, portNumber, password.value, useHttps.value)
    loading.value = true
    error.value = ""
    scope.launch { runRemoteAction(action, config, status, error, loading) }
}

/**
 * Shows four cards in a fixed order: status, controls, policies and records. Refresh, control and
 * policy actions are passed back to remoteScreen through the callbacks.
 */
@Composable
fun statusSections(
    status: RemoteDashboardSnapshot,
    loading: Boolean,
    onRefresh: () -> Unit,
    onControl: (String) -> Unit,
    onPolicy: (String) -> Unit
) {
    section(stringResource(R.string.remote_section_status)) {
        StatusSectionContent(status, onRefresh)
    }
    section(stringResource(R.string.remote_section_controls)) {
        // RemoteDashboardCardLambda returns a composable with a ColumnScope receiver, and it is
        // called here with this card's scope. The controls card treats each clicked item as a
        // String command.
        RemoteDashboardCardLambda(status, loading, { onControl(it as String) }, 0)(this)
    }
    section(stringResource(R.string.remote_section_policies)) {
        // Same builder with a different last argument. Here each clicked item is treated as a
        // RemotePolicyOption, and only its name is passed to onPolicy.
        RemoteDashboardCardLambda(status, loading, { onPolicy((it as RemotePolicyOption).name) }, 1)(this)
    }
    section(stringResource(R.string.remote_section_records)) {
        RecordsSectionContent(status)
    }
}

/**
 * A label and value side by side, split 42% and 58% of the width. The value may wrap onto two
 * lines before it is cut off with an ellipsis.
 */
@Composable
fun keyValueRow(
    label: String,
    value: String
) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, modifier = Modifier.weight(0.42f), color = colors.onSurfaceVariant, fontSize = 12.sp)
        Text(
            value,
            modifier = Modifier.weight(0.58f),
            color = colors.onSurface,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

/**
 * One policy option row. The label, the details line and whether the button can be pressed all
 * depend on the option.
 */
@Composable
fun dnsItem(
    option: RemotePolicyOption,
    enabled: Boolean,
    onSelect: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            val name = option.name
            var endpoint: String? = option.endpointName
            // When the option has a distinct endpoint, the label becomes "name → endpoint".
            // Otherwise it is just the name.
            val label = if (option.hasDistinctEndpoint()) name + " \u2192 " + endpoint else name
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // the endpoint is already part of the label
            if (option.hasDistinctEndpoint()) {
                // The endpoint is cleared so it is not repeated in the details line below the
                // label.
                endpoint = null
            }
            // With a distinct endpoint, the endpoint's ping is shown. Otherwise the option's own
            // ping is used.
            val ping = if (option.hasDistinctEndpoint()) option.endpointPing else option.ping
            var shownPing: String? = null
            // A blank ping is hidden, and so is a number that is zero or below. Text that does not
            // parse as a number counts as 1.0, so it is shown. For example, "0" and "-1" are
            // hidden, while "42" and "timeout" are shown.
            if (!ping.isBlank() && (ping.toFloatOrNull() ?: 1.0f) > 0.0f) {
                shownPing = ping
            }
            // Joins the remaining parts with " · " and drops blank parts. For example, with no
            // distinct endpoint, endpoint name "edge" and ping "35", the line reads "edge · 35".
            // With nothing left to show, it reads "--".
            val details = listOf(endpoint ?: "", shownPing ?: "")
                .filter { !it.isBlank() }
                .joinToString(" \u00b7 ")
            Text(
                details.ifBlank { "--" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The button is disabled while actions are not enabled, and also for the option that is
        // already selected.
        IconButton(onClick = onSelect, enabled = enabled && !option.selected) {
            PolicyItemButtonContent(option)
        }
    }
}
