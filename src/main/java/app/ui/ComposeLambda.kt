package app.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.biometrics.BiometricManager
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.LaunchedEffectImpl
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.createCompositionCoroutineScope
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.apps.InstalledApp
import app.apps.InstalledAppsLoader
import app.chute.core.GeoIpDatabases
import app.chute.core.GeoIpSource
import app.chute.core.TailscaleStatus
import app.config.ConfigPreview
import app.items.SettingItem
import app.license.CertificateVerifier
import app.license.LicenseApiClient
import app.license.LicenseRepository
import app.license.LicenseService
import app.license.LicenseState
import app.license.LicenseStatus
import app.licensing.LicenseController
import app.remote.RemoteProfile
import app.remote.RemoteProfileStore
import app.security.BiometricStatus
import app.session.SessionRecord
import app.session.SessionRepository
import app.settings.AppSettings
import app.settings.PerAppMode
import app.settings.ProxyServiceDefaults
import app.settings.ProxyServiceMode
import app.state.StateFactory
import app.ui.theme.AppTheme
import app.util.formatRuleCount
import app.util.formatTimestamp
import com.google.android.gms.internal.measurement.mb_2
import com.calreza.chute.AboutActivity
import com.calreza.chute.AppListActivity
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.dashboard.remote.RemoteDashboardActivity
import com.calreza.chute.session.SessionListActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function2

/**
 * One Function2 stands in for many composable lambdas: the first argument is the Composer and the
 * second is the Int change mask. Each kind casts target to one fixed type, for example
 * AboutActivity for 0, InstalledApp for 2, LicenseActivity for 7 and SessionRecord for the else
 * branch, so pairing a kind with the wrong target fails with ClassCastException at the cast. Every
 * branch returns Unit or the Unit from a helper.
 */
