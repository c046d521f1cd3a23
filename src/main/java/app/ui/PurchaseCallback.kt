package app.ui

import android.net.Uri
import app.chute.core.GeoIpSource
import app.license.ConfigSource
import billing.PurchaseClient
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import runtime.MutableValue
import runtime.SnapshotValue

/**
 * One-argument callback shared by the license and GeoIP database screens; [arity] selects the action.
 */
class PurchaseCallback : (Any?) -> Any? {
    /**
     * arity selects the action, not the argument count. 1 means the license purchase, 0 means a
     * GeoIP file pick, and both take one argument.
     */
    @JvmField val arity: Int
    @JvmField val activity: Any?
    @JvmField val statusState: MutableValue
    @JvmField val productState: Any?
    @JvmField val scope: CoroutineScope
    @JvmField val uriState: MutableValue
    @JvmField val pendingState: Any?
    @JvmField val flagState: MutableValue

    constructor(
        activity: LicenseActivity,
        statusState: SnapshotValue,
        productState: PurchaseClient,
        scope: CoroutineScope,
        uriState: MutableValue,
        pendingState: ConfigSource,
        flagState: MutableValue,
    ) {
        arity = 1
        this.activity = activity
        this.statusState = statusState
        this.productState = productState
        this.scope = scope
        this.uriState = uriState
        this.pendingState = pendingState
        this.flagState = flagState
    }

    /**
     * In the GeoIP constructor the slots are reused: activity holds a MutableValue and
     * pendingState holds the activity.
     */
    constructor(
        scope: CoroutineScope,
        uriState: MutableValue,
        flagState: MutableValue,
        activity: MutableValue,
        pendingState: GeoIpDatabaseActivity,
        statusState: MutableValue,
        productState: MutableValue,
    ) {
        arity = 0
        this.scope = scope
        this.uriState = uriState
        this.flagState = flagState
        this.activity = activity
        this.pendingState = pendingState
        this.statusState = statusState
        this.productState = productState
    }

    override fun invoke(p1: Any?): Any? {
        when (arity) {
            0 -> {
                val ref = activity as MutableValue
                val ioActivity = pendingState as GeoIpDatabaseActivity
                val activityState = productState as MutableValue
                val uri = p1 as Uri?
                val pendingSource = uriState
                val pending = pendingSource.value as GeoIpSource?
                pendingSource.value = null
                if (uri != null && pending != null) {
                    val finalProxy = flagState
                    // Which busy flag is raised depends on the source. Both flags go to the
                    // operation, which sees the same references.
                    if (pending == GeoIpSource.GEOIP) {
                        finalProxy.value = true
                    } else {
                        ref.value = true
                    }
                    scope.launch(
                        block = ConfigOperation(pending, ioActivity, uri, statusState, activityState, finalProxy, ref, null, 0)
                    )
                }
                return Unit
            }

            else -> {
                val ref = activity as LicenseActivity
                val statusValue = statusState as SnapshotValue
                val billingClient = productState as PurchaseClient
                val runtimeResult = pendingState as ConfigSource
                val productId = p1 as String
                // Both status strings are resolved now, before the check is launched.
                val successStatus = ref.getString(R.string.lic_pro_activated)
                val failureStatus = ref.getString(R.string.lic_purchase_failed)
                val clearStatus = StateAction(4, statusValue)
                val proof = PurchaseTask(billingClient, ref, productId, null, 1)
                launchLicenseCheck(
                    scope, uriState, runtimeResult, ref, flagState, billingClient,
                    successStatus, failureStatus, clearStatus, proof,
                )
                return Unit
            }
        }
    }
}
