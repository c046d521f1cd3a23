/*
 * Lets the user choose which tunnel configuration is active, and import, copy, rename or delete
 * configurations. The activity holds all screen state in Compose state fields and passes these
 * values, plus callbacks, to ConfigurationSelectionScreen, which reports user actions back. The
 * file pickers and the QR scanner either record a result in that state or call one of the import
 * methods. Each import either checks the licence gate through canAddConfiguration first or hands
 * the gate to importAll. It then reads, validates and saves on Dispatchers.IO and posts a notice
 * on the main thread. refreshConfigurations reloads the list after each change and on resume, so
 * selectedFileName always names a listed file or is null.
 */
package com.calreza.chute

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import app.binding.ImportResult
import app.binding.ValidationException
import app.binding.importContent
import app.binding.importWithDetection
import app.binding.isShareLinkText
import app.binding.unwrapShareLink
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import app.chute.core.ChuteConfigurationDocument
import errors.ResourceError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.language.LocaleSettings
import notice.NoticeMessage
import app.ui2.NoticeType
import app.qr.ConfigFileTarget
import app.qr.ConfigTextTarget
import app.qr.ConfigUrlTarget
import app.qr.RemoteRepoTarget
import app.transport.ConfigurationRepository
import app.util2.parseQrCode
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import remote.config.ManagedConfigRepository
import java.net.URL

/**
 * Every var below is Compose snapshot state, so writing one from these methods recomposes the
 * screen that reads it.
 */
class ConfigurationSelectionActivity : ComponentActivity() {

    /**
     * Both are assigned in onCreate before refreshConfigurations and setContent, so every callback
     * and launcher result finds them set; reading them earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var configurationRepository: ConfigurationRepository
    private lateinit var licenseFeatureGate: ChuteLicenseGate
    /**
     * One notice slot: each new notice replaces the one before it. A LOADING notice uses an
     * infinite pause, so it stays up until its background job replaces it with a success or
     * failure notice. The screen clears the slot through onImportStatusDismissed.
     */
    private var importStatus by mutableStateOf<NoticeMessage?>(null)
    private var configurations by mutableStateOf<List<ChuteConfigurationDocument>>(emptyList())
    /**
     * This is only the row highlighted on screen; the stored selection changes only through
     * selectConfiguration.
     */
    private var selectedFileName by mutableStateOf<String?>(null)
    
    private var scanRequested by mutableStateOf(false)
    /**
     * This is a hand-off slot: the pickers fill it and the screen clears it through
     * onPendingImportUriConsumed once it has taken the URI.
     */
    private var pendingImportUri by mutableStateOf<Uri?>(null)
    private var pendingShareLink by mutableStateOf<String?>(null)
    private var pendingImportName by mutableStateOf<String?>(null)
    private var pendingDownloadUrl by mutableStateOf<String?>(null)
    private var pendingTextImport by mutableStateOf<String?>(null)
    private var pendingFileImport by mutableStateOf<String?>(null)
    /**
     * Set together when a scanned QR code names a remote repository; hasScannedCode is cleared by
     * a successful remote import or by the screen, and scannedText by onScannedTextHandled.
     */
    private var hasScannedCode by mutableStateOf(false)
    private var scannedText by mutableStateOf("")
    /**
     * State for downloadFromUrl. Its failures go to remoteUrlError instead of importStatus, and
     * the step log is emptied at the start of each download.
     */
    private var remoteImportRunning by mutableStateOf(false)
    private var remoteUrlError by mutableStateOf<String?>(null)
    private var remoteDownloadSteps by mutableStateOf<List<String>>(emptyList())
    /**
     * A non-null value shows the confirmation dialog for that file; the dialog clears it on
     * confirm, cancel or dismiss.
     */
    private var pendingSelection by mutableStateOf<String?>(null)
    private var showPaywall by mutableStateOf(false)
    /**
     * A non-null value shows the PaywallDialog. It is set by canAddConfiguration when the gate
     * refuses, or by the screen through onShowPaywall.
     */
    private var blockedFeatureName by mutableStateOf<String?>(null)
    private var pendingState by mutableStateOf<ChuteVpnSnapshot?>(null)