class ComposeLambda(val kind: Int, val target: Any?) : Function2<Any?, Any?, Any?> {
    /**
     * Dispatches on kind; kinds 13 to 18 go to the private helpers below, and any kind not listed,
     * negative values included, renders the session delete message.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        // rememberedValue returns this sentinel for a slot that has never been written, which is
        // how each block below tells a first composition from a recomposition.
        val empty = Composer.Empty
        when (kind) {
            0 -> {
                val composer = arg1 as Composer
                val changed = (arg2 as Number).toInt()
                val activity = target as AboutActivity
                // The body is skipped only when the low two bits of the change mask equal 2 and
                // the composer says skipping is allowed; any other mask, such as 0 or 1, runs the
                // full body.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Null when no back dispatcher owner is provided; it is passed on to the
                    // content as is.
                    val backDispatcher = LocalOnBackPressedDispatcherOwner.getCurrent(composer)?.onBackPressedDispatcher
                    // Each replace group wraps one remembered slot under a fixed key, so the slot
                    // keeps its position even if the surrounding code branches.
                    composer.startReplaceGroup(1211089078)
                    var slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Created once and reused by the initialisers below, which all read its
                        // prefs, so this block must stay ahead of them.
                        slot = AppSettings(activity.applicationContext)
                        composer.updateRememberedValue(slot)
                    }
                    val settings = slot as AppSettings
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211091775)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Initial values are read from settings only on first composition; after
                        // that the MutableState is what the screen shows, and preference writes
                        // made elsewhere do not refresh it.
                        slot = mutableStateOf(settings.perAppMode())
                        composer.updateRememberedValue(slot)
                    }
                    val perAppMode = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211094850)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.themeMode())
                        composer.updateRememberedValue(slot)
                    }
                    val themeMode = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211098181)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val groupDialogVisible = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211100648)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // getString can still return null when null was stored under the key, so
                        // null collapses to an empty name.
                        val groupName = settings.prefs.getString("widget_policy_group_name", "")
                        slot = mutableStateOf(groupName ?: "")
                        composer.updateRememberedValue(slot)
                    }
                    val widgetGroupName = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211104325)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val retentionDialogVisible = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211106792)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Missing key yields 10; a stored 0 is raised to 1 and a stored 500 is
                        // lowered to 200, so the state always starts inside 1..200.
                        slot = mutableStateOf(settings.prefs.getInt("session_retention_count", 10).coerceIn(1, 200))
                        composer.updateRememberedValue(slot)
                    }
                    val sessionRetention = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211113157)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val biometricDialogVisible = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211115391)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        val applicationContext = activity.applicationContext
                        // getSystemService can return null on devices without the service, which
                        // the branch below handles.
                        val manager = applicationContext.applicationContext.getSystemService(BiometricManager::class.java)
                        val result: Int
                        if (manager == null) {
                            Log.e("BiometricManager", "Failure in canAuthenticate(). BiometricManager was null.")
                            // A missing manager is treated as code 1, which the mapping below
                            // turns into HARDWARE_UNAVAILABLE.
                            result = 1
                        } else {
                            // Weak biometrics or device credential
                            result = manager.canAuthenticate(33023)
                        }
                        // Only codes 0, 1, 11 and 12 get their own status; any other code falls to
                        // UNAVAILABLE.
                        slot = when (result) {
                            0 -> BiometricStatus.AVAILABLE
                            1 -> BiometricStatus.HARDWARE_UNAVAILABLE
                            11 -> BiometricStatus.NOT_ENROLLED
                            12 -> BiometricStatus.NO_HARDWARE
                            else -> BiometricStatus.UNAVAILABLE
                        }
                        // Checked once per composition lifetime, so enrolling a biometric while
                        // the screen stays composed is not reflected.
                        composer.updateRememberedValue(slot)
                    }
                    // Kept as a plain value rather than a state, since nothing here writes it
                    // after the first check.
                    val biometricStatus = slot as BiometricStatus
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211118433)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("bio_pass_enabled", false))
                        composer.updateRememberedValue(slot)
                    }
                    val bioPassEnabled = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211121438)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("start_on_boot", false))
                        composer.updateRememberedValue(slot)
                    }
                    val startOnBoot = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211124449)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("restrict_to_wifi", false))
                        composer.updateRememberedValue(slot)
                    }
                    val restrictToWifi = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211127619)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The default is the name of the default mode, so a missing key parses to
                        // ProxyServiceDefaults.MODE.
                        val storedMode = settings.prefs.getString("proxy_service_mode", ProxyServiceDefaults.MODE.name)
                        // Unknown stored values fall back to the default mode
                        val mode = runCatching { ProxyServiceMode.valueOf(storedMode ?: "SYSTEM_VPN") }
                            .getOrDefault(ProxyServiceDefaults.MODE)
                        slot = mutableStateOf(mode)
                        composer.updateRememberedValue(slot)
                    }
                    val proxyServiceMode = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211130917)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("system_proxy_enabled", false))
                        composer.updateRememberedValue(slot)
                    }
                    val systemProxyEnabled = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211134046)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("allow_bypass", false))
                        composer.updateRememberedValue(slot)
                    }
                    val allowBypass = slot as MutableState<*>
                    composer.endReplaceGroup()
                    // Read from the activity on every composition and never remembered here.
                    val uiState = activity.uiState
                    // With no inputs, rememberSaveable never resets the saved value because of a
                    // key change.
                    val inputs = arrayOf<Any>()
                    composer.startReplaceGroup(1211146908)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Remembered so the same initializer instance is handed to
                        // rememberSaveable on each composition.
                        slot = StateFactory(1)
                        composer.updateRememberedValue(slot)
                    }
                    val initializer = slot as Function0<*>
                    composer.endReplaceGroup()
                    // Unlike the plain remember slots around it, this value is saved into instance
                    // state and restored when the activity is recreated.
                    val savedState = rememberSaveable(inputs, initializer, composer, 48) as MutableState<*>
                    composer.startReplaceGroup(1211153718)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Starts null and is written only by the screen content that receives it.
                        slot = mutableStateOf(null)
                        composer.updateRememberedValue(slot)
                    }
                    val pendingDialog = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211156453)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val confirmVisible = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1211158725)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val warningVisible = slot as MutableState<*>
                    composer.endReplaceGroup()
                    // Every holder created above is captured by the content lambda; the content
                    // reads and writes these same objects, so the argument order must match the
                    // AboutScreenContent constructor exactly.
                    AppTheme(
                        rememberComposableLambda(
                            -1995394697,
                            AboutScreenContent(
                                savedState, activity, settings, backDispatcher, themeMode, proxyServiceMode,
                                perAppMode, restrictToWifi, systemProxyEnabled, allowBypass, uiState, startOnBoot,
                                widgetGroupName, groupDialogVisible, biometricStatus, sessionRetention,
                                retentionDialogVisible, bioPassEnabled, biometricDialogVisible, pendingDialog,
                                confirmVisible, warningVisible
                            ),
                            composer
                        ),
                        composer,
                        6
                    )
                }
                return Unit
            }
            1 -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The context comes from LocalContext rather than target; target is used only
                    // when the content is built.
                    val context = composer.consume(LocalContext) as Context
                    composer.startReplaceGroup(-897531348)
                    var slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = AppSettings(context.applicationContext)
                        composer.updateRememberedValue(slot)
                    }
                    val settings = slot as AppSettings
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-897528461)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Stored as a plain value, so the mode is read once and later changes in
                        // settings are not seen until this slot is rebuilt.
                        slot = settings.perAppMode()
                        composer.updateRememberedValue(slot)
                    }
                    val perAppMode = slot as PerAppMode
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-897526252)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The loader and the initial package selection are captured together once;
                        // the selection state owns them from then on.
                        val loader = InstalledAppsLoader(context.applicationContext, 0)
                        val selectedPackages = settings.selectedPackages()
                        slot = AppSelectionState(loader, selectedPackages)
                        composer.updateRememberedValue(slot)
                    }
                    val selection = slot as AppSelectionState
                    composer.endReplaceGroup()
                    val backDispatcher = LocalOnBackPressedDispatcherOwner.getCurrent(composer)?.onBackPressedDispatcher
                    // Cast after the remember blocks; only the content lambda uses the activity.
                    val activity = target as AppListActivity
                    AppTheme(
                        rememberComposableLambda(
                            1025124755,
                            AppListScreenContent(activity, backDispatcher, selection, perAppMode, settings, 0),
                            composer
                        ),
                        composer,
                        6
                    )
                }
                return Unit
            }
            2 -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Turns the app icon into a bitmap at its intrinsic size so Compose can draw
                    // it as an ImageBitmap.
                    val icon: Drawable = (target as InstalledApp).icon
                    val width = icon.intrinsicWidth
                    val height = icon.intrinsicHeight
                    val bitmap: Bitmap
                    // A bitmap drawable is reused directly when its bitmap already has the
                    // intrinsic size, for example 48x48 against 48x48; otherwise a filtered scaled
                    // copy is made.
                    if (icon is BitmapDrawable) {
                        // A bitmap drawable without a bitmap cannot be converted, so composition
                        // stops here with IllegalArgumentException.
                        if (icon.bitmap == null) {
                            throw IllegalArgumentException("bitmap is null")
                        }
                        bitmap = if (width == icon.bitmap.width && height == icon.bitmap.height) {
                            icon.bitmap
                        } else {
                            Bitmap.createScaledBitmap(icon.bitmap, width, height, true)
                        }
                    } else {
                        // The current bounds are saved so they can be put back after drawing,
                        // because the drawable may be shared with other views.
                        val bounds = icon.bounds
                        val left = bounds.left
                        val top = bounds.top
                        val right = bounds.right
                        val bottom = bounds.bottom
                        // createBitmap rejects a width or height of zero or less, so a drawable
                        // with no intrinsic size cannot take this path.
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        // Drawing covers the whole new bitmap only while the bounds match its
                        // size.
                        icon.setBounds(0, 0, width, height)
                        icon.draw(Canvas(bitmap))
                        // Restores the saved bounds so the drawing above leaves the drawable as it
                        // found it.
                        icon.setBounds(left, top, right, bottom)
                    }
                    Image(
                        bitmap.asImageBitmap(),
                        androidx.compose.foundation.layout.b_2.i(Modifier, 7),
                        composer,
                        25008
                    )
                }
                return Unit
            }
            3 -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The title comes from the menu entry's string resource and is resolved
                    // through the composition on each run.
                    Text(
                        stringResource((target as MenuEntry).titleRes, composer), null, 0L, 0L, null, null, 0L, null,
                        0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                    )
                }
                return Unit
            }
            4 -> {
                val composer = arg1 as Composer
                val changed = (arg2 as Number).toInt()
                val info = target as SignInInfo
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    composer.startReplaceGroup(-1644924262)
                    // Reads both messages so the sign-in note is added only when they differ.
                    val baseMessage = info.baseMessage
                    val message = info.message
                    // If message is "Session expired" and baseMessage is something else, the text
                    // becomes "Session expired", a blank line, then the note; equal strings show
                    // the message alone.
                    val text = if (baseMessage != message) {
                        message + "\n\n" + stringResource(R.string.cp_web_console_signin_note, composer)
                    } else {
                        message
                    }
                    composer.endReplaceGroup()
                    Text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                }
                return Unit
            }
            5 -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The node count is passed as the only format argument of the title string.
                    Text(
                        stringResource(
                            R.string.cp_tailscale_nodes_title,
                            arrayOf<Any?>((target as TailscaleStatus).nodeCount),
                            composer
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 0, 3120, 120830
                    )
                }
                return Unit
            }
            6 -> {
                val composer = arg1 as Composer
                val changed = (arg2 as Number).toInt()
                val activity = target as GeoIpDatabaseActivity
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val backDispatcher = LocalOnBackPressedDispatcherOwner.getCurrent(composer)?.onBackPressedDispatcher
                    // Remembered outside any replace group, so the same scope instance comes back
                    // on every recomposition, which keeps the callback check below from rebuilding
                    // the callback.
                    var slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = createCompositionCoroutineScope(composer)
                        composer.updateRememberedValue(slot)
                    }
                    val scope = slot as CoroutineScope
                    composer.startReplaceGroup(1866969872)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = AppSettings(activity.applicationContext)
                        composer.updateRememberedValue(slot)
                    }
                    val settings = slot as AppSettings
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866972552)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Both database statuses are read once at first composition; later changes
                        // reach the screen only through writes to these states, such as the ones
                        // the import callback receives.
                        slot = mutableStateOf(GeoIpDatabases.status(activity.applicationContext, GeoIpSource.GEOIP))
                        composer.updateRememberedValue(slot)
                    }
                    val geoIpInfo = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866977960)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(GeoIpDatabases.status(activity.applicationContext, GeoIpSource.IPASN))
                        composer.updateRememberedValue(slot)
                    }
                    val ipAsnInfo = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866983391)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    // Separate busy flags let the GeoIP and IPASN rows show progress
                    // independently.
                    val geoIpBusy = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866985567)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val ipAsnBusy = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866987775)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val importing = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866989983)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val importFailed = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866994398)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(null)
                        composer.updateRememberedValue(slot)
                    }
                    // Starts null and is written by the screen content before launching the
                    // picker, so the callback can tell which database is being imported.
                    val importTarget = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1866999998)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(null)
                        composer.updateRememberedValue(slot)
                    }
                    val message = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1867003195)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Null stored values collapse to an empty field, the same as a missing
                        // key.
                        val url = settings.prefs.getString("geoip_custom_url", "")
                        slot = mutableStateOf(url ?: "")
                        composer.updateRememberedValue(slot)
                    }
                    val geoIpCustomUrl = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1867006299)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        val url = settings.prefs.getString("ipasn_custom_url", "")
                        slot = mutableStateOf(url ?: "")
                        composer.updateRememberedValue(slot)
                    }
                    val ipAsnCustomUrl = slot as MutableState<*>
                    composer.endReplaceGroup()
                    // A fresh contract instance on each composition is accepted by
                    // rememberLauncherForActivityResult, which keeps its own registration.
                    val contract = ActivityResultContracts.OpenDocument()
                    composer.startReplaceGroup(1867065582)
                    // The callback is rebuilt only when the scope instance or the activity
                    // changes; with the remembered scope and the same activity it keeps its
                    // identity between recompositions.
                    val callbackChanged = composer.changedInstance(scope) or composer.changed(activity)
                    slot = composer.rememberedValue()
                    if (callbackChanged || slot === empty) {
                        // The callback shares the importTarget, importing, importFailed and status
                        // holders with the screen content, so an import result updates what the
                        // content shows.
                        slot = GeoIpImportCallback(scope, importTarget, importing, importFailed, activity, geoIpInfo, ipAsnInfo)
                        composer.updateRememberedValue(slot)
                    }
                    val onResult = slot as Function1<*, *>
                    composer.endReplaceGroup()
                    // Launching it opens the system document picker; the picked Uri, or null on
                    // cancel, is delivered to onResult.
                    val launcher: ManagedActivityResultLauncher<*, *> =
                        rememberLauncherForActivityResult(contract, onResult, composer)
                    // The content receives the launcher and every holder above, and it is the only
                    // place that starts downloads or imports.
                    AppTheme(
                        rememberComposableLambda(
                            160485291,
                            SettingsScreenContent(
                                activity, settings, scope, launcher, backDispatcher, geoIpInfo, geoIpBusy, importing,
                                geoIpCustomUrl, ipAsnBusy, ipAsnInfo, importTarget, message, importFailed,
                                ipAsnCustomUrl
                            ),
                            composer
                        ),
                        composer,
                        6
                    )
                }
                return Unit
            }
            7 -> {
                val composer = arg1 as Composer
                val changed = (arg2 as Number).toInt()
                val activity = target as LicenseActivity
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val backDispatcher = LocalOnBackPressedDispatcherOwner.getCurrent(composer)?.onBackPressedDispatcher
                    composer.startReplaceGroup(-902482042)
                    var slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The repository, client and verifier are remembered first because
                        // LicenseService below is built from all three, so these blocks must stay
                        // in this order.
                        slot = LicenseRepository(activity.applicationContext)
                        composer.updateRememberedValue(slot)
                    }
                    val repository = slot as LicenseRepository
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902479019)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = LicenseApiClient(LicenseTokenProvider(activity, null, 2))
                        composer.updateRememberedValue(slot)
                    }
                    val apiClient = slot as LicenseApiClient
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902465635)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = CertificateVerifier()
                        composer.updateRememberedValue(slot)
                    }
                    val certificateVerifier = slot as CertificateVerifier
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902462859)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Built once from the three remembered parts above; rebuilding any of them
                        // later would not reach this instance.
                        slot = LicenseService(repository, apiClient, certificateVerifier)
                        composer.updateRememberedValue(slot)
                    }
                    val service = slot as LicenseService
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902454337)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The shared controller instance is stored in a slot so its identity can
                        // be checked with changedInstance below.
                        slot = LicenseController.INSTANCE
                        composer.updateRememberedValue(slot)
                    }
                    val controller = slot as LicenseController
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902444802)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Seeded from the repository once; later updates come from the refresh and
                        // verify tasks, which both receive this state.
                        slot = mutableStateOf(repository.currentState())
                        composer.updateRememberedValue(slot)
                    }
                    val licenseState = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902442434)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The screen starts on Main; only the back handler and the content change
                        // it.
                        slot = mutableStateOf(LicenseScreen.Main)
                        composer.updateRememberedValue(slot)
                    }
                    val screen = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902440015)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val busy = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902437775)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val refreshing = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902435591)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(null)
                        composer.updateRememberedValue(slot)
                    }
                    val refreshError = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902433037)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(emptyList<Any>())
                        composer.updateRememberedValue(slot)
                    }
                    val entries = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902429648)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Incrementing this counter is the way to rerun the refresh effect without
                        // any change to the license state, since its value is one of that effect's
                        // keys.
                        slot = mutableIntStateOf(0)
                        composer.updateRememberedValue(slot)
                    }
                    val refreshCounter = slot as MutableIntState
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902427439)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val verifying = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902425255)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(null)
                        composer.updateRememberedValue(slot)
                    }
                    val verifyError = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902422970)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(null)
                        composer.updateRememberedValue(slot)
                    }
                    val verifyResult = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902419952)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Plays the same role for the verify effect as refreshCounter does for
                        // refresh.
                        slot = mutableIntStateOf(0)
                        composer.updateRememberedValue(slot)
                    }
                    val verifyCounter = slot as MutableIntState
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902417711)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val showActivateDialog = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902415439)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val showDeactivateDialog = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902413039)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(false)
                        composer.updateRememberedValue(slot)
                    }
                    val showTransferDialog = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902411154)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The three text fields start empty on every new composition, since they
                        // are not saved.
                        slot = mutableStateOf("")
                        composer.updateRememberedValue(slot)
                    }
                    val licenseKeyInput = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902409170)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf("")
                        composer.updateRememberedValue(slot)
                    }
                    val emailInput = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-902407250)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf("")
                        composer.updateRememberedValue(slot)
                    }
                    val noteInput = slot as MutableState<*>
                    composer.endReplaceGroup()
                    // A second composition scope, kept in its own slot outside any replace group
                    // and later handed to the license content.
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = createCompositionCoroutineScope(composer)
                        composer.updateRememberedValue(slot)
                    }
                    val scope = slot as CoroutineScope
                    composer.startReplaceGroup(-902403116)
                    // The dispose callback is rebuilt only when the controller instance changes;
                    // since the controller is a remembered singleton it is built once.
                    val controllerChanged = composer.changedInstance(controller)
                    slot = composer.rememberedValue()
                    if (controllerChanged || slot === empty) {
                        slot = EffectLambda(3, controller)
                        composer.updateRememberedValue(slot)
                    }
                    val disposeEffect = slot as Function1<*, *>
                    composer.endReplaceGroup()
                    // Keyed on the controller, so setup runs when the screen enters composition
                    // and disposal when it leaves, unless the controller instance changes in
                    // between.
                    DisposableEffect(controller, disposeEffect, composer)
                    // Reading the state value here subscribes this body to license state changes,
                    // so activation or expiry recomposes it.
                    val active = (licenseState.value as LicenseState).isActive()
                    val refreshAttempt = refreshCounter.intValue
                    composer.startReplaceGroup(-902397740)
                    val refreshChanged = composer.changedInstance(controller) or composer.changed(activity)
                    slot = composer.rememberedValue()
                    if (refreshChanged || slot === empty) {
                        slot = LicenseRefreshTask(controller, refreshing, refreshError, entries, licenseState, activity, null)
                        composer.updateRememberedValue(slot)
                    }
                    val refreshTask = slot as Function2<*, *, *>
                    composer.endReplaceGroup()
                    // Restarts the refresh task when either key changes: active flipping from
                    // false to true, or refreshCounter going from 0 to 1, cancels the running task
                    // and launches a new one.
                    LaunchedEffect(active, refreshAttempt, refreshTask, composer)
                    // These three values are the keys of the verify effect that follows.
                    val token = (licenseState.value as LicenseState).token
                    val activeKey = (licenseState.value as LicenseState).isActive()
                    val verifyAttempt = verifyCounter.intValue
                    composer.startReplaceGroup(-902361968)
                    val verifyChanged = composer.changedInstance(service) or composer.changed(activity)
                    slot = composer.rememberedValue()
                    if (verifyChanged || slot === empty) {
                        slot = LaunchedTask(licenseState, verifying, verifyError, verifyResult, service, activity, null)
                        composer.updateRememberedValue(slot)
                    }
                    val verifyTask = slot as Function2<*, *, *>
                    composer.endReplaceGroup()
                    val effectContext = composer.applyCoroutineContext
                    // All three changed calls run on every composition, since or does not
                    // short-circuit, which keeps the composer's change records in step.
                    val keysChanged = composer.changed(token) or composer.changed(activeKey) or composer.changed(verifyAttempt)
                    slot = composer.rememberedValue()
                    if (keysChanged || slot === empty) {
                        // Storing a new effect object makes the composer launch verifyTask again
                        // and cancel the one it replaces, so a new token, a change in active state
                        // or a bumped verifyCounter each rerun verification.
                        slot = LaunchedEffectImpl(effectContext, verifyTask)
                        composer.updateRememberedValue(slot)
                    }
                    // Back is intercepted only on sub-screens; on Main it is disabled and back
                    // presses go to the activity as usual.
                    val backEnabled = (screen.value as LicenseScreen) != LicenseScreen.Main
                    composer.startReplaceGroup(-902334966)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // Remembered once, so the handler keeps the same action object across
                        // recompositions.
                        slot = StateAction(screen, 7)
                        composer.updateRememberedValue(slot)
                    }
                    val onBack = slot as Function0<*>
                    composer.endReplaceGroup()
                    BackHandler(48, 0, onBack, composer, backEnabled)
                    // The content gets the services, both scopes' worth of state and the dialog
                    // flags; it is where the counters are bumped and the dialogs toggled.
                    AppTheme(
                        rememberComposableLambda(
                            170186319,
                            LicenseScreenContent(
                                scope, repository, activity, controller, backDispatcher, screen, licenseState, service,
                                verifyResult, verifying, verifyError, busy, verifyCounter, showDeactivateDialog,
                                refreshing, refreshError, entries, refreshCounter, showActivateDialog, licenseKeyInput,
                                emailInput, noteInput, showTransferDialog
                            ),
                            composer
                        ),
                        composer,
                        6
                    )
                }
                return Unit
            }
            8 -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    Text(
                        stringResource(
                            if (target as LicenseStatus == LicenseStatus.REVOKED) R.string.lic_notice_revoked_message
                            else R.string.lic_notice_expired_message,
                            composer
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                    )
                }
                return Unit
            }
            9 -> {
                val composer = arg1 as Composer
                val changed = (arg2 as Number).toInt()
                val activity = target as NotificationSettingsActivity
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val backDispatcher = LocalOnBackPressedDispatcherOwner.getCurrent(composer)?.onBackPressedDispatcher
                    composer.startReplaceGroup(-943484281)
                    var slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = AppSettings(activity.applicationContext)
                        composer.updateRememberedValue(slot)
                    }
                    val settings = slot as AppSettings
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943481771)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The activity's own state object is remembered rather than copied, so
                        // writes from the activity and from the screen go to the same holder.
                        slot = activity.enabledState
                        composer.updateRememberedValue(slot)
                    }
                    val enabledState = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943479236)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        // The first seven toggles default to on when their key is missing, the
                        // last four to off.
                        slot = mutableStateOf(settings.prefs.getBoolean("notification_shows_traffic", true))
                        composer.updateRememberedValue(slot)
                    }
                    val showsTraffic = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943475525)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notification_shows_policy", true))
                        composer.updateRememberedValue(slot)
                    }
                    val showsPolicy = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943471845)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notification_shows_errors", true))
                        composer.updateRememberedValue(slot)
                    }
                    val showsErrors = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943468033)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_mass_connection_failure", true))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyMassFailure = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943464196)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_service_unavailable", true))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyServiceUnavailable = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943460650)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_traffic_surge", true))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyTrafficSurge = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943457092)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_config_update_failed", true))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyConfigUpdateFailed = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943453381)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_policy_group_switch", false))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyPolicyGroupSwitch = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943449800)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_network_changed", false))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyNetworkChanged = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943446345)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_exit_ip_changed", false))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyExitIpChanged = slot as MutableState<*>
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(-943442855)
                    slot = composer.rememberedValue()
                    if (slot === empty) {
                        slot = mutableStateOf(settings.prefs.getBoolean("notify_tailscale_events", false))
                        composer.updateRememberedValue(slot)
                    }
                    val notifyTailscaleEvents = slot as MutableState<*>
                    composer.endReplaceGroup()
                    AppTheme(
                        rememberComposableLambda(
                            2112926237,
                            SettingsScreenContent(
                                backDispatcher, activity, enabledState, settings, showsTraffic, showsPolicy,
                                showsErrors, notifyMassFailure, notifyServiceUnavailable, notifyTrafficSurge,
                                notifyConfigUpdateFailed, notifyPolicyGroupSwitch, notifyNetworkChanged,
                                notifyExitIpChanged, notifyTailscaleEvents
                            ),
                            composer
                        ),
                        composer,
                        6
                    )
                }
                return Unit
            }
            10 -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val backDispatcher = LocalOnBackPressedDispatcherOwner.getCurrent(composer)?.onBackPressedDispatcher
                    // This screen keeps no remembered state here; everything is built inside its
                    // content.
                    val activity = target as WifiUploadActivity
                    AppTheme(
                        rememberComposableLambda(134410653, UploadScreenContent(activity, backDispatcher, 1), composer),
                        composer,
                        6
                    )
                }
                return Unit
            }
            11 -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val resources = target as Resources
                    // Read straight from the captured Resources instead of stringResource, so the
                    // title does not follow a configuration change unless target changes.
                    val title = resources.getString(R.string.cfg_wg_notice_title)
                    Text(title, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                }
                return Unit
            }
            12 -> {
                val composer = arg1 as Composer
                val changed = (arg2 as Number).toInt()
                val activity = target as RuntimeDashboardActivity
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The repository's flow is cast to StateFlow and collected, so each new value
                    // recomposes the dashboard content.
                    val repository: mb_2 = activity.repository
                    val dashboardState = collectAsState(repository.f as StateFlow<*>, composer)
                    AppTheme(
                        rememberComposableLambda(-604359369, ScreenContent(activity, 20, dashboardState), composer),
                        composer,
                        6
                    )
                }
                return Unit
            }
            // Kinds 13 to 18 are handled by the private helpers below.
            13 -> return renderStatus(arg1, arg2)
            14 -> return renderRemoteDashboard(arg1, arg2)
            15 -> return renderProfileTitle(arg1, arg2)
            16 -> return failIfNeeded(arg1, arg2)
            17 -> return renderLargeRuleTable(arg1, arg2)
            18 -> return renderSessionList(arg1, arg2)
            else -> {
                val composer = arg1 as Composer
                if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The session's creation time is formatted and passed as the message's only
                    // argument.
                    Text(
                        stringResource(
                            R.string.sess_delete_session_message,
                            arrayOf<Any?>(formatTimestamp((target as SessionRecord).createdAt)),
                            composer
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
                    )
                }
                return Unit
            }
        }
    }

    /**
     * Renders a setting item's title at 12 sp, resolved from its string resource.
     */
    private fun renderStatus(arg1: Any?, arg2: Any?): Any? {
        val composer = arg1 as Composer
        if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text(
                stringResource((target as SettingItem).titleRes, composer), null, 0L, 12.sp, null, null, 0L, null,
                0L, 0, false, 1, 0, null, composer, 3072, 3072, 122870
            )
        }
        return Unit
    }

    /**
     * Builds the remote dashboard: settings and the profile store are each created once and handed
     * to the content.
     */
    private fun renderRemoteDashboard(arg1: Any?, arg2: Any?): Any? {
        val composer = arg1 as Composer
        val changed = (arg2 as Number).toInt()
        // Typed as Context because only applicationContext is needed here.
        val activity: Context = target as RemoteDashboardActivity
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val empty = Composer.Empty
            composer.startReplaceGroup(364634293)
            var slot = composer.rememberedValue()
            // Both slots share the same first-composition check as the other kinds, so each store
            // is built once per composition lifetime.
            if (slot === empty) {
                slot = AppSettings(activity.applicationContext)
                composer.updateRememberedValue(slot)
            }
            val settings = slot as AppSettings
            composer.endReplaceGroup()
            composer.startReplaceGroup(364636958)
            slot = composer.rememberedValue()
            if (slot === empty) {
                slot = RemoteProfileStore(activity.applicationContext)
                composer.updateRememberedValue(slot)
            }
            val profileStore = slot as RemoteProfileStore
            composer.endReplaceGroup()
            AppTheme(
                rememberComposableLambda(390365105, ScreenContent(settings, 25, profileStore), composer),
                composer,
                6
            )
        }
        return Unit
    }

    /**
     * A null target means a new profile and shows the add title; any non-null profile shows the
     * edit title.
     */
    private fun renderProfileTitle(arg1: Any?, arg2: Any?): Any? {
        val composer = arg1 as Composer
        if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text(
                stringResource(
                    if (target as RemoteProfile? == null) R.string.remote_add_profile else R.string.remote_edit_profile,
                    composer
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )
        }
        return Unit
    }

    private fun failIfNeeded(arg1: Any?, arg2: Any?): Any? {
        val composer = arg1 as Composer
        val changed = (arg2 as Number).toInt()
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            throw NullPointerException()
        }
        composer.skipToGroupEnd()
        return Unit
    }

    /**
     * Shows the large rule table warning with the formatted rule count.
     */
    private fun renderLargeRuleTable(arg1: Any?, arg2: Any?): Any? {
        val composer = arg1 as Composer
        if (((arg2 as Number).toInt() and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // summary can be null, in which case formatRuleCount receives null.
            val summary = (target as ConfigPreview).summary
            Text(
                stringResource(
                    R.string.cfg_large_rule_table_message,
                    arrayOf<Any?>(formatRuleCount(summary?.ruleTable)),
                    composer
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )
        }
        return Unit
    }

    /**
     * Loads the stored sessions once and passes the list state to the session list content.
     */
    private fun renderSessionList(arg1: Any?, arg2: Any?): Any? {
        val composer = arg1 as Composer
        val changed = (arg2 as Number).toInt()
        val activity = target as SessionListActivity
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(1278751858)
            var slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                // loadSessions runs only on the first composition; afterwards the list changes
                // only when something writes to this state.
                slot = mutableStateOf(SessionRepository(activity).loadSessions())
                composer.updateRememberedValue(slot)
            }
            val sessions = slot as MutableState<*>
            composer.endReplaceGroup()
            AppTheme(
                rememberComposableLambda(-1366285167, ScreenContent(sessions, 27, activity), composer),
                composer,
                6
            )
        }
        return Unit
    }

    /**
     * Helpers called from the screen content; they read and write the MutableState holders created
     * by the bodies above.
     */
    companion object {
        @JvmStatic
        fun toggleDownload(
            scope: CoroutineScope,
            geoIpEnabled: MutableState<Boolean>,
            geoIpCustomEnabled: MutableState<Boolean>,
            activity: GeoIpDatabaseActivity,
            refreshKey: MutableState<Int>,
            isDownloading: MutableState<Boolean>,
            source: GeoIpSource,
        ) {
            // Picks the flag for the requested source; any source other than GEOIP uses
            // geoIpCustomEnabled.
            val isEnabled = if (source == GeoIpSource.GEOIP) geoIpEnabled.value else geoIpCustomEnabled.value
            // Returns early while that source's flag is already set, so a second tap starts no
            // second download.
            if (isEnabled) return

            // The flag is set before launch so a tap arriving before the coroutine starts already
            // sees it set.
            if (source == GeoIpSource.GEOIP) geoIpEnabled.value = true else geoIpCustomEnabled.value = true
            // The task receives both flags, refreshKey and isDownloading, so it can update them
            // when it runs.
            scope.launch(
                block = LaunchedTask(source, activity, refreshKey, isDownloading, geoIpEnabled, geoIpCustomEnabled, null)
            )
        }

        @JvmStatic
        fun geoIpLabel(activity: GeoIpDatabaseActivity, source: GeoIpSource): String =
            if (source == GeoIpSource.GEOIP) activity.getString(R.string.geoip_label_geoip) else activity.getString(R.string.geoip_label_ipasn)

        @JvmStatic
        fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

        /**
         * Writes the index into the int state, which recomposes any reader of that state.
         */
        @JvmStatic
        fun setIndex(index: Int, key: MutableIntState) {
            key.intValue = index
        }

        @JvmStatic
        fun isFlagSet(flag: MutableState<Boolean>): Boolean = flag.value

        @JvmStatic
        fun launchLicenseCheck(
            scope: CoroutineScope,
            onLoading: MutableState<Boolean>,
            repository: LicenseRepository,
            activity: LicenseActivity,
            onMessage: MutableState<*>,
            controller: LicenseController,
            licenseKey: String,
            deviceLabel: String,
            onDone: Function0<*>,
            onResult: Function1<*, *>
        ) {
            // While a check is already marked as loading, the call does nothing.
            if (isFlagSet(onLoading)) return
            // Set before launching so that repeated calls in the same frame return at the guard
            // above.
            onLoading.value = true
            // The task receives onLoading together with the repository, controller and both
            // callbacks, so it can report its outcome and update the flag.
            scope.launch(
                block = LicenseActivationTask(
                    onResult, repository, licenseKey, activity, onDone, onMessage, deviceLabel, controller, onLoading,
                    null
                )
            )
        }
    }
}
