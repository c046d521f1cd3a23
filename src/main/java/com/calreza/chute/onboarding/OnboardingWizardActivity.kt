package com.calreza.chute.onboarding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.callbacks2.VpnController
import app.chute.core.ConfigImporter
import app.chute.core.LinkDownload
import app.convert.ImportException
import app.language.LocaleSettings
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.onboarding.ConfigGenerator
import app.onboarding.DraftState
import app.onboarding.WizardActivityCallback
import app.onboarding.WizardCallbackLambda
import app.onboarding.WizardPage
import app.onboarding.WizardPageContent
import app.onboarding.WizardSavedConfiguration
import app.onboarding.WizardStep
import app.onboarding.WizardUiState
import app.onboarding.activateAction
import app.onboarding.importFileAction
import app.onboarding.qrCodeAction
import app.onboarding.subscriptionAction
import app.transport.ConfigurationRepository
import com.calreza.chute.ChuteTheme
import com.calreza.chute.R
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notice.NoticeMessage
import app.ui2.NoticeType
import spinner.Spinner
import verify.VerifyFailed
import verify.VerifySuccess
import verify.Verifying

/**
 * The onboarding wizard a first start opens: it sets up the first configuration from a subscription
 * URL, a QR code, a file, or by hand (a server, the websites that go through it and the DNS), saves it,
 * and starts the tunnel.
 */
class OnboardingWizardActivity : FragmentActivity() {

    lateinit var configurationRepository: ConfigurationRepository

    val wizardState = mutableStateOf(
        WizardUiState(
            step = WizardStep.WELCOME,
            navStack = emptyList(),
            context = DraftState(),
            savedDocument = null,
            savedWarnings = emptyList(),
            savedUnsupportedFields = emptyList(),
            verifyResult = null,
            isActivating = false,
            pendingDiscard = false,
            largeRuleTableWarning = false,
        ),
    )
    val statusMessage = mutableStateOf<NoticeMessage?>(null)

