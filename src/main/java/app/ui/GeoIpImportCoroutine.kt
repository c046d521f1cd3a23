/*
 * Holds three unrelated suspend helpers. One imports a GeoIP database from a Uri and reports the
 * outcome to the activity. One builds a session start event from per-subscriber collection
 * statuses and passes it on. One runs a pointer input loop and handles its cancellation. They
 * share no state and take everything they need as parameters; only the import helper writes back
 * into the caller's UI state holders.
 */
package app.ui

import android.net.Uri
import android.util.Log
import app.chute.core.DatabaseInfo
import app.chute.core.GeoIpSource
import spinner.MessageType
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.R
import java.util.concurrent.CancellationException

/**
 * Import database coroutine
 */
suspend fun importGeoIpDatabase(
    source: GeoIpSource,
    activity: GeoIpDatabaseActivity,
    uri: Uri,
    databaseState: u0.v0_2,
    lite2DatabaseState: u0.v0_2,
    isImportingState: u0.v0_2,
    isImportingLite2State: u0.v0_2
) {
    // Any throwable from the import call is captured here, so the branches below work from the
    // result and the importing flag is still reset afterwards.
    val result = runCatching {
        val applicationContext = activity.applicationContext
        ni.w_2.G(ui.d.c, TaskCoroutine(applicationContext, source, uri, null, 3)) as DatabaseInfo
    }
    // Every source other than GEOIP writes into lite2DatabaseState, so a new GeoIpSource value
    // would also land there.
    result.onSuccess { info ->
        if (source == GeoIpSource.GEOIP) {
            databaseState.value = info
        } else {
            lite2DatabaseState.value = info
        }
        GeoIpDatabaseActivity.showMessage(
            activity,
            activity.getString(R.string.geoip_database_imported, PermissionUtil.describe(activity, source)),
            MessageType.SUCCESS
        )
    }
    result.onFailure { throwable ->
        val message =
            throwable.message ?: activity.getString(R.string.geoip_import_failed, PermissionUtil.describe(activity, source))
        GeoIpDatabaseActivity.showMessage(activity, message, MessageType.FAIL)
    }
    // This runs after both branches, so the importing flag for the chosen source is cleared
    // whether the import succeeded or failed.
    if (source == GeoIpSource.GEOIP) {
        isImportingState.value = false
    } else {
        isImportingLite2State.value = false
    }
}

// Builds the session start event and hands it to the transport, if session logging is enabled.
suspend fun logSessionStart(publisher: kc.n0, sessionDetails: kc.i0_2) {
    if (!kc.n0.a(publisher)) {
        return
    }
    val installation = kc.u_2.c.a(publisher.b)
    val factory = kc.k0_2.a
    val firebaseApp = publisher.a
    val settings = publisher.c
    val subscribers = lc.c_2.a.b()
    val performance = subscribers[lc.d.PERFORMANCE] as jb.j?
    val performanceStatus = if (performance == null) {
        kc.j.COLLECTION_SDK_NOT_INSTALLED
    } else if (performance.a.b()) {
        kc.j.COLLECTION_ENABLED
    } else {
        kc.j.COLLECTION_DISABLED
    }
    val crashlytics = subscribers[lc.d.CRASHLYTICS] as jb.j?
    val crashlyticsStatus = if (crashlytics == null) {
        kc.j.COLLECTION_SDK_NOT_INSTALLED
    } else if (crashlytics.a.b()) {
        kc.j.COLLECTION_ENABLED
    } else {
        kc.j.COLLECTION_DISABLED
    }
    val dataCollectionStatus = kc.k_2(performanceStatus, crashlyticsStatus, settings.a())
    val eventData = kc.p0_2(
        sessionDetails.a,
        sessionDetails.b,
        sessionDetails.c,
        sessionDetails.d,
        dataCollectionStatus,
        installation.a,
        installation.b
    )
    val event = kc.j0_2(eventData, kc.k0_2.a(firebaseApp))
    // Only RuntimeException is logged and swallowed here; any other throwable from the send
    // reaches the caller.
    try {
        publisher.d.a(event)
    } catch (e: RuntimeException) {
        Log.e("FirebaseSessions", "Error logging Session Start event to DataTransport: ", e)
    }
}

// Runs the pointer input loop; on cancellation notifies the node's channel and rethrows unless the scope is still active.
suspend fun collectGestureState(
    node: w.e0_2,
    scope: ni.u_2,
    pointerScope: y1.u_2,
    state: g0.v1_2,
    listener: c.e_2,
    secondaryHandler: w.z_2,
    primaryHandler: w.z_2,
    tracker: c0.r_2
) {
    try {
        val nodeState = node.s
        val captured = kotlin.jvm.internal.x_2()
        w.m1_2.c(
            pointerScope,
            w.w_2(primaryHandler, captured, nodeState, state, tracker, secondaryHandler, listener, null)
        )
    } catch (th: CancellationException) {
        node.x?.m(w.m_2.a)
        if (!ni.w_2.u(scope)) {
            throw th
        }
    }
}
