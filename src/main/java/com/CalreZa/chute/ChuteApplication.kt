package com.calreza.chute

import alerts.NotificationPresenter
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
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import callbacks.Thunk
import clock.LicenseClockReceiver
import com.CalreZa.KLNEKit.JavaScript.KLSJSHostInfo
import com.CalreZa.KLNEKit.JavaScript.KLSJSPersistentStore
import com.CalreZa.KLNEKit.Manager.KLCrashMarker
import com.CalreZa.KLNEKit.Manager.KLICONManager
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.ScopedCallback
import com.CalreZa.KLNEKit.Utils.KLVerify
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.ValueSupplier
import com.calreza.chute.config.managed.ManagedConfigurationUpdateWorker
import com.calreza.chute.license.KLNativeUtil
import common.CrashHandlerState
import common.InactiveItemsParser
import app.util2.LicenseCheckPrefs
import common.LicenseRenewalScheduler
import app.util2.ServerUtils
import app.util2.TrojanTlsMigration
import crash.CrashHandler
import crashlog.CrashLog
import format.ByteTransform
import integrity.ApkIntegrity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.license.DeviceIdentity
import app.license.FailureStatusStore
import license.ForwardingCallback
import app.license.InactiveItems
import app.license.LicenseActivityCallbacks
import app.license.LicenseGate
import license.LicenseNotice
import app.license.LicenseNotificationReceiver
import license.LicenseRefreshTask
import app.license.LicenseRenewalJob
import app.license.LicenseState2
import license.LicenseStorage
import app.license.LicenseSupplier
import app.license.NoticeStore
import license.PendingNoticeStore
import app.bridge.ChuteLicenseManager
import app.ui5.ActivityLifecycleTracker
import lifecycle.ApplicationStartupTask
import network.LicenseNetworkCallback
import notifications.HostNotificationRegistry
import notifications.NotificationBridge
import app.chute.core.AppIconProvider
import platform.RuntimeSampling
import profile.ProfileParser
import app.session.SessionStore
import settings.AppSettings
import app.callbacks.ChuteTask
import threads.FlushRunnable
import timing.MonotonicClock
import update.UpdateManager
import vpn.PlatformLogCallback
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ChuteApplication : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs launched in this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val lazyValue = lazy(LicenseSupplier(this, 3))

    fun migrateTrojanTlsConfigs() {
        // A failed migration is only logged; app start continues.
        runCatching {
            val settings = AppSettings(this)
            val profileParser = ProfileParser(this)
            TrojanTlsMigration.migrateTrojanTls(
                File(filesDir, "configurations"),
                settings.prefs.getBoolean("trojan_tls_migrated", false),
                Thunk(12, settings),
                ForwardingCallback(7, profileParser),
            )
        }.onFailure { error ->
            Log.e("ChuteApplication", "Trojan TLS migration failed; it runs again on the next launch", error)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // An empty locale list and the undetermined tag "und" both pass null rather than a
        // meaningless language.
        val localeList = LocaleList.getDefault().takeIf { !it.isEmpty }
        val languageTag = localeList?.get(0)?.toLanguageTag()
        KLSJSHostInfo.setLanguage(
            languageTag?.trim()?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        )
    }

    override fun onCreate() {
        super.onCreate()
        UpdateManager.context = applicationContext
        scope.launch(block = ChuteTask(applicationContext, 4))
        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        // Sampling follows screen interactivity: read the current state now and
        // keep it up to date from then on.
        synchronized(RuntimeSampling) {
            if (!RuntimeSampling.receiverRegistered) {
                val samplingContext = applicationContext
                val powerManager = samplingContext.getSystemService(PowerManager::class.java)
                // With no PowerManager the screen is taken as interactive.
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
                // If registration fails, interactive is forced to true because no later screen
                // events will correct it.
                registration.exceptionOrNull()?.let { error ->
                    RuntimeSampling.interactive.value = true
                    Log.w("RuntimeSampling", "The display state is not tracked; sampling keeps its old cadence", error)
                }
                // The flag stays false on failure, so a later call may try to register again.
                RuntimeSampling.receiverRegistered = registration.isSuccess
                RuntimeSampling.applySampling()
            }
        }
        if (!CrashHandlerState.installed) {
            // The flag is set before installing, so the handler is never chained twice.
            CrashHandlerState.installed = true
            val crashMarker = CrashLog(File(filesDir, "crashes"))
            // If the header lines cannot be built, crashes are still logged without them.
            val columnSpecs = runCatching {
                listOf(
                    "Version: 0.6.0 (95)",
                    "Android: ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}",
                    "Device: ${Build.MANUFACTURER} ${Build.MODEL}",
                )
            }.getOrDefault(emptyList())
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // The previous handler is passed on so the crash still reaches it after being
            // recorded.
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(crashMarker, columnSpecs, previous))
        }
        // Comma-separated SHA-256 fingerprints of the expected signing certificates.
        val apkSigningKeys = ""
            .split(',')
            .map { fp ->
                buildString {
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
            // Only the first signer is digested; any failure or a missing signer gives null.
            val installedDigest = runCatching {
                val signers = applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
                signers?.firstOrNull()?.let { signature ->
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                        .joinToString("", transform = ByteTransform(16))
                }
            }.getOrNull()
            // A digest that cannot be read counts as UNVERIFIED, not as a mismatch.
            if (installedDigest == null) {
                ApkIntegrity.UNVERIFIED
            } else {
                runCatching {
                    // A match with any one pinned key is enough; an exception from the native
                    // check yields UNVERIFIED.
                    apkSigningKeys.any { expected ->
                        KLNativeUtil.verifyApkSignature(installedDigest, expected)
                    }
                }.fold(
                    onSuccess = { matches -> if (matches) ApkIntegrity.OK else ApkIntegrity.REPACKAGED },
                    onFailure = { ApkIntegrity.UNVERIFIED },
                )
            }
        }
        // The result is only logged; startup goes on in every case.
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
        // Session recovery failures are logged and never stop startup.
        runCatching {
            val sessionStore = SessionStore(this)
            sessionStore.recoverInterrupted(sessionStore.clock())
        }.onSuccess { recovered ->
            if (recovered > 0) Log.w(
                "ChuteApplication",
                "Recovered $recovered interrupted session(s) from the previous app process",
            )
        }.onFailure { Log.e("ChuteApplication", "Could not recover interrupted sessions", it) }
        KLLogManager.setPlatformLogHandler(PlatformLogCallback(5, this))
        KLRunManager.appName = "ChuteAndroid"
        KLRunManager.appVersion = "0.6.0"
        Thread(FlushRunnable(14, this), "Chute-TrojanTlsMigration").apply {
            // As a daemon thread it does not keep the process alive.
            isDaemon = true
            start()
        }
        KLSystemNetworkManager.installAndroidProvider(this)
        KLICONManager.setIconProvider(AppIconProvider(this))
        // The safe cast leaves null when the connectivity service is unavailable.
        val connectivityManager = applicationContext.getSystemService("connectivity") as? ConnectivityManager
        KLSystemNetwork.setNetworkTypeProvider(Thunk(4, connectivityManager))
        KLSystemNetwork.setAddressFamilyProvider(ValueSupplier(27))
        val deviceModel: String? = Build.MODEL
        val localeList = LocaleList.getDefault().takeIf { !it.isEmpty }
        val languageTag = localeList?.get(0)?.toLanguageTag()
        val storageDirectory = filesDir
        KLSJSHostInfo.setDeviceModel(deviceModel?.trim()?.takeIf { it.isNotEmpty() })
        KLSJSHostInfo.setLanguage(
            languageTag?.trim()?.takeIf { it.isNotEmpty() && !it.equals("und", ignoreCase = true) }
        )
        KLSJSPersistentStore.setStorageDirectory(storageDirectory)
        // The lock and null check create and register the notification bridge only once.
        synchronized(HostNotificationRegistry) {
            if (HostNotificationRegistry.bridge == null) {
                val notificationContext = applicationContext
                // The handler is bound to the main looper.
                val handler = Handler(Looper.getMainLooper())
                val bridge = NotificationBridge(
                    ForwardingCallback(6, handler),
                    NotificationPresenter(notificationContext, 2),
                )
                HostNotificationRegistry.bridge = bridge
                KLNotificationCenter.register("KLSJSNotificationPostedNotification", bridge)
            }
        }
        // The identity is read only for its side effects; a failure is logged and ignored.
        runCatching { DeviceIdentity.read(this) }
            .onFailure { Log.w("ChuteApplication", "The device identity could not be read", it) }
        ServerUtils.context = applicationContext
        KLVerify.setMonotonicClockNanos(MonotonicClock(11))
        val licensePreferences = LicenseCheckPrefs.get(this)
        NoticeStore.preferences = licensePreferences
        NoticeStore.log = UpdateManager::log
        // The cache is cleared after the preferences and log are assigned.
        NoticeStore.cache.clear()
        // If the stored licence cannot be judged, the gate gets a default LicenseState2.
        val storedLicense = runCatching { ChuteLicenseManager(this, LicenseStorage(this), 4).evaluate() }
            .onFailure { Log.w("ChuteApplication", "The stored licence could not be judged at start", it) }
        LicenseGate.update(storedLicense.getOrDefault(LicenseState2()))
        // compareAndSet makes the inactive-items registration happen once per process.
        if (LicenseNotificationReceiver.registered.compareAndSet(false, true)) {
            KLNotificationCenter.register("KLLicenseInactiveItemsDidChangeNotification", LicenseNotificationReceiver)
        }
        // Unparsable inactive items fall back to an empty InactiveItems.
        LicenseNotificationReceiver.inactiveItems.value =
            runCatching { InactiveItemsParser.parse(KLRunManager.licenseInactiveItems()) }
                .getOrDefault(InactiveItems())
        val noticePreferences = LicenseCheckPrefs.get(this)
        val pendingNotice = noticePreferences.getString("pending_notice", null)
        if (pendingNotice != null) {
            // An unknown notice name becomes null instead of throwing.
            PendingNoticeStore.notice.value = runCatching { LicenseNotice.valueOf(pendingNotice) }.getOrNull()
        }
        FailureStatusStore.preferences = noticePreferences
        // A missing key gives null, which stays distinct from a stored status of 0.
        FailureStatusStore.lastFailureStatus.value =
            if (noticePreferences.contains("last_failure_status")) {
                noticePreferences.getInt("last_failure_status", 0)
            } else {
                null
            }
        // This refresh runs on IO in its own scope, apart from the Default scope above.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch(block = LicenseRefreshTask(this, 1))
        // compareAndSet keeps renewal scheduling, watchers and receivers from being set up twice
        // in one process.
        if (LicenseRenewalJob.started.compareAndSet(false, true)) {
            runCatching { LicenseRenewalScheduler.schedule(this) }
                .onFailure { Log.w("ChuteLicense", "Could not schedule the periodic licence renewal", it) }
            val connectivity = getSystemService(ConnectivityManager::class.java)
            if (connectivity != null) {
                // Each watcher is registered separately, so one failing does not prevent the
                // others.
                runCatching { connectivity.registerDefaultNetworkCallback(LicenseNetworkCallback(1, this)) }
                    .onFailure { Log.w("ChuteLicense", "Could not watch the network for licence renewals", it) }
            }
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
            LicenseGate.licenseSupplier = LicenseSupplier(this, 2)
            LicenseNotificationReceiver.refreshHandler = ScopedCallback(scope, 23, this)
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workManager = WorkManager.getInstance(applicationContext)
        // KEEP leaves an existing six-hour schedule untouched, so each launch does not reset its
        // timing.
        workManager.enqueueUniquePeriodicWork(
            "chute_managed_configuration_periodic_update",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ManagedConfigurationUpdateWorker::class.java, 6L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build(),
        )
        // KEEP skips enqueuing while an earlier startup update is still pending; both requests
        // need a connected network.
        workManager.enqueueUniqueWork(
            "chute_managed_configuration_startup_update",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(ManagedConfigurationUpdateWorker::class.java)
                .setConstraints(constraints)
                .build(),
        )
        scope.launch(block = ApplicationStartupTask(this, 0))
        scope.launch(block = ApplicationStartupTask(this, 1))
        scope.launch(block = ApplicationStartupTask(this, 2))
        scope.launch(block = ApplicationStartupTask(this, 3))
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        KLCrashMarker.updateMarker()
    }

    companion object {
        val startLatch: CountDownLatch = CountDownLatch(1)
    }
}
