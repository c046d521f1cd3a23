/*
 * Sets up process-wide state when the application starts. onCreate wires the native kit's logging,
 * host info, notification bridge and network providers, and installs a crash handler. It also
 * checks the signing certificate, recovers stale sessions, restores licence and notice state from
 * preferences, and schedules licence renewal and managed-configuration work. The shared scope runs
 * on a SupervisorJob and carries the session watcher, the licence callbacks and four start-up
 * coroutines. startLatch opens once a background Trojan TLS migration has finished. The same
 * language-tag rule is applied at start and on every configuration change.
 */
package com.calreza.chute

import android.app.Application
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Configuration as WorkConfiguration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import clock.LicenseClockReceiver
import com.CalreZa.KLNEKit.JavaScript.KLSJSHostInfo
import com.CalreZa.KLNEKit.JavaScript.KLSJSPersistentStore
import com.CalreZa.KLNEKit.Manager.KLCrashMarker
import com.CalreZa.KLNEKit.Manager.KLICONManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Utils.KLVerify
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.calreza.chute.config.managed.ManagedConfigurationUpdateWorker
import com.calreza.chute.license.KLNativeUtil
import common.CrashHandlerState
import app.util2.LicenseCheckPrefs
import app.util2.appContext
import app.license.LicenseRenewalScheduler
import app.util2.TrojanTlsMigration
import crash.CrashHandler
import crashlog.CrashLog
import integrity.ApkIntegrity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.license.DeviceIdentity
import app.license.FailureStatusStore
import app.license.InactiveItems
import app.license.InvalidCertReporter
import app.license.LicenseActivityCallbacks
import app.license.LicenseGate
import app.license.LicenseManager
import app.license.LicenseNotice
import app.license.LicenseNotificationHandler
import app.ui3.parseScriptInfo
import app.license.LicenseRenewalJob
import app.license.LicenseState2
import app.license.LicenseSupplier
import app.license.NoticeStore
import app.ui5.ActivityLifecycleTracker
import app.ui5.ChuteApplicationCoroutine
import network.LicenseNetworkCallback
import netmonitor.AddressProbe
import app.notify.ScriptNotificationDelegate
import app.notify.ScriptNotifications
import app.chute.core.AppIconProvider
import platform.RuntimeSampling
import app.session.SessionStore
import config.SettingsStore
import app.callbacks2.ProxyBackgroundTask
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import update.UpdateManager
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ChuteApplication : Application(), WorkConfiguration.Provider {

    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings. The scope is never
     * cancelled, so it lives as long as the process.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val lazyValue = lazy(LicenseSupplier(this, 3))

    /**
     * The migrator is given the configurations directory, the current migrated flag and a callback
     * that sets that flag. Any exception is caught and logged, and since the flag is then not set
     * by this method, the migration is attempted again on a later launch.
     */
    fun migrateTrojanTlsConfigs() {
        runCatching {
            val settings = SettingsStore(this)
            TrojanTlsMigration.migrateTrojanTls(
                File(filesDir, "configurations"),
                settings.prefs.getBoolean("trojan_tls_migrated", false),
                { settings.prefs.edit().putBoolean("trojan_tls_migrated", true).apply() },
                { message -> Log.i("ChuteApplication", message) },
            )
        }.onFailure { error ->
            Log.e("ChuteApplication", "Trojan TLS migration failed; it runs again on the next launch", error)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // An empty locale list or a blank tag gives null. A tag of "und", which Locale.ROOT
        // produces, also gives null. For example, en-US is passed on as "en-US".
        val localeList = LocaleList.getDefault().takeIf { !it.isEmpty }
        val languageTag = localeList?.get(0)?.toLanguageTag()
        KLSJSHostInfo.setLanguage(
            languageTag?.trim()?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        )
    }

    override fun onCreate() {
        super.onCreate()
        // UpdateManager gets its context first, before anything else in start-up.
        UpdateManager.context = applicationContext
        // A run that lasts a minute counts as a stable session; a new start or a stop before then
        // cancels the wait.
        scope.launch {
            // A running state maps to its connectedSince time, or -1 when that is unknown, and
            // every other status maps to null. distinctUntilChanged drops repeats, so a new
            // ProxyBackgroundTask starts only when this value changes, and collectLatest cancels
            // the previous one.
            VpnController.stateStore
                .map { state -> if (state.status == VpnStatus.RUNNING) state.connectedSince ?: -1L else null }
                .distinctUntilChanged()
                .collectLatest { startedAt -> ProxyBackgroundTask(0, 0L, startedAt, applicationContext).run() }
        }
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        // Sampling follows screen interactivity: read the current state now and
        // keep it up to date from then on.
        synchronized(RuntimeSampling) {
            // The check and the write of receiverRegistered share one lock, so the receiver is
            // registered at most once per process.
            if (!RuntimeSampling.receiverRegistered) {
                val samplingContext = applicationContext
                val powerManager = samplingContext.getSystemService(PowerManager::class.java)
                // A missing PowerManager is treated as an interactive screen.
                RuntimeSampling.interactive.value = powerManager?.isInteractive ?: true
                val filter = IntentFilter()
                filter.addAction("android.intent.action.SCREEN_ON")
                filter.addAction("android.intent.action.SCREEN_OFF")
                val registration = runCatching {
                    ContextCompat.registerReceiver(
                        samplingContext,
                        RuntimeSampling.screenReceiver,
                        filter,
                        ContextCompat.RECEIVER_NOT_EXPORTED,
                    )
                }
                // When registration throws, the screen is taken as interactive, because no
                // SCREEN_OFF broadcast will arrive to correct it.
                registration.exceptionOrNull()?.let { error ->
                    RuntimeSampling.interactive.value = true
                    Log.w("RuntimeSampling", "The display state is not tracked; sampling keeps its old cadence", error)
                }
                // The flag is set only on success, so a later onCreate in the same process tries
                // to register again.
                RuntimeSampling.receiverRegistered = registration.isSuccess
                // Sampling is applied once, from the state chosen above.
                RuntimeSampling.applySampling()
            }
        }
        // The guard keeps a second onCreate from wrapping the handler chain again.
        if (!CrashHandlerState.installed) {
            CrashHandlerState.installed = true
            val crashMarker = CrashLog(File(filesDir, "crashes"))
            // If building the header lines throws, the crash handler receives an empty list.
            val columnSpecs = runCatching {
                listOf(
                    "Version: 0.6.0 (95)",
                    "Android: ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}",
                    "Device: ${Build.MANUFACTURER} ${Build.MODEL}",
                )
            }.getOrDefault(emptyList())
            // The handler that was in place before is handed to CrashHandler together with the log
            // directory and header lines.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(crashMarker, columnSpecs, previous))
        }
        // Comma-separated SHA-256 fingerprints of the expected signing certificates.
        val apkSigningKeys = ""
            .split(',')
            .map { fp ->
                buildString {
                    // Colons and whitespace are removed and the result is lowercased, so "AB:CD
                    // EF" becomes "abcdef", the same form as the digest computed below. Entries
                    // that end up empty are dropped.
                    for (char in fp) {
                        if (char != ':' && !char.isWhitespace()) append(char)
                    }
                }.lowercase(Locale.ROOT)
            }
            .filter(String::isNotEmpty)
        val integrity = if (apkSigningKeys.isEmpty()) {
            // No pinned keys to check against; treat the install as verified.
            ApkIntegrity.OK
        } else {
            // Only the first signer is hashed, as SHA-256 over its encoded bytes, and written as
            // two lowercase hex digits per byte. Any exception, or the absence of signing info or
            // signers, gives null.
            val installedDigest = runCatching {
                val signers = applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
                signers?.firstOrNull()?.let { signature ->
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                        .joinToString("") { "%02x".format(it) }
                }
            }.getOrNull()
            if (installedDigest == null) {
                ApkIntegrity.UNVERIFIED
            } else {
                // The install is OK when the native comparison matches any expected fingerprint
                // and REPACKAGED when none match. An exception during comparison gives UNVERIFIED.
                runCatching {
                    apkSigningKeys.any { expected ->
                        KLNativeUtil.verifyApkSignature(installedDigest, expected)
                    }
                }.fold(
                    onSuccess = { matches -> if (matches) ApkIntegrity.OK else ApkIntegrity.REPACKAGED },
                    onFailure = { ApkIntegrity.UNVERIFIED },
                )
            }
        }
        // The result is only logged; start-up continues in all three cases.
        when (integrity) {
            ApkIntegrity.OK -> {}
            ApkIntegrity.REPACKAGED -> Log.e(
                "ChuteApplication",
                "APK integrity mismatch: this binary may be repackaged",
            )
            ApkIntegrity.UNVERIFIED -> Log.w(
                "ChuteApplication",
                "APK integrity could not be verified on this install",
            )
        }
        // Sessions left open by an earlier process are closed using the current time as the
        // reference. A positive count is logged, and a failure is logged without stopping
        // start-up.
        runCatching {
            val sessionStore = SessionStore(this)
            sessionStore.interruptStaleSessions(System.currentTimeMillis())
        }.onSuccess { recovered ->
            if (recovered > 0) Log.w(
                "ChuteApplication",
                "Recovered $recovered interrupted session(s) from the previous app process",
            )
        }.onFailure { Log.e("ChuteApplication", "Could not recover interrupted sessions", it) }
        // Fatal maps to ERROR, Warning to WARN, and both Notify and Info to INFO. Every other
        // level is logged at DEBUG, all under the tag "KLNEKit".
        KLLogManager.setPlatformLogHandler { level, message ->
            val priority = when (level) {
                KLLogLevel.Fatal -> Log.ERROR
                KLLogLevel.Warning -> Log.WARN
                KLLogLevel.Notify, KLLogLevel.Info -> Log.INFO
                else -> Log.DEBUG
            }
            Log.println(priority, "KLNEKit", message)
        }
        KLRunManager.setAppName("ChuteAndroid")
        KLRunManager.setAppVersion("0.6.0")
        // The latch opens once the migration has run, whatever its outcome, so tunnel starts that
        // wait on it never hang.
        Thread({
            try {
                migrateTrojanTlsConfigs()
            } finally {
                startLatch.countDown()
            }
        }, "Chute-TrojanTlsMigration").apply {
            // As a daemon thread, the migration does not keep the process alive. It runs alongside
            // the rest of onCreate.
            isDaemon = true
            start()
        }
        KLSystemNetworkManager.installAndroidProvider(this)
        KLICONManager.iconProvider = AppIconProvider(this)
        val connectivityManager = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Both providers are lambdas that query AddressProbe each time they are called. The
        // ConnectivityManager captured here may be null, and it is passed on as it is.
        KLSystemNetwork.networkTypeProvider = { AddressProbe.networkType(connectivityManager) }
        KLSystemNetwork.addressFamilyProvider = { AddressProbe.availability(connectivityManager) }
        val deviceModel: String? = Build.MODEL
        val localeList = LocaleList.getDefault().takeIf { !it.isEmpty }
        val languageTag = localeList?.get(0)?.toLanguageTag()
        val storageDirectory = filesDir
        // A blank or missing device model is reported as null.
        KLSJSHostInfo.setDeviceModel(deviceModel?.trim()?.takeIf { it.isNotEmpty() })
        KLSJSHostInfo.setLanguage(
            languageTag?.trim()?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        )
        KLSJSPersistentStore.storageDirectory = storageDirectory
        // The delegate check and the registration share one lock, so the bridge is created and
        // registered only once per process.
        synchronized(ScriptNotifications) {
            if (ScriptNotifications.delegate == null) {
                val notificationContext = applicationContext
                val handler = Handler(Looper.getMainLooper())
                // The bridge posts tasks to the main looper and shows notifications through the
                // application context, not through any activity.
                val bridge = ScriptNotificationDelegate(
                    { task -> handler.post(task) },
                    { content -> ScriptNotifications.showNotification(notificationContext, content) },
                )
                ScriptNotifications.delegate = bridge
                KLNotificationCenter.register("KLSJSNotificationPostedNotification", bridge)
            }
        }
        // The device info is read only for its effect at start; a failure is logged and ignored.
        runCatching { DeviceIdentity.getDeviceInfo(this) }
            .onFailure { Log.w("ChuteApplication", "The device identity could not be read", it) }
        appContext = applicationContext
        // elapsedRealtimeNanos keeps counting through deep sleep and is unaffected by changes to
        // the wall clock.
        KLVerify.setMonotonicClockNanos { SystemClock.elapsedRealtimeNanos() }
        val licensePreferences = LicenseCheckPrefs.getLicensePrefs(this)
        InvalidCertReporter.prefs = licensePreferences
        InvalidCertReporter.bridge = UpdateManager::log
        // The set of already-reported certificates is emptied on every start, so reports can be
        // sent again in a new process.
        InvalidCertReporter.reported.clear()
        // If the stored licence cannot be read, the gate is refreshed with a default LicenseState2
        // instead.
        val storedLicense = runCatching { LicenseManager(this).current() }
            .onFailure { Log.w("ChuteApplication", "The stored licence could not be judged at start", it) }
        LicenseGate.primary.refreshLicense(storedLicense.getOrDefault(LicenseState2()))
        // compareAndSet makes this registration happen once per process, even if onCreate runs
        // again.
        if (LicenseNotificationHandler.receivedFlag.compareAndSet(false, true)) {
            KLNotificationCenter.register("KLLicenseInactiveItemsDidChangeNotification", LicenseNotificationHandler)
        }
        // If reading or parsing the inactive items fails, the state falls back to an empty
        // InactiveItems.
        LicenseNotificationHandler.inactiveItemsState.value =
            runCatching { parseScriptInfo(KLRunManager.licenseInactiveItems()) }
                .getOrDefault(InactiveItems())
        val noticePreferences = LicenseCheckPrefs.getLicensePrefs(this)
        val pendingNotice = noticePreferences.getString("pending_notice", null)
        if (pendingNotice != null) {
            // A stored name that matches no LicenseNotice makes valueOf throw, which clears the
            // notice to null. When the key is absent, the notice is left as it is.
            NoticeStore.notice.value = runCatching { LicenseNotice.valueOf(pendingNotice) }.getOrNull()
        }
        FailureStatusStore.preferences = noticePreferences
        // contains tells a stored 0 apart from no value at all; a missing key gives null, not 0.
        FailureStatusStore.failureStatus.value =
            if (noticePreferences.contains("last_failure_status")) {
                noticePreferences.getInt("last_failure_status", 0)
            } else {
                null
            }
        // The renewal job runs on every onCreate, on IO, in a scope of its own that is outside the
        // once-only block below.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { LicenseRenewalJob(this@ChuteApplication).run() }
        // Everything in this block runs at most once per process. Each registration catches and
        // logs its own failure, so one failure does not stop the rest.
        if (LicenseRenewalJob.started.compareAndSet(false, true)) {
            runCatching { LicenseRenewalScheduler.schedule(this) }
                .onFailure { Log.w("ChuteLicense", "Could not schedule the periodic licence renewal", it) }
            val connectivity = getSystemService(ConnectivityManager::class.java)
            if (connectivity != null) {
                runCatching { connectivity.registerDefaultNetworkCallback(LicenseNetworkCallback(this, scope)) }
                    .onFailure { Log.w("ChuteLicense", "Could not watch the network for licence renewals", it) }
            }
            // The clock receiver is woken by time and timezone changes, screen-on and doze-mode
            // changes.
            val filter = IntentFilter()
            filter.addAction("android.intent.action.TIME_SET")
            filter.addAction("android.intent.action.TIMEZONE_CHANGED")
            filter.addAction("android.intent.action.SCREEN_ON")
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED")
            val clockReceiver = LicenseClockReceiver(this, scope)
            runCatching {
                ContextCompat.registerReceiver(this, clockReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }.onFailure { Log.w("ChuteLicense", "Could not watch the clock for the licence", it) }
            registerActivityLifecycleCallbacks(LicenseActivityCallbacks(this, scope))
            LicenseGate.cache = LicenseSupplier(this, 2)
            // Each call launches a renewal only if one is due, and always with isFirstRun set to
            // false.
            LicenseNotificationHandler.refreshHandler = {
                LicenseRenewalScheduler.launchRenewalIfDue(this, scope, isFirstRun = false)
            }
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workManager = WorkManager.getInstance(applicationContext)
        // KEEP leaves an existing periodic schedule in place, so each launch does not restart the
        // six-hour interval.
        workManager.enqueueUniquePeriodicWork(
            "chute_managed_configuration_periodic_update",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ManagedConfigurationUpdateWorker::class.java, 6L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build(),
        )
        // The start-up update runs once a network is connected. With KEEP, a new request is not
        // added while an unfinished one with this name exists.
        workManager.enqueueUniqueWork(
            "chute_managed_configuration_startup_update",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(ManagedConfigurationUpdateWorker::class.java)
                .setConstraints(constraints)
                .build(),
        )
        // Four coroutines are started that differ only in their index. Each runs on the shared
        // scope, so a failure in one does not cancel the others.
        scope.launch { ChuteApplicationCoroutine(this@ChuteApplication, 0).run() }
        scope.launch { ChuteApplicationCoroutine(this@ChuteApplication, 1).run() }
        scope.launch { ChuteApplicationCoroutine(this@ChuteApplication, 2).run() }
        scope.launch { ChuteApplicationCoroutine(this@ChuteApplication, 3).run() }
    }

    /**
     * WorkManager initialises itself from this on first use when no start-up provider has done it
     * (a host that installs no content providers, such as Robolectric).
     */
    override val workManagerConfiguration: WorkConfiguration
        get() = WorkConfiguration.Builder().build()

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The crash marker is updated on every trim callback, whatever the level.
        KLCrashMarker.updateMarker()
    }

    companion object {
        /**
         * The count of one is released once per process by the migration thread. A CountDownLatch
         * cannot be reset, so after that every await returns at once.
         */
        @JvmField
        val startLatch: CountDownLatch = CountDownLatch(1)
    }
}
