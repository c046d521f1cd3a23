package com.calreza.chute

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.binding.isHttpUrl
import app.binding.isShareLinkText
import app.binding.unwrapShareLink
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnStatus
import app.chute.core.ChuteConfigurationDocument
import app.license.ChuteLicenseGate
import app.ui2.NoticeType
import app.util2.ConfigList
import app.util2.CopyConfigButton
import app.util2.DeleteConfigDialog
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import notice.NoticeMessage

/**
 * The configuration list of [ConfigurationSelectionActivity] with its import sheet, per-document
 * actions (edit, details, copy, rename, delete) and the notice of the last import. Every pending
 * value is handed back through its Consumed callback once it has been acted on.
 */
@Composable
fun ConfigurationSelectionScreen(
    tunnelState: StateFlow<ChuteVpnSnapshot>,
    configurations: List<ChuteConfigurationDocument>,
    selectedFileName: String?,
    onSelectConfiguration: (String) -> Unit,
    onOpenEditor: (String) -> Unit,
    onCopyConfiguration: (String, String) -> Unit,
    onRenameConfiguration: (String, String) -> Unit,
    onDeleteConfiguration: (String) -> Unit,
    scanRequested: Boolean,
    onScanQr: () -> Unit,
    onScanQrDismissed: () -> Unit,
    onPickFile: () -> Unit,
    onContentPickerClick: () -> Unit,
    onDownloadRemote: (String) -> Unit,
    onImportFromLink: (String) -> Unit,
    onImportFromText: (String, String) -> Unit,
    importStatus: NoticeMessage?,
    onImportStatusDismissed: () -> Unit,
    pendingImportUri: Uri?,
    onPendingImportUriConsumed: () -> Unit,
    pendingShareLink: String?,
    pendingImportName: String?,
    onPendingShareLinkConsumed: () -> Unit,
    pendingDownloadUrl: String?,
    onPendingDownloadUrlConsumed: () -> Unit,
    pendingTextImport: String?,
    onPendingTextImportConsumed: () -> Unit,
    pendingFileImport: String?,
    onPendingFileImportConsumed: () -> Unit,
    pendingState: ChuteVpnSnapshot?,
    resolveFileName: (Uri) -> String,
    hasScannedCode: Boolean,
    onHasScannedCodeDismissed: () -> Unit,
    scannedText: String,
    onScannedTextHandled: () -> Unit,
    remoteImportRunning: Boolean,
    remoteUrlError: String?,
    remoteDownloadSteps: List<String>,
    onShowPaywall: (String) -> Unit,
) {
    val context = LocalContext.current
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    var showImportSheet by remember { mutableStateOf(false) }
    var showUrlDialog by remember { mutableStateOf(false) }
    var showRemoteDialog by remember { mutableStateOf(false) }
    var actionsTarget by remember { mutableStateOf<ChuteConfigurationDocument?>(null) }
    var detailsTarget by remember { mutableStateOf<ChuteConfigurationDocument?>(null) }
    var copyTarget by remember { mutableStateOf<ChuteConfigurationDocument?>(null) }
    var renameTarget by remember { mutableStateOf<ChuteConfigurationDocument?>(null) }
    var deleteTarget by remember { mutableStateOf<ChuteConfigurationDocument?>(null) }
    // The state a pending selection will apply to wins over the live one while it is set.
    val liveState by tunnelState.collectAsState()
    val runState = pendingState ?: liveState

    // A picked file is read here and imported under its display name.
    LaunchedEffect(pendingImportUri) {
        val uri = pendingImportUri ?: return@LaunchedEffect
        val name = pendingImportName ?: resolveFileName(uri)
        onPendingImportUriConsumed()
        val text = withContext(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
        }
        if (text != null) onImportFromText(text, name)
    }
    LaunchedEffect(pendingShareLink) {
        val link = pendingShareLink ?: return@LaunchedEffect
        onPendingShareLinkConsumed()
        onImportFromText(link, pendingImportName ?: "Downloaded.conf")
    }
    LaunchedEffect(pendingDownloadUrl) {
        val url = pendingDownloadUrl ?: return@LaunchedEffect
        onPendingDownloadUrlConsumed()
        onImportFromLink(url)
    }
    LaunchedEffect(pendingTextImport) {
        val text = pendingTextImport ?: return@LaunchedEffect
        onPendingTextImportConsumed()
        onImportFromText(text, "Imported.conf")
    }
    LaunchedEffect(pendingFileImport) {
        val path = pendingFileImport ?: return@LaunchedEffect
        onPendingFileImportConsumed()
        val file = File(path)
        val text = withContext(Dispatchers.IO) { runCatching { file.readText(Charsets.UTF_8) }.getOrNull() }
        if (text != null) onImportFromText(text, file.name)
    }
    // A notice with a finite pause clears itself; a loading notice stays until replaced.
    LaunchedEffect(importStatus) {
        val notice = importStatus ?: return@LaunchedEffect
        if (notice.pauseSeconds.isFinite()) {
            delay((notice.pauseSeconds * 1000).toLong())
            onImportStatusDismissed()
        }
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 8.dp)) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { backDispatcher?.onBackPressed() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cfg_back))
                }
                Text(
                    stringResource(R.string.cfg_configurations),
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                IconButton(onClick = { showImportSheet = true }) {
                    Icon(Icons.Default.Add, contentDescription = stringResource(R.string.cfg_add_configuration_from))
                }
            }
            ConfigList(
                documents = configurations,
                selectedConfig = selectedFileName.orEmpty(),
                onSelect = { onSelectConfiguration(it.fileName) },
                // The row's overflow icon opens the document's actions.
                onCopy = { actionsTarget = it },
                // The error and warning icons open the document's error lines.
                onDelete = { openErrorReport(context, it.fileName) },
                modifier = Modifier.weight(1f),
            )
        }

        importStatus?.let { notice ->
            NoticeToast(notice, Modifier.align(Alignment.BottomCenter).systemBarsPadding().padding(16.dp))
        }
    }

    if (showImportSheet) {
        ImportOptionsDialog(
            onDismiss = { showImportSheet = false },
            onOption = { option ->
                showImportSheet = false
                when (option) {
                    R.string.cfg_option_import_local_file ->
                        // Without a document picker the plain content picker is used.
                        runCatching { onPickFile() }.onFailure { onContentPickerClick() }
                    R.string.cfg_option_import_from_clipboard -> {
                        val text = context.getSystemService(ClipboardManager::class.java)?.primaryClip
                            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()?.trim()
                        when {
                            text.isNullOrBlank() -> Unit
                            // Share links and links to a configuration are fetched; any other
                            // text is the configuration itself.
                            isShareLinkText(unwrapShareLink(text)) || isHttpUrl(unwrapShareLink(text)) -> onImportFromLink(text)
                            else -> onImportFromText(text, "Imported.conf")
                        }
                    }
                    R.string.cfg_option_download_url -> showUrlDialog = true
                    R.string.cfg_option_download_qr -> onScanQr()
                    R.string.cfg_option_remote_server -> showRemoteDialog = true
                    R.string.cfg_option_wifi_upload -> context.startActivity(Intent(context, WifiUploadActivity::class.java))
                }
            },
        )
    }

    if (scanRequested) {
        AlertDialog(
            onDismissRequest = onScanQrDismissed,
            confirmButton = { TextButton(onClick = onScanQr) { Text(stringResource(R.string.cfg_option_download_qr)) } },
            dismissButton = { TextButton(onClick = onScanQrDismissed) { Text(stringResource(R.string.cfg_cancel)) } },
            text = { Text(stringResource(R.string.cfg_scan_prompt)) },
        )
    }

    if (showUrlDialog) {
        TextInputDialog(
            title = stringResource(R.string.cfg_download_configuration_title),
            label = stringResource(R.string.cfg_url_label),
            initial = "",
            confirmLabel = stringResource(R.string.cfg_download),
            onDismiss = { showUrlDialog = false },
            onConfirm = { url ->
                showUrlDialog = false
                onImportFromLink(url)
            },
        )
    }

    if (showRemoteDialog || hasScannedCode) {
        RemoteRepositoryDialog(
            initialUrl = scannedText,
            running = remoteImportRunning,
            error = remoteUrlError,
            steps = remoteDownloadSteps,
            onLoad = onDownloadRemote,
            onDismiss = {
                showRemoteDialog = false
                onHasScannedCodeDismissed()
                onScannedTextHandled()
            },
        )
    }

    actionsTarget?.let { document ->
        AlertDialog(
            onDismissRequest = { actionsTarget = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { actionsTarget = null }) { Text(stringResource(R.string.cfg_cancel)) } },
            title = { Text(document.fileName) },
            text = {
                Column {
                    val actions = listOf(
                        R.string.cfg_select to { onSelectConfiguration(document.fileName) },
                        R.string.cfg_edit_configuration_title to { onOpenEditor(document.fileName) },
                        R.string.cfg_details to { detailsTarget = document },
                        R.string.cfg_copy to { copyTarget = document },
                        R.string.cfg_file_name_label to { renameTarget = document },
                        R.string.cfg_delete to { deleteTarget = document },
                    )
                    for ((label, action) in actions) {
                        TextButton(onClick = { actionsTarget = null; action() }) { Text(stringResource(label)) }
                    }
                }
            },
        )
    }

    detailsTarget?.let { document ->
        AlertDialog(
            onDismissRequest = { detailsTarget = null },
            confirmButton = { TextButton(onClick = { detailsTarget = null }) { Text(stringResource(R.string.cfg_close)) } },
            title = { Text(stringResource(R.string.cfg_details)) },
            text = {
                Column {
                    Text(document.fileName, fontWeight = FontWeight.SemiBold)
                    // An invalid document shows its errors instead of its summary.
                    Text(if (document.isValid) document.summary() else document.errorSummary())
                    if (document.hasManagedConfig) {
                        val source = document.content.lineSequence().first()
                            .removePrefix("#!MANAGED-CONFIG").trim().substringBefore(' ')
                        Text(stringResource(R.string.cfg_managed_by_description, source))
                    }
                    if (document.isSelected && runState.status == VpnStatus.RUNNING) {
                        Text(stringResource(R.string.el_configuration_is_running))
                    }
                }
            },
        )
    }

    copyTarget?.let { document ->
        CopyConfigButton(
            document = document,
            onDismiss = { copyTarget = null },
            onCopy = { name ->
                copyTarget = null
                onCopyConfiguration(document.fileName, name)
            },
        )
    }

    renameTarget?.let { document ->
        TextInputDialog(
            title = stringResource(R.string.cfg_file_name_label),
            label = stringResource(R.string.cfg_file_name_label),
            initial = document.fileName,
            confirmLabel = stringResource(R.string.common_confirm),
            onDismiss = { renameTarget = null },
            onConfirm = { name ->
                renameTarget = null
                onRenameConfiguration(document.fileName, name)
            },
        )
    }

    deleteTarget?.let { document ->
        DeleteConfigDialog(
            document = document,
            onDismiss = { deleteTarget = null },
            onConfirm = {
                deleteTarget = null
                onDeleteConfiguration(document.fileName)
            },
        )
    }
}

