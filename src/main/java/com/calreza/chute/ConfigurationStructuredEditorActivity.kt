/*
 * Hosts the structured editor for one saved configuration, along with the checks and actions that
 * editor calls back into. onCreate starts the core if needed, loads the configuration named by the
 * FILE_NAME extra, parses it into a draft and hands the draft and a status line to a
 * ConfigViewModel that the Compose content is built on. The observable fields are Compose state
 * that the editor reads and the activity or its result callbacks write. The companion functions
 * take the activity so their messages use its localized strings: a draft validator, a CA installer
 * from P12 data and a duplicate-name check.
 */
package com.calreza.chute

import android.os.Bundle
import android.security.KeyChain
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Manager.KLRunManager
import app.converter.ConfigError
import app.converter.PortState
import app.converter.ProtocolState
import app.converter.StructuredConfigurationDraft
import app.converter.SurgeConfigConverter
import app.chute.core.ChuteCoreManager
import app.transport.ConfigurationRepository
import app.editor.ConfigViewModel
import app.editor.ConfigViewModelFactory
import app.endpoint.validateEndpoint
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.language.LocaleSettings
import app.ui.ConfigEditorContent
import app.ui.ImportResultCallback
import net.elrara.validateRemoteEndpoint
import net.rallaro.EndpointUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary

class ConfigurationStructuredEditorActivity : ComponentActivity() {
    /**
     * Holds the license gate's answer, not a count of configurations; refreshState rewrites it on
     * create and on every resume.
     */
    val hasConfigurations = mutableStateOf(false)
    // A CA P12 picked in the file picker (Base64) and its message, until the editor applies them.
    val caP12Base64 = mutableStateOf<String?>(null)
    val p12ImportMessage = mutableStateOf<String?>(null)