    val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), WizardActivityCallback(this, 0)::onActivityResult)
    val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), WizardActivityCallback(this, 1)::onActivityResult)
    val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent(), WizardActivityCallback(this, 2)::onActivityResult)
    val qrScanLauncher = registerForActivityResult(ScanContract(), WizardCallbackLambda(this, 0))

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configurationRepository = ConfigurationRepository(this)
        enableEdgeToEdge()
        setContent { ChuteTheme { Spinner(statusMessage) { WizardContent() } } }
    }

    @Composable
    fun WizardContent() {
        val state = wizardState.value
        BackHandler(enabled = state.navStack.isNotEmpty()) { goBack() }
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                if (state.navStack.isNotEmpty()) {
                    IconButton(onClick = { goBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                }
                Spacer(Modifier.weight(1f))
                if (state.step == WizardStep.WELCOME) {
                    TextButton(onClick = { finishOnboarding() }) {
                        Text(stringResource(R.string.onboard_wz_skip), color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            AnimatedContent(targetState = WizardPage(state.step, state.navStack.size), label = "wizard") { page ->
                WizardPageContent(this@OnboardingWizardActivity, wizardState.value)(this, page)
            }
        }
    }

    /** Shows [step], keeping the current one to go back to. */
    fun goToStep(step: WizardStep) {
        val state = wizardState.value
        if (state.step == step) return
        wizardState.value = state.copy(step = step, navStack = state.navStack + state.step)
    }

    private fun goBack() {
        val state = wizardState.value
        val previous = state.navStack.lastOrNull() ?: return
        wizardState.value = state.copy(step = previous, navStack = state.navStack.dropLast(1))
    }

    fun infoMessage(resId: Int) = NoticeMessage(NoticeType.INFO, getString(resId), 2f)
    fun failureMessage(resId: Int) = NoticeMessage(NoticeType.FAIL, getString(resId), 3f)
    fun loadingStatus(resId: Int) = NoticeMessage(NoticeType.LOADING, getString(resId), Float.POSITIVE_INFINITY)

    /** A second configuration needs Pro, like every other import. */
    fun checkLicenseGate(): Boolean {
        val gate = ChuteLicenseGate(LicenseManager(this), LicenseRecordCodec.getInstance(this))
        if (gate.isAllowed(configurationRepository.listConfigurations().size)) return true
        statusMessage.value = NoticeMessage(
            NoticeType.FAIL,
            ChuteLicenseGate.requiresProMessage(this, getString(R.string.main_feature_additional_configurations)),
            3f,
        )
        return false
    }

    /** Downloads the subscription at [url] and saves it as a managed configuration. */
    fun openUrl(url: String) {
        if (!checkLicenseGate()) return
        statusMessage.value = NoticeMessage(NoticeType.LOADING, getString(R.string.onboard_wz_subscription_load), Float.POSITIVE_INFINITY)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { saved(ConfigImporter.importSubscription(configurationRepository, url, URL(url).readText())) }
            }
            subscriptionAction(result, this@OnboardingWizardActivity)
        }
    }

    /** Imports a configuration, share link or subscription URL given as text (scanned or read from a file). */
    fun importText(text: String) {
        val trimmed = text.trim()
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            openUrl(trimmed)
            return
        }
        if (!checkLicenseGate()) return
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { saved(ConfigImporter.importLink(configurationRepository, trimmed, "Imported.conf")) }
            }
            qrCodeAction(result, this@OnboardingWizardActivity)
        }
    }

    /** Imports a file's text, reporting as a file import. */
    fun importFileText(text: String) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { saved(ConfigImporter.importLink(configurationRepository, text, "Imported.conf")) }
            }
            importFileAction(result, this@OnboardingWizardActivity)
        }
    }

    private fun saved(download: LinkDownload) = WizardSavedConfiguration(
        download.document,
        download.conversion.converted,
        download.conversion.warnings,
        download.conversion.unsupportedFields,
        download.conversion.wireGuard,
    )

    fun handleDeepLink(link: String) = importText(link)

    fun pickFile() {
        filePickerLauncher.launch("*/*")
    }

    /** Scans a QR code, asking for the camera first when needed. */
    fun openScanner() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startQrScan()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    fun startQrScan() {
        qrScanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false))
    }

    /** Checks that the server of the manual setup answers (a TCP connect within 5 s). */
    fun startVerify() {
        val draft = wizardState.value.context
        wizardState.value = wizardState.value.copy(verifyResult = Verifying)
        lifecycleScope.launch {
            val reached = withContext(Dispatchers.IO) {
                runCatching { Socket().use { it.connect(InetSocketAddress(draft.host, draft.port), 5000) } }.isSuccess
            }
            wizardState.value = wizardState.value.copy(verifyResult = if (reached) VerifySuccess(draft.host) else VerifyFailed)
        }
    }

    /** Saves the generated configuration of the manual setup, selects it and starts the tunnel. */
    fun createAndConnect() {
        if (!checkLicenseGate()) return
        wizardState.value = wizardState.value.copy(isActivating = true)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val text = ConfigGenerator.buildConfig(wizardState.value.context)
                    val name = configurationRepository.generateUniqueFileName("Chute.conf")
                    configurationRepository.saveConfiguration(name, text, true)
                }
            }
            activateAction(result, this@OnboardingWizardActivity)
        }
    }

    /** Ends the wizard; the home screen shows the configuration it set up. */
    fun finishOnboarding() {
        finish()
    }

    companion object {
        /** Selects the saved configuration and shows the import summary. */
        @JvmStatic
        fun applySavedConfiguration(activity: OnboardingWizardActivity, saved: WizardSavedConfiguration) {
            activity.configurationRepository.selectConfiguration(saved.document.fileName)
            val state = activity.wizardState.value
            activity.wizardState.value = state.copy(
                step = WizardStep.IMPORT_COMPLETE,
                navStack = state.navStack + state.step,
                savedDocument = saved.document,
                savedWarnings = saved.warnings,
                savedUnsupportedFields = saved.unsupportedFields,
            )
        }

        @JvmStatic
        fun savedConfigurationMessage(activity: OnboardingWizardActivity, saved: WizardSavedConfiguration): NoticeMessage {
            val warning = saved.warnings.firstOrNull()
            return if (warning != null) {
                NoticeMessage(NoticeType.SUCCESS, activity.getString(R.string.cfg_imported_with_warnings, warning), 3f)
            } else {
                NoticeMessage(NoticeType.SUCCESS, activity.getString(R.string.cfg_configuration_imported), 1.5f)
            }
        }

        @JvmStatic
        fun importErrorMessage(activity: OnboardingWizardActivity, failure: ImportException): NoticeMessage =
            NoticeMessage(NoticeType.FAIL, activity.getString(R.string.cfg_error_import_errors, failure.errors.joinToString("\n")), 3f)
    }
}