private fun openErrorReport(context: Context, fileName: String) {
    context.startActivity(
        Intent(context, ConfigurationErrorReportActivity::class.java)
            .putExtra("com.calreza.chute.extra.ERROR_REPORT_FILE_NAME", fileName),
    )
}

@Composable
private fun ImportOptionsDialog(onDismiss: () -> Unit, onOption: (Int) -> Unit) {
    val options = listOf(
        R.string.cfg_option_import_local_file,
        R.string.cfg_option_import_from_clipboard,
        R.string.cfg_option_download_url,
        R.string.cfg_option_download_qr,
        R.string.cfg_option_remote_server,
        R.string.cfg_option_wifi_upload,
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cfg_cancel)) } },
        title = { Text(stringResource(R.string.cfg_add_configuration_from)) },
        text = {
            Column {
                for (option in options) {
                    Text(
                        stringResource(option),
                        modifier = Modifier.fillMaxWidth().clickable { onOption(option) }.padding(vertical = 12.dp),
                    )
                }
                Text(
                    stringResource(R.string.cfg_import_formats_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        },
    )
}

@Composable
private fun TextInputDialog(
    title: String,
    label: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank()) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cfg_cancel)) } },
        title = { Text(title) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text(label) }, singleLine = true) },
    )
}

/** Loads every configuration of a remote repository, showing each step and the last error. */
@Composable
private fun RemoteRepositoryDialog(
    initialUrl: String,
    running: Boolean,
    error: String?,
    steps: List<String>,
    onLoad: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var url by remember(initialUrl) { mutableStateOf(initialUrl) }
    var started by remember { mutableStateOf(false) }
    // Once a load that this dialog started ends without an error, the dialog closes.
    LaunchedEffect(running, error) {
        if (running) started = true else if (started && error == null) onDismiss()
    }
    AlertDialog(
        // While loading, the dialog stays.
        onDismissRequest = { if (!running) onDismiss() },
        confirmButton = {
            TextButton(onClick = { onLoad(url) }, enabled = !running) { Text(stringResource(R.string.cfg_load)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !running) { Text(stringResource(R.string.cfg_cancel)) }
        },
        title = { Text(stringResource(R.string.cfg_remote_configurations_title)) },
        text = {
            Column {
                Text(stringResource(R.string.cfg_remote_dialog_hint), fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text(stringResource(R.string.cfg_repository_url_label)) },
                    enabled = !running,
                    singleLine = true,
                )
                if (running) {
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(stringResource(R.string.cfg_loading_remote_configurations), fontSize = 12.sp)
                }
                for (step in steps) Text(step, fontSize = 12.sp)
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
        },
    )
}

/** The notice of the last action: a spinner while loading, the error colour on failure. */
@Composable
private fun NoticeToast(notice: NoticeMessage, modifier: Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = if (notice.noticeType == NoticeType.FAIL) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
        shadowElevation = 6.dp,
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (notice.noticeType == NoticeType.LOADING) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(8.dp))
            }
            Text(
                notice.text,
                color = if (notice.noticeType == NoticeType.FAIL) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
                fontSize = 13.sp,
            )
        }
    }
}

/** Tells that [featureName] needs Chute Pro and offers the licence screen. */
@Composable
fun PaywallDialog(context: Context, featureName: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                context.startActivity(
                    Intent(context, LicenseActivity::class.java)
                        .putExtra("com.calreza.chute.extra.ANALYTICS_SOURCE", "alert")
                        .putExtra("com.calreza.chute.extra.ANALYTICS_FEATURE", "type_0"),
                )
            }) { Text(stringResource(R.string.lic_purchase_license)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cfg_cancel)) } },
        text = { Text(ChuteLicenseGate.requiresProMessage(context, featureName)) },
    )
}