    /**
     * Assigned in onCreate before any listing, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var configurationRepository: ConfigurationRepository

    /**
     * Result launchers must be registered before the activity is started, which a property
     * initializer guarantees; this one and the next build the same callback type and differ only
     * in the integer passed.
     */
    val filePickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { result ->
        ImportResultCallback(this, 0).onActivityResult(result)
    }
    // The text editor, opened on a draft; its result carries the edited draft back.
    val textEditorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        ImportResultCallback(this, 1).onActivityResult(result)
    }
    val returnedDraftContent = mutableStateOf<String?>(null)
    val draftError = mutableStateOf<String?>(null)
    // The tailnet's nodes, as the last Tailscale verification fetched them.
    val tailscaleNodes = mutableStateOf<List<KLTailscaleNodeSummary>>(emptyList())

    /**
     * Resources are wrapped here, before onCreate, so every getString below already uses the
     * app's chosen locale.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    companion object {
        /**
         * Checks the external access endpoint, then the HTTP controller, then the MCP server, and
         * returns the localized message for the first failure; null means all three passed. For
         * the first two the "enabled" argument is simply whether the field is non-blank, while the
         * MCP check uses its explicit enabled flag and the controller's externalHTTPSecret.
         */
        fun validationError(
            activity: ConfigurationStructuredEditorActivity,
            draft: StructuredConfigurationDraft,
        ): String? {
            EndpointUtils.validateEndpoint(
                draft.externalAccess,
                !draft.externalAccess.isBlank(),
            )?.let { state ->
                return when (state) {
                    ConfigError.PortInvalid -> activity.getString(R.string.ef_ec_port_invalid)
                    ConfigError.PasswordRequired -> activity.getString(R.string.ef_ec_password_required)
                    ConfigError.HostInvalid -> activity.getString(R.string.ef_ec_host_invalid)
                }
            }
            validateEndpoint(
                draft.externalHTTPController,
                draft.externalHTTPSecret,
                !draft.externalHTTPController.isBlank(),
            )?.let { state ->
                return when (state) {
                    PortState.PortInvalid -> activity.getString(R.string.ef_ec_port_invalid)
                    PortState.SecretRequired -> activity.getString(R.string.ef_ec_secret_required)
                    PortState.HostInvalid -> activity.getString(R.string.ef_ec_host_invalid)
                }
            }
            validateRemoteEndpoint(
                draft.externalMCPServer,
                draft.externalHTTPSecret,
                draft.externalMCPServerEnabled,
            )?.let { state ->
                return when (state) {
                    ProtocolState.PortInvalid ->
                        activity.getString(R.string.ef_ec_mcp_port_invalid)
                    ProtocolState.WifiNeedsSecret ->
                        activity.getString(R.string.ef_ec_mcp_wifi_needs_secret)
                }
            }
            return null
        }

        /**
         * Finds the first X.509 certificate in the P12 data and opens the system install dialog
         * for it. Missing or undecodable data is reported before a blank passphrase, and a wrong
         * passphrase surfaces as the IOException from KeyStore.load.
         */
        @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
        fun installCaCertificate(
            activity: ConfigurationStructuredEditorActivity,
            path: String,
            passphrase: String,
        ) {
            // The value is either the path of a P12 file or base64-encoded P12 data.
            val value = StringHelper.requireAndTrim(path, "value", path)
            // A value naming an existing file is read from disk, and any other value is decoded as
            // Base64. The MIME decoder skips line breaks in pasted text. An unreadable file, a
            // failed decode or zero decoded bytes all become null and end in the "not exist"
            // error.
            val rawBytes: ByteArray? = when {
                value.isEmpty() -> null
                File(value).isFile -> runCatching {
                    File(value).readBytes()
                }.getOrNull()
                else -> runCatching {
                    Base64.getMimeDecoder().decode(value)
                }.getOrNull()?.takeIf { it.isNotEmpty() }
            }
            val p12Bytes = rawBytes ?: throw IllegalArgumentException(
                activity.getString(R.string.el_ca_p12_not_exist),
            )
            if (passphrase.isBlank()) {
                throw IllegalArgumentException(activity.getString(R.string.el_ca_passphrase_required))
            }
            val keyStore = KeyStore.getInstance("PKCS12")
            ByteArrayInputStream(p12Bytes).use { input ->
                keyStore.load(input, passphrase.toCharArray())
            }
            val aliases = keyStore.aliases()
            // Only the first alias holding an X509Certificate is installed, after which the method
            // returns. Aliases whose certificate is null or of another type are skipped.
            while (aliases.hasMoreElements()) {
                val certificate = keyStore.getCertificate(aliases.nextElement()) as? X509Certificate ?: continue
                activity.startActivity(
                    KeyChain.createInstallIntent().apply {
                        putExtra(KeyChain.EXTRA_CERTIFICATE, certificate.encoded)
                        // EXTRA_NAME is the suggested name shown in the system install dialog,
                        // which the user can still change or cancel.
                        putExtra(KeyChain.EXTRA_NAME, "Chute MITM CA")
                    },
                )
                return
            }
            // Reached only when the store loaded but held no X.509 certificate under any alias.
            throw IllegalStateException(activity.getString(R.string.el_ca_p12_no_certificate))
        }

        /**
         * Returns a localized "name taken" message naming the trimmed candidate, or null when
         * there is no clash or the candidate is blank.
         */
        fun findDuplicateName(
            activity: ConfigurationStructuredEditorActivity,
            candidate: String,
            existingNames: ArrayList<String>,
        ): String? {
            if (candidate.isBlank()) {
                return null
            }
            val trimmed = candidate.trim()
            if (trimmed.isBlank()) {
                return null
            }
            // A clash means equal match keys, not equal strings. Blank existing names are ignored,
            // and the list must not contain the name being edited, or that name matches itself.
            val key = kLPolicyNameMatchKey(candidate)
            if (existingNames.any { name ->
                    !name.isBlank() && kLPolicyNameMatchKey(name) == key
                }
            ) {
                return activity.getString(R.string.ef_name_taken, trimmed)
            }
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The core is started only when no global path is set, so reopening the editor in a
        // running process does not start it again.
        if (KLRunManager.globalPath == null) {
            ChuteCoreManager.start(this, "android")
        }
        configurationRepository = ConfigurationRepository(this)
        refreshState()

        // A blank extra is treated like a missing one: no document is loaded and the editor opens
        // with a null draft and an empty status.
        val initialFileName = intent.getStringExtra("com.calreza.chute.extra.FILE_NAME").orEmpty()
            .takeIf { !it.isBlank() }
        val document = initialFileName?.let { fileName ->
            configurationRepository.listConfigurations().firstOrNull { it.fileName == fileName }
        }
        val draft = document?.let {
            // A parse failure is swallowed into a null draft; the failure still shows through
            // errorSummary or parseError below.
            runCatching { SurgeConfigConverter.parseConfig(it.content) }.getOrNull()
        }
        val errorSummary = document?.let {
            if (it.isValid) {
                getString(R.string.el_valid_configuration)
            } else {
                // Falls back to the raw parse error when the summary is blank, so an invalid file
                // never shows an empty status.
                it.errorSummary().ifBlank { it.parseError.orEmpty() }
            }
        }.orEmpty()

        // The factory's arguments are used only when the ViewModel is first created. After a
        // rotation the existing ViewModel is returned, and the draft re-read above is ignored.
        val viewModel = ViewModelProvider(
            viewModelStore,
            ConfigViewModelFactory(
                draft,
                document?.fileName.orEmpty(),
                errorSummary,
            ),
            defaultViewModelCreationExtras,
        )[ConfigViewModel::class]

        enableEdgeToEdge()
        // ConfigEditorContent is constructed and then invoked by the trailing call inside the
        // composition.
        setContent { ConfigEditorContent(viewModel, document, this@ConfigurationStructuredEditorActivity)() }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the license state so that a change made in another screen shows when the user
        // returns here.
        refreshState()
    }

    fun refreshState() {
        hasConfigurations.value = ChuteLicenseGate(
            LicenseManager(this),
            LicenseRecordCodec.getInstance(this),
        ).isLicensed()
    }
}
