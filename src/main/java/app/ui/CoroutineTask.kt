/*
 * Runs one of seven suspend bodies, chosen by kind: listing installed apps, running the managed
 * configuration update, starting the upload server, downsampling an image, building a dashboard
 * snapshot, or returning a fixed value. create makes a fresh instance that carries the same
 * receiver and kind. invoke calls create and then runs invokeSuspend with a successful Unit
 * result. Every body first calls getOrThrow, so a failed result is rethrown before any work
 * starts. The receiver must match the type its kind casts to.
 */
package app.ui

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import app.diagnostics.AppInfo
import app.diagnostics.DraftOrderComparator
import com.CalreZa.KLNEKit.DNS.Service.DispatchCallable
import com.calreza.chute.config.managed.ManagedConfigurationUpdateWorker
import app.transport.ConfigurationRepository
import remote.dashboard.RemoteDashboardClient
import remote.dashboard.RemoteDashboardSnapshot
import app.config.update.ManagedConfigUpdater
import update.SelectedConfigStore
import shared.BackgroundThreads
import app.upload.UploadServer
import java.net.ServerSocket

// Suspend body of arity two whose work is chosen by kind.
class CoroutineTask(
    val receiver: Any?,
    completion: th.c_2<*>?,
    val kind: Int
) : vh.i(2, completion as th.c_2<Any?>?), (Any?, Any?) -> Any? {

    /**
     * Builds a fresh instance with the same kind and casts the receiver to the type that kind's
     * body expects, so a mismatched receiver fails here with ClassCastException. The value
     * argument is not used, and any kind above 5 takes the dashboard client branch.
     */
    override fun create(value: Any?, completion: th.c_2<*>): th.c_2<Unit> {
        return when (kind) {
            0 -> CoroutineTask(receiver as ProfileViewModel, completion, 0)
            1 -> CoroutineTask(receiver as ManagedConfigurationUpdateWorker, completion, 1)
            2 -> CoroutineTask(receiver as f2.g_2, completion, 2)
            3 -> CoroutineTask(receiver as UploadServer, completion, 3)
            4 -> CoroutineTask(receiver as nc.h_2, completion, 4)
            5 -> CoroutineTask(receiver as ByteArray, completion, 5)
            else -> CoroutineTask(receiver as RemoteDashboardClient, completion, 6)
        }
    }

    /**
     * Always starts from a new instance made by create, and p2 must be the continuation. Kinds 2
     * and 3 return Unit whatever the body returns; the other kinds return the body's result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> (create(p1 as ni.u_2?, p2 as th.c_2<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
            1 -> (create(p1 as ni.u_2?, p2 as th.c_2<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
            2 -> {
                (create(p1 as ni.u_2?, p2 as th.c_2<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
                Unit
            }
            3 -> {
                (create(p1 as ni.u_2?, p2 as th.c_2<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
                Unit
            }
            4 -> (create(p1 as nc.h_2?, p2 as th.c_2<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
            5 -> (create(p1 as ni.u_2?, p2 as th.c_2<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
            else -> (create(p1 as ni.u_2?, p2 as th.c_2<*>) as CoroutineTask).invokeSuspend(Result.success(Unit))
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.kind) {
            0 -> {
                result.getOrThrow()
                val packageManager = (this.receiver as ProfileViewModel).environment.context.packageManager
                // API 33 and later need the ApplicationInfoFlags overload, while older releases
                // take plain int flags; both calls pass no flags.
                val installedApplications = if (Build.VERSION.SDK_INT >= 33) packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0)) else packageManager.getInstalledApplications(0)
                val appInfos = ArrayList<AppInfo>()
                for (applicationInfo in installedApplications) {
                    var appInfoOrNull: AppInfo? = null
                    try {
                        var label = applicationInfo.loadLabel(packageManager).toString().trim()
                        // A blank or whitespace-only label is replaced by the package name, so
                        // every entry has a non-empty display name.
                        if (label.length == 0) {
                            label = applicationInfo.packageName
                        }
                        val packageName = applicationInfo.packageName
                        val drawableLoadIcon = applicationInfo.loadIcon(packageManager)
                        val flags = applicationInfo.flags
                        // Flag 1 is ApplicationInfo.FLAG_SYSTEM and 128 is
                        // FLAG_UPDATED_SYSTEM_APP, so updated system apps also count as system.
                        val isSystem = (flags and 1) != 0 || (flags and 128) != 0
                        appInfoOrNull = AppInfo(label, packageName, drawableLoadIcon, isSystem)
                    } catch (e: Exception) {
                    }
                    // If an app's label or icon fails to load, this stays null and that app is
                    // dropped instead of aborting the whole list.
                    if (appInfoOrNull != null) {
                        appInfos.add(appInfoOrNull)
                    }
                }
                // Returns a sorted copy, using FilterStep 6 nested around FilterStep 5, which is
                // nested around DraftOrderComparator.
                return appInfos.sortedWith(FilterStep(6, FilterStep(5, DraftOrderComparator())))
            }
            1 -> {
                // The worker's context is read before getOrThrow, unlike the other branches.
                val appContext = (this.receiver as ManagedConfigurationUpdateWorker).appContext
                result.getOrThrow()
                try {
                    // The repository and the store are built fresh from the worker's context on
                    // each run.
                    val mcu = ManagedConfigUpdater(ConfigurationRepository(appContext, 13), SelectedConfigStore(appContext, 1))
                    val applyResult = mcu.update()
                    val skippedConfigNames = applyResult.failures
                    val it = applyResult.needsConversion.iterator()
                    // Profiles that now need converting are only logged, one warning each, and are
                    // not applied.
                    while (it.hasNext()) {
                        Log.w("ChuteManagedUpdate", (it.next() as String) + ": the subscription now serves a profile that needs converting; left unchanged")
                    }
                    // Failures are logged together with the summary, and a run without failures
                    // writes no warning here.
                    if (!skippedConfigNames.isEmpty()) {
                        Log.w("ChuteManagedUpdate", "Managed configuration update finished with failures: " + applyResult.summary() + " " + skippedConfigNames)
                    } else if (applyResult.updatedCount > 0) {
                        applyResult.summary()
                    }
                    // The normal path and any Throwable return the same a6.x_2 value, so the
                    // result does not show whether the update aborted.
                    return a6.x_2()
                } catch (e: Throwable) {
                    Log.w("ChuteManagedUpdate", "Managed configuration update aborted", e)
                    return a6.x_2()
                }
            }
            2 -> {
                result.getOrThrow()
                return Unit
            }
            3 -> {
                val uploadServer = this.receiver as UploadServer
                result.getOrThrow()
                val atomicBoolean = uploadServer.running
                // The server starts only when the running flag is false; otherwise nothing changes
                // and Unit is returned.
                if (!atomicBoolean.get()) {
                    // Port 0 lets the system pick any free port.
                    val serverSocket = ServerSocket(0)
                    serverSocket.reuseAddress = true
                    // The socket is stored and the flag is set before the background thread is
                    // started with that socket.
                    uploadServer.serverSocket = serverSocket
                    atomicBoolean.set(true)
                    BackgroundThreads.start("ChuteWifiUploadServer", DispatchCallable(uploadServer, 23, serverSocket))
                }
                return Unit
            }
            4 -> {
                result.getOrThrow()
                return this.receiver as nc.h_2
            }
            5 -> {
                result.getOrThrow()
                val bytes = this.receiver as ByteArray
                try {
                    val options = BitmapFactory.Options()
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    // Halve the sample size until both sides fit in 1536 pixels.
                    var max = 1
                    val width = options.outWidth
                    val height = options.outHeight
                    // For example, a 4000x3000 image tries 1 (4000 is too wide), then 2 (2000 is
                    // still too wide), then 4 (1000x750 fits), so it decodes with inSampleSize 4.
                    // If the bounds decode failed, the sizes are -1 and sample size 1 is used.
                    while (true) {
                        if (width / max > 1536 || height / max > 1536) {
                            max *= 2
                        } else {
                            val bitmapOptionsDecodeAtTargetSize = BitmapFactory.Options()
                            bitmapOptionsDecodeAtTargetSize.inSampleSize = max
                            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bitmapOptionsDecodeAtTargetSize)
                        }
                    }
                } catch (e: Throwable) {
                    // Any decode error returns null instead of throwing.
                    return null
                }
            }
            else -> {
                val dashboardClient = this.receiver as RemoteDashboardClient
                result.getOrThrow()
                // Six GET requests run one after another, in this order.
                val mapC = dashboardClient.request("/api/status", "GET", null)
                val mapC2 = dashboardClient.request("/api/policies", "GET", null)
                val mapC3 = dashboardClient.request("/api/traffic", "GET", null)
                val mapC4 = dashboardClient.request("/api/dns", "GET", null)
                val mapC5 = dashboardClient.request("/api/connections", "GET", null)
                val mapC6 = dashboardClient.request("/api/connections/history?limit=100", "GET", null)
                // Only the number of DNS records is kept; a missing or non-list value counts as 0.
                val records = mapC4.get("records")
                val recordCount = if (records is List<*>) records.size else 0
                // Live and history connections are counted by the same helper, and the history
                // request asks for at most 100 entries.
                val connectionCount = RemoteDashboardClient.countConnections(dashboardClient, mapC5)
                val historyCount = RemoteDashboardClient.countConnections(dashboardClient, mapC6)
                return RemoteDashboardSnapshot(mapC, mapC2, recordCount, connectionCount, historyCount, mapC3)
            }
        }
    }
}
