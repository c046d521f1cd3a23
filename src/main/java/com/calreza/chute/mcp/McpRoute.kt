package com.calreza.chute.mcp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.mcp.McpButtonLabel
import app.mcp.McpConnection
import app.mcp.McpCredentialsState
import app.mcp.McpStatus
import app.mcp.PageState
import app.mcp.Token
import app.mcp.TokenUnset
import app.mcp.loadConfigurationFile
import app.util2.CaptionText
import app.util2.FooterText
import app.util2.PanelScreen
import app.util2.SettingsGroup
import app.util2.toggleRow
import app.util2.valueRow
import com.calreza.chute.ChuteTheme
import com.calreza.chute.R
import app.ui2.NoticeType
import spinner.Spinner

/**
 * The MCP server screen: the server's status, the two switches that write the selected
 * configuration's MCP keys, and while it runs the addresses, the token and the client setup.
 */
@Composable
fun McpRoute(activity: McpActivity) {
    val state = activity.uiState.value
    val clipboard = LocalClipboardManager.current
    val copied = stringResource(R.string.mcp_copied)
    val copy: (String) -> Unit = { text ->
        clipboard.setText(AnnotatedString(text))
        activity.showToast(copied, NoticeType.SUCCESS)
    }
    ChuteTheme {
        Spinner(activity.toastState) {
            PanelScreen(stringResource(R.string.mcp_title)) {
                SettingsGroup(null) { StatusSection(state) }
                SettingsGroup(stringResource(R.string.mcp_server)) { ServerSection(activity, state) }
                val connection = connectionOf(state)
                if (connection != null) {
                    SettingsGroup(null) {
                        DeviceSection(connection, copy) {
                            activity.uiState.value = activity.uiState.value.let { it.copy(tokenRevealed = !it.tokenRevealed) }
                        }
                    }
                    SettingsGroup(null) { ClientConfigSection(connection, copy) }
                }
            }
        }
    }
}

/**
 * Reads the selected configuration's MCP settings for the rows; a reload that a newer one has
 * overtaken ([generation] no longer current) is dropped.
 */
suspend fun reloadRows(activity: McpActivity, generation: Int) {
    val file = activity.loadConfigurationFile()
    if (generation != activity.generation) return
    activity.uiState.value = activity.uiState.value.copy(
        file = file,
        fileLoaded = true,
        // The file now holds what was pending.
        pendingEnabled = null,
        pendingMaskSecrets = null,
    )
}

/** What a client needs to reach the running server; null while no server reports its address. */
private fun connectionOf(state: PageState): McpConnection? {
    val presentation = state.presentation ?: return null
    val url = presentation.url ?: return null
    val token = presentation.token?.takeIf { it.isNotEmpty() }
    val shown = token?.let { if (state.tokenRevealed) it else "•".repeat(it.length.coerceAtMost(12)) }
    return McpConnection(
        thisDevice = url,
        otherDevices = presentation.lanUrl,
        token = if (token == null) TokenUnset else Token(token, shown!!, state.tokenRevealed),
        loopback = presentation.loopback,
        clientToken = token,
        shownClientToken = shown,
    )
}

