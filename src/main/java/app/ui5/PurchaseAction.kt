/*
 * Builds a per-product callback that records a purchase_tapped event through the activity's funnel
 * and then starts the license operation for that product. The states passed in go to
 * launchLicenseOperation under its own parameter names. purchaseLauncher serves as both its
 * request code and the state given to the success callback with the value 4. Both result strings
 * are resolved from resources on every tap, before the operation starts, and the store dispatch
 * and purchase job are built for the same productId.
 */
package app.ui5

import app.billing.PurchaseJob
import app.events.EventSink
import app.license.LicenseManager
import app.util2.launchLicenseOperation
import com.CalreZa.KLNEKit.AdapterSocket.Factory.CaseDispatchFunction
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope

/**
 * Store purchase launch. Fires the `purchase_tapped` funnel event, then
 * hands off to [launchLicenseOperation] with the store dispatch wired.
 */
internal fun purchaseAction(
    activity: LicenseActivity,
    ownedPurchases: androidx.compose.runtime.MutableState<List<String>>,
    purchaseLauncher: androidx.compose.runtime.MutableIntState,
    billingClient: EventSink,
    coroutineScope: CoroutineScope,
    paywallState: androidx.compose.runtime.MutableState<Any?>,
    productCatalog: LicenseManager,
    stateH: androidx.compose.runtime.MutableState<Boolean?>,
    stateJ: androidx.compose.runtime.MutableState<Any?>,
    stateK: androidx.compose.runtime.MutableState<Any?>,
    stateL: androidx.compose.runtime.MutableState<Boolean?>,
): (String) -> Unit = { productId: String ->
    val funnel = activity.funnel
    // The list is expected to be empty here; any entry fails the purchase tap.
    if (ownedPurchases.value.iterator().hasNext()) {
        throw ClassCastException()
    }
    funnel.track(
        "purchase_tapped",
        buildMap {
            // The event pairs the funnel's own source with the product id that was tapped, so each
            // tap is recorded once per product.
            put("source", funnel.source)
            put("product", productId)
        },
    )
    val successMessage = activity.getString(R.string.lic_pro_activated)
    val failureMessage = activity.getString(R.string.lic_purchase_failed)
    launchLicenseOperation(
        coroutineScope = coroutineScope,
        paywallState = paywallState,
        licenseManager = productCatalog,
        activity = activity,
        busyState = stateH,
        billingClient = billingClient,
        paywallModeState = stateJ,
        requestCode = purchaseLauncher,
        errorState = stateK,
        doneState = stateL,
        successMessage = successMessage,
        failureMessage = failureMessage,
        onSuccess = IntStateCallback(4, purchaseLauncher),
        dispatch = CaseDispatchFunction(activity, productId, billingClient, 10),
        channel = PurchaseChannel.STORE,
        task = PurchaseJob(billingClient, activity, productId, null, 1),
    )
}