    /**
     * Launchers are registered as field initializers, during construction, because
     * registerForActivityResult must be called before the activity reaches STARTED. A null URI
     * means the user cancelled, and it is ignored.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) {
                pendingImportUri = uri
                pendingImportName = displayName(uri)
            }
        }

    /**
     * contents is null when the scanner is closed without a code, so nothing happens in that case.
     */
    private val qrScanLauncher =
        registerForActivityResult(ScanContract()) { result ->
            result.contents?.let { handleScanResult(it) }
        }

    /**
     * Same hand-off as filePickerLauncher, but through GetContent with a single MIME type instead
     * of OpenDocument with an array.
     */
    private val contentPickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                pendingImportUri = uri
                pendingImportName = displayName(uri)
            }
        }

    /**
     * Wrapping the base context here, before any resources are read, makes every getString in this
     * activity resolve in the locale LocaleSettings chooses.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        configurationRepository = ConfigurationRepository(this)
        val licenseManager = LicenseManager(this)
        licenseFeatureGate = ChuteLicenseGate(licenseManager, LicenseRecordCodec.getInstance(this))

        // The launch extra applies only on first creation. After recreation it is not re-read, and
        // refreshConfigurations falls back to the stored selection.
        if (savedInstanceState == null) {
            val selectedFromLaunch = intent?.getStringExtra("com.calreza.chute.extra.PENDING_FILE_NAME")
                ?.takeIf { it.isNotBlank() }
            if (selectedFromLaunch != null) {
                selectedFileName = selectedFromLaunch
            }
        }
        // Loading the list before setContent gives the first frame real data instead of the empty
        // default.
        refreshConfigurations()

        enableEdgeToEdge()
        setContent {
            ChuteTheme(darkTheme = isSystemInDarkTheme()) {
                    // The screen gets plain values and lambdas. It reads this activity's state and
                    // changes it only through these callbacks.
                    ConfigurationSelectionScreen(
                        tunnelState = VpnController.stateStore,
                        configurations = configurations,
                        selectedFileName = selectedFileName,
                        onSelectConfiguration = { fileName -> pendingSelection = fileName },
                        onOpenEditor = { fileName ->
                            val doc = configurations.find { it.fileName == fileName }
                            if (doc != null) {
                                // Managed configurations open in the text editor and all others in
                                // the structured editor. A name no longer in the cached list opens
                                // nothing.
                                if (doc.hasManagedConfig) openTextEditor(doc) else openStructuredEditor(doc)
                            }
                        },
                        onCopyConfiguration = ::copyConfiguration,
                        onRenameConfiguration = ::renameConfiguration,
                        onDeleteConfiguration = ::deleteConfiguration,
                        scanRequested = scanRequested,
                        onScanQr = {
                            scanRequested = false
                            launchQrScanner()
                        },
                        onScanQrDismissed = { scanRequested = false },
                        onPickFile = { filePickerLauncher.launch(arrayOf("*/*")) },
                        onContentPickerClick = { contentPickerLauncher.launch("*/*") },
                        onDownloadRemote = { url -> downloadFromUrl(url) },
                        onImportFromLink = { link ->
                            importFromDownloadLink(link)
                        },
                        onImportFromText = { text, fileName ->
                            importShareLink(text, fileName)
                        },
                        importStatus = importStatus,
                        onImportStatusDismissed = { importStatus = null },
                        pendingImportUri = pendingImportUri,
                        onPendingImportUriConsumed = { pendingImportUri = null },
                        pendingShareLink = pendingShareLink,
                        pendingImportName = pendingImportName,
                        onPendingShareLinkConsumed = { pendingShareLink = null },
                        pendingDownloadUrl = pendingDownloadUrl,
                        onPendingDownloadUrlConsumed = { pendingDownloadUrl = null },
                        pendingTextImport = pendingTextImport,
                        onPendingTextImportConsumed = { pendingTextImport = null },
                        pendingFileImport = pendingFileImport,
                        onPendingFileImportConsumed = { pendingFileImport = null },
                        pendingState = pendingState,
                        resolveFileName = ::displayName,
                        hasScannedCode = hasScannedCode,
                        onHasScannedCodeDismissed = { hasScannedCode = false },
                        scannedText = scannedText,
                        onScannedTextHandled = { scannedText = "" },
                        remoteImportRunning = remoteImportRunning,
                        remoteUrlError = remoteUrlError,
                        remoteDownloadSteps = remoteDownloadSteps,
                        onShowPaywall = { featureName ->
                            blockedFeatureName = featureName
                            showPaywall = true
                        }
                    )

                    // Copied to a local because a delegated property cannot be smart-cast to
                    // non-null.
                    val featureName = blockedFeatureName
                    if (featureName != null) {
                        PaywallDialog(
                            context = this@ConfigurationSelectionActivity,
                            featureName = featureName,
                            onDismiss = {
                                blockedFeatureName = null
                                showPaywall = false
                            }
                        )
                    }

                    // The dialog is composed only while pendingSelection is non-null. The confirm
                    // button clears pendingSelection before calling selectConfiguration, so the
                    // dialog closes whether the selection succeeds, fails or finishes the
                    // activity.
                    if (pendingSelection != null) {
                        AlertDialog(
                            onDismissRequest = { pendingSelection = null },
                            title = { Text(getString(R.string.cfg_confirm_selection_title)) },
                            text = { Text(getString(R.string.cfg_confirm_selection_message)) },
                            confirmButton = {
                                TextButton(onClick = {
                                    val fileName = pendingSelection!!
                                    pendingSelection = null
                                    selectConfiguration(fileName)
                                }) {
                                    Text(getString(R.string.common_confirm))
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { pendingSelection = null }) {
                                    Text(getString(R.string.common_cancel))
                                }
                            }
                        )
                    }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later calls to getIntent return this newer intent instead of the one
        // that first started the activity.
        setIntent(intent)

        // Unlike onCreate, a reused activity applies the extra on every new intent. A blank or
        // missing extra leaves the current highlight unchanged.
        val selectedFromLaunch = intent.getStringExtra("com.calreza.chute.extra.PENDING_FILE_NAME")
            ?.takeIf { it.isNotBlank() }
        if (selectedFromLaunch != null) {
            selectedFileName = selectedFromLaunch
        }
        refreshConfigurations()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up changes made while another activity, such as one of the editors,
        // was in front.
        refreshConfigurations()
    }

    private fun refreshConfigurations() {
        configurations = configurationRepository.listConfigurations()
        // The current highlight is kept only while its file is still listed; otherwise the first
        // document flagged isSelected is used, or null if none is. For example, if "home.conf" was
        // highlighted and deleted, and "work.conf" is flagged selected, the highlight becomes
        // "work.conf".
        selectedFileName = 
            selectedFileName
            ?.takeIf { selected -> configurations.any { it.fileName == selected } }
            ?: configurations.firstOrNull { it.isSelected }?.fileName
    }

    private fun launchQrScanner() {
        // Only QR codes are accepted, with no beep and free rotation. The decoded text comes back
        // through qrScanLauncher to handleScanResult.
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.cfg_scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        qrScanLauncher.launch(options)
    }

    // Name shown by the content provider, else the last path segment of the URI.
    private fun displayName(uri: Uri): String {
        // "_display_name" is the OpenableColumns display-name column. A query that returns no
        // cursor, lacks the column or has no rows falls through to the URI path.
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val columnIndex = cursor.getColumnIndex("_display_name")
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                // A row with a null name yields an empty string; it does not fall through to the
                // URI path.
                return cursor.getString(columnIndex) ?: ""
            }
        }
        val lastPathSegment = uri.lastPathSegment ?: ""
        // The segment is decoded, so a document id such as "primary:Download/wg0.conf" becomes
        // "wg0.conf". A segment with no '/' is returned whole, and a URI with no path gives "".
        return lastPathSegment.substringAfterLast('/', lastPathSegment)
    }

    /**
     * Used for share-link text, where importWithDetection works out the format. A
     * ValidationException becomes an IllegalArgumentException whose message is the localized error
     * text with one error per line, so errorMessage shows every error. Other exceptions pass
     * through unchanged.
     */
    private fun importDetectedConfiguration(content: String, fileName: String): ImportResult {
        try {
            return importWithDetection(content, fileName)
        } catch (error: ValidationException) {
            throw IllegalArgumentException(getString(R.string.cfg_error_import_errors, error.errors.joinToString(separator = "\n")))
        }
    }

    /**
     * Same conversion as importDetectedConfiguration, but through importContent, for content
     * already known to be a configuration file.
     */
    private fun importConfiguration(content: String, fileName: String): ImportResult {
        try {
            return importContent(content, fileName)
        } catch (error: ValidationException) {
            throw IllegalArgumentException(getString(R.string.cfg_error_import_errors, error.errors.joinToString(separator = "\n")))
        }
    }

    private fun handleScanResult(code: String) {
        // runCatching wraps only parseQrCode, so the failure notice below covers codes that cannot
        // be parsed. Errors inside the branches are handled by the import methods they call.
        runCatching { parseQrCode(code) }
            .onSuccess { result ->
                when (result) {
                    is ConfigUrlTarget -> importFromDownloadLink(result.url)
                    is ConfigFileTarget -> importShareLink(result.content, "Downloaded.conf")
                    is RemoteRepoTarget -> {
                        // A remote repository is loaded from its URL. hasScannedCode stays set
                        // until that download succeeds or the screen dismisses it.
                        scannedText = result.url
                        // Setting this before the download starts lets the screen show the scanned
                        // URL while the download runs.
                        hasScannedCode = true
                        downloadFromUrl(result.url)
                    }
                    is ConfigTextTarget -> {
                        // A refused check has already set blockedFeatureName, so the paywall shows
                        // and nothing is imported.
                        val allowed = canAddConfiguration(getString(R.string.cfg_feature_qr_import))
                        if (allowed) {
                            // Unlike the other imports, this path posts no LOADING notice; the
                            // notice appears only when the job ends.
                            lifecycleScope.launch(Dispatchers.IO) {
                                val saved = runCatching {
                                    // "Imported.conf" is used only when the importer gives no
                                    // suggested name, and saveImportedConfiguration makes the name
                                    // unique either way.
                                    val importResult = importConfiguration(result.rawContent, "Imported.conf")
                                    saveImportedConfiguration(importResult, "Imported.conf")
                                }
                                withContext(Dispatchers.Main) {
                                    saved.onSuccess { (configuration, warnings) ->
                                        refreshConfigurations()
                                        selectedFileName = configuration.fileName
                                        importStatus = importedNotice(warnings)
                                    }.onFailure { error ->
                                        importStatus = NoticeMessage(
                                            noticeType = NoticeType.FAIL,
                                            text = errorMessage(error),
                                            pauseSeconds = 3.0f,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            .onFailure { error ->
                importStatus = NoticeMessage(
                    noticeType = NoticeType.FAIL,
                    text = errorMessage(error),
                    pauseSeconds = 3.0f,
                )
            }
    }

    private fun importFromDownloadLink(url: String) {
        // What unwrapShareLink returns is what gets tested and fetched. A blank result is dropped
        // without any notice.
        val link = unwrapShareLink(url)
        if (link.isBlank()) {
            return
        }
        // Text that is itself a share link is imported directly, with no download. importShareLink
        // runs its own licence check, so none is done before this branch.
        if (isShareLinkText(link)) {
            importShareLink(link, "Downloaded.conf")
            return
        }
        // The gate is checked before the loading notice, so a refused import shows only the
        // paywall.
        val blocked = !canAddConfiguration(getString(R.string.cfg_feature_downloading_configuration))
        if (blocked) {
            return
        }
        importStatus = NoticeMessage(
            noticeType = NoticeType.LOADING,
            text = getString(R.string.cfg_downloading_configuration),
            pauseSeconds = Float.POSITIVE_INFINITY,
        )
        // lifecycleScope cancels this job if the activity is destroyed. Network and parsing run on
        // IO, and state is written back on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val saved = runCatching {
                // A malformed URL or a network error throws inside runCatching and ends up in the
                // failure notice. readText decodes the body as UTF-8.
                val downloaded = URL(link).readText()
                val importResult = importConfiguration(downloaded, "Downloaded.conf")
                saveImportedConfiguration(importResult, "Downloaded.conf")
            }
            withContext(Dispatchers.Main) {
                // The Pair from saveImportedConfiguration is destructured into the saved document
                // and its warnings, and the new file becomes the highlighted row.
                saved.onSuccess { (configuration, warnings) ->
                    refreshConfigurations()
                    selectedFileName = configuration.fileName
                    importStatus = importedNotice(warnings)
                }.onFailure { error ->
                    importStatus = NoticeMessage(
                        noticeType = NoticeType.FAIL,
                        text = errorMessage(error),
                        pauseSeconds = 3.0f,
                    )
                }
            }
        }
    }

    private fun importShareLink(content: String, fileName: String) {
        // The licence check runs first, so a refused import starts no job and shows no loading
        // notice.
        val blocked = !canAddConfiguration(getString(R.string.cfg_feature_importing_share_link))
        if (blocked) {
            return
        }
        importStatus = NoticeMessage(
            noticeType = NoticeType.LOADING,
            text = getString(R.string.cfg_importing_share_link),
            pauseSeconds = Float.POSITIVE_INFINITY,
        )
        lifecycleScope.launch(Dispatchers.IO) {
            val saved = runCatching {
                // The fileName passed in is only a fallback name; a suggested name from the
                // importer takes precedence in saveImportedConfiguration.
                val importResult = importDetectedConfiguration(content, fileName)
                saveImportedConfiguration(importResult, fileName)
            }
            withContext(Dispatchers.Main) {
                saved.onSuccess { (configuration, warnings) ->
                    refreshConfigurations()
                    selectedFileName = configuration.fileName
                    importStatus = importedNotice(warnings)
                }.onFailure { error ->
                    importStatus = NoticeMessage(
                        noticeType = NoticeType.FAIL,
                        text = errorMessage(error),
                        pauseSeconds = 3.0f,
                    )
                }
            }
        }
    }

    private fun downloadFromUrl(url: String) {
        // Only surrounding whitespace is removed; an empty result gets its own failure notice.
        val link = url.trim()
        if (link.isBlank()) {
            importStatus = NoticeMessage(
                noticeType = NoticeType.FAIL,
                text = getString(R.string.cfg_error_remote_url_blank),
                pauseSeconds = 2.5f,
            )
            return
        }
        // Resetting here clears the error and step log of any earlier remote download.
        remoteImportRunning = true
        remoteUrlError = null
        remoteDownloadSteps = emptyList()

        lifecycleScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // There is no canAddConfiguration check here. Instead, importAll receives the
                // gate's isAllowed check and a ready-made "requires Pro" message. Each progress
                // step it reports is appended to the step log by building a new list, so the
                // change is seen as a new state value.
                ManagedConfigRepository(link).importAll(
                    configurationRepository,
                    licenseFeatureGate::isAllowed,
                    ChuteLicenseGate.requiresProMessage(
                        this@ConfigurationSelectionActivity,
                        getString(R.string.cfg_feature_additional_configurations),
                    ),
                ) { step ->
                    remoteDownloadSteps = remoteDownloadSteps + step
                }
            }
            withContext(Dispatchers.Main) {
                // Cleared on Main before the outcome is shown, whether the import succeeded or
                // failed.
                remoteImportRunning = false
                result.onSuccess {
                    refreshConfigurations()
                    // A successful remote import ends the scanned-code state begun in
                    // handleScanResult. A failure leaves it set, with the message in
                    // remoteUrlError.
                    hasScannedCode = false
                    importStatus = NoticeMessage(
                        noticeType = NoticeType.SUCCESS,
                        text = getString(R.string.cfg_configurations_imported),
                        pauseSeconds = 2.0f,
                    )
                }.onFailure { error ->
                    remoteUrlError = errorMessage(error)
                }
            }
        }
    }

    private fun selectConfiguration(fileName: String) {
        val currentSelected = configurationRepository.loadSelectedConfiguration()?.fileName
        // Switching means there is a non-empty stored selection that differs from the chosen file.
        // With no stored selection, or when the same file is chosen again, no licence is needed;
        // for example, going from "a.conf" to "b.conf" needs one, but choosing "a.conf" first does
        // not.
        val isSwitching = currentSelected != null &&
            currentSelected.isNotEmpty() &&
            currentSelected != fileName
        val blocked = isSwitching && !licenseFeatureGate.isLicensed()
        if (blocked) {
            val switchingTitle = getString(R.string.lic_feature_switching_title)
            importStatus = NoticeMessage(
                noticeType = NoticeType.FAIL,
                text = ChuteLicenseGate.requiresProMessage(this, switchingTitle),
                pauseSeconds = 2.5f,
            )
            return
        }
        runCatching {
            // This is worked out before the stored selection changes, because it compares against
            // the previous one. A reload is needed only when the file changes while the tunnel is
            // running.
            val shouldReloadVpn = currentSelected != fileName &&
                VpnController.stateStore.value.status == VpnStatus.RUNNING
            configurationRepository.selectConfiguration(fileName)
            if (shouldReloadVpn) {
                val reloaded = VpnController.reloadConfiguration(this)
                if (!reloaded) {
                    // When the reload fails, the previous selection is stored again, and error()
                    // throws so that onFailure shows the message. With no previous selection,
                    // nothing is restored.
                    currentSelected?.let { configurationRepository.selectConfiguration(it) }
                    error(getString(R.string.el_reload_failed))
                }
            }
        }
            .onSuccess {
                refreshConfigurations()
                importStatus = NoticeMessage(
                    noticeType = NoticeType.SUCCESS,
                    text = getString(R.string.cfg_configuration_selected),
                    pauseSeconds = 1.0f,
                )
                // RESULT_OK tells the caller that a selection was stored, and the activity then
                // closes.
                setResult(RESULT_OK)
                finishAfterTransition()
            }
            .onFailure { error ->
                importStatus = NoticeMessage(
                    noticeType = NoticeType.FAIL,
                    text = errorMessage(error),
                    pauseSeconds = 3.0f,
                )
            }
    }

    private fun canAddConfiguration(featureName: String): Boolean {
        // The count comes from the repository instead of the cached list, so files saved since the
        // last refresh are counted too.
        val currentCount = configurationRepository.listConfigurations().size
        // Refusal has a side effect: setting blockedFeatureName shows the paywall for the named
        // feature, and callers need only return.
        if (!licenseFeatureGate.isAllowed(currentCount)) {
            blockedFeatureName = featureName
            return false
        }
        return true
    }

    private fun copyConfiguration(fileName: String, newName: String) {
        val document = configurations.find { it.fileName == fileName } ?: return
        if (document.hasManagedConfig) {
            // Managed configurations are refused before the licence check, so they never show the
            // paywall.
            importStatus = NoticeMessage(NoticeType.FAIL, getString(R.string.cfg_managed_cannot_copy), 2.5f)
            return
        }
        // A copy is one configuration more, so it needs the same licence as an import.
        if (!canAddConfiguration(getString(R.string.cfg_feature_copying_configuration))) {
            return
        }
        // With no dot, substringBeforeLast keeps the whole name, so "vpn" gives "vpn copy.conf",
        // while "home.conf" gives "home copy.conf".
        runCatching {
            // A blank name falls back to "<name> copy.conf".
            configurationRepository.copyConfiguration(fileName, newName.ifBlank { fileName.substringBeforeLast('.') + " copy.conf" })
        }
            .onSuccess {
                refreshConfigurations()
                importStatus = NoticeMessage(NoticeType.SUCCESS, getString(R.string.cfg_configuration_copied), 1.5f)
            }
            .onFailure { error -> importStatus = NoticeMessage(NoticeType.FAIL, errorMessage(error), 3.0f) }
    }

    private fun renameConfiguration(fileName: String, newName: String) {
        // Any exception from the repository becomes a failure notice; the list is not reloaded in
        // that case.
        runCatching { configurationRepository.renameConfiguration(fileName, newName, false) }
            .onSuccess {
                // The renamed file keeps the pick when it had it.
                if (selectedFileName == fileName) {
                    // The highlight is set to the sanitized name because that is the name
                    // refreshConfigurations will find in the new list; keeping the raw name would
                    // not match, and the highlight would fall back to the stored selection.
                    selectedFileName = configurationRepository.sanitizeFileName(newName)
                }
                refreshConfigurations()
            }
            .onFailure { error -> importStatus = NoticeMessage(NoticeType.FAIL, errorMessage(error), 3.0f) }
    }

    private fun deleteConfiguration(fileName: String) {
        // The selected configuration stays while the tunnel runs on it.
        val running = VpnController.stateStore.value.status == VpnStatus.RUNNING
        // The list is reloaded whatever the result. A false result is reported with the
        // stop-the-VPN message.
        val deleted = configurationRepository.deleteConfiguration(fileName, running)
        refreshConfigurations()
        importStatus = if (deleted) {
            NoticeMessage(NoticeType.SUCCESS, getString(R.string.cfg_configuration_deleted), 1.5f)
        } else {
            NoticeMessage(NoticeType.FAIL, getString(R.string.cfg_stop_vpn_before_delete), 2.5f)
        }
    }

    private fun openTextEditor(document: ChuteConfigurationDocument) {
        val intent = Intent(this, ConfigurationTextEditorActivity::class.java).apply {
            putExtra("com.calreza.chute.extra.FILE_NAME", document.fileName)
            // Read-only needs both a managed config and a non-null managedInterval. Since
            // onOpenEditor opens this editor only for managed configurations, on that path the
            // flag comes down to whether managedInterval is set.
            putExtra(
                "com.calreza.chute.extra.READ_ONLY",
                document.hasManagedConfig && document.managedInterval() != null,
            )
        }
        startActivity(intent)
    }

    private fun openStructuredEditor(document: ChuteConfigurationDocument) {
        val intent = Intent(this, ConfigurationStructuredEditorActivity::class.java).apply {
            // Only the file name is passed; the editor loads the document itself.
            putExtra("com.calreza.chute.extra.FILE_NAME", document.fileName)
        }
        startActivity(intent)
    }

    // Saved under a free name: the importer's suggestion (a share link's node name) or fileName.
    private fun saveImportedConfiguration(importResult: ImportResult, fileName: String): Pair<ChuteConfigurationDocument, List<String>> {
        // generateUniqueFileName runs on the IO thread, inside the import job, and the name it
        // returns is what the document is saved under. The result pairs the saved document with
        // the warnings to show.
        val name = configurationRepository.generateUniqueFileName(importResult.suggestedName ?: fileName)
        return configurationRepository.saveConfiguration(name, importResult.content, false) to buildImportWarnings(importResult)
    }

    /**
     * Without warnings the notice stays for 2 seconds. With warnings they are listed one per line
     * and it stays for 3 seconds.
     */
    private fun importedNotice(warnings: List<String>): NoticeMessage =
        if (warnings.isEmpty()) {
            NoticeMessage(NoticeType.SUCCESS, getString(R.string.cfg_configurations_imported), 2.0f)
        } else {
            NoticeMessage(NoticeType.SUCCESS, getString(R.string.cfg_imported_with_warnings, warnings.joinToString("\n")), 3.0f)
        }

    private fun buildImportWarnings(importResult: ImportResult): List<String> {
        // The importer's own warnings come first. Unsupported fields add a single extra line
        // joined with commas, so ["MTU", "DNS"] gives one warning naming "MTU, DNS".
        return buildList {
            addAll(importResult.warnings)
            if (importResult.unsupportedFields.isNotEmpty()) {
                add(
                    getString(
                        R.string.cfg_import_unsupported_fields,
                        importResult.unsupportedFields.joinToString(", ")
                    )
                )
            }
        }
    }

    private fun errorMessage(error: Throwable): String {
        // A ResourceError with a resource id shows that localized string. Any other error shows
        // its message, or toString when the message is null, so an IllegalStateException with no
        // message shows "java.lang.IllegalStateException".
        return if (error is ResourceError) {
            error.messageResId?.let { getString(it) } ?: (error.message ?: error.toString())
        } else {
            error.message ?: error.toString()
        }
    }
}