@Composable
private fun StatusSection(state: PageState) {
    val presentation = state.presentation
    val file = state.file
    // A live server always wins over the file. Without one, the status is Unknown while the engine
    // runs, before the file loads, or with no file.
    val status = when {
        presentation != null -> when {
            presentation.running -> McpStatus.Running
            presentation.configured -> McpStatus.NotListening
            else -> McpStatus.NotConfigured
        }
        state.engineRunning || !state.fileLoaded || file == null -> McpStatus.Unknown
        file.configured -> McpStatus.StartsWithChute
        else -> McpStatus.NotConfigured
    }
    valueRow(
        stringResource(R.string.mcp_status),
        when (status) {
            McpStatus.Running -> stringResource(R.string.mcp_status_running)
            McpStatus.NotListening -> stringResource(R.string.mcp_status_not_listening)
            McpStatus.NotConfigured -> stringResource(R.string.mcp_status_not_configured)
            McpStatus.StartsWithChute -> stringResource(R.string.mcp_status_starts_with_chute)
            McpStatus.Unknown -> "--"
        },
    )
    val reason = presentation?.error
    if (reason != null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Text(stringResource(R.string.mcp_not_listening_reason), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Text(reason, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
    // The server's own report wins; else the file decides, and Unknown only without a file.
    val credentials = when {
        presentation?.maskSecrets != null -> if (presentation.maskSecrets) McpCredentialsState.Masked else McpCredentialsState.NotMasked
        file == null -> McpCredentialsState.Unknown
        file.maskSecrets -> McpCredentialsState.Masked
        else -> McpCredentialsState.NotMasked
    }
    valueRow(
        stringResource(R.string.mcp_credentials),
        when (credentials) {
            McpCredentialsState.Masked -> stringResource(R.string.mcp_credentials_masked)
            McpCredentialsState.NotMasked -> stringResource(R.string.mcp_credentials_not_masked)
            McpCredentialsState.Unknown -> "--"
        },
    )
    if (!state.engineRunning) {
        CaptionText(stringResource(R.string.mcp_footer_engine_stopped))
    }
}

@Composable
private fun ServerSection(activity: McpActivity, state: PageState) {
    val file = state.file
    // Both switches change the file, so they need a file that is no subscription, and the engine
    // stopped. A pending value shows until the file has been written and read again.
    val editable = file != null && !file.subscription && !state.engineRunning && !state.applying
    toggleRow(
        stringResource(R.string.mcp_enable),
        stringResource(R.string.mcp_auto_start_summary),
        state.pendingEnabled ?: (file?.configured ?: false),
        { McpActivity.applyServerSettings(activity, it, null) },
        enabled = editable,
    )
    toggleRow(
        stringResource(R.string.mcp_mask_secrets),
        null,
        state.pendingMaskSecrets ?: (file?.maskSecrets ?: true),
        { McpActivity.applyServerSettings(activity, null, it) },
        enabled = editable,
    )
    FooterText(
        when {
            file == null -> stringResource(R.string.mcp_footer_no_configuration)
            file.subscription -> stringResource(R.string.mcp_footer_subscription)
            else -> stringResource(R.string.mcp_server_footer)
        },
    )
    CaptionText(stringResource(R.string.mcp_mask_secrets_footer))
}

@Composable
private fun DeviceSection(connection: McpConnection, copy: (String) -> Unit, onToggleToken: () -> Unit) {
    CopyableValue(stringResource(R.string.mcp_this_device), connection.thisDevice, copy)
    connection.otherDevices?.let { CopyableValue(stringResource(R.string.mcp_other_devices), it, copy) }
    when (val token = connection.token) {
        TokenUnset -> valueRow(stringResource(R.string.mcp_token), stringResource(R.string.mcp_token_none))
        is Token -> {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Text(stringResource(R.string.mcp_token), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Text(token.shown, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onToggleToken) {
                        Text(stringResource(if (token.revealed) R.string.mcp_hide_token else R.string.mcp_show_token))
                    }
                    TextButton(onClick = { copy(token.token) }, content = McpButtonLabel.copy)
                }
            }
        }
    }
    if (connection.loopback) {
        CaptionText(stringResource(R.string.mcp_access_local))
    }
}

@Composable
private fun ClientConfigSection(connection: McpConnection, copy: (String) -> Unit) {
    // What is shown masks the token; what is copied carries the real one.
    CodeBlock("Claude Code", connection.toClaudeCommand(connection.thisDevice, true)) {
        copy(connection.toClaudeCommand(connection.thisDevice, false))
    }
    CodeBlock(stringResource(R.string.mcp_client_json), connection.toJsonConfig(connection.thisDevice, true)) {
        copy(connection.toJsonConfig(connection.thisDevice, false))
    }
    FooterText(stringResource(R.string.mcp_footer_clients))
}

@Composable
private fun CopyableValue(label: String, value: String, copy: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp)) {
        Column(Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        TextButton(onClick = { copy(value) }, content = McpButtonLabel.copy)
    }
}

@Composable
private fun CodeBlock(title: String, code: String, onCopy: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(title, modifier = Modifier.weight(1f).padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            TextButton(onClick = onCopy, content = McpButtonLabel.copy)
        }
        Text(code, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
