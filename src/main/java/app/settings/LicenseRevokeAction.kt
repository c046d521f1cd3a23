/*
 * Builds the click handler for license actions, and the constructor used sets the kind that picks
 * one of two paths. With a FocusHandle owner (kind 0) it reads a token; if the token is present
 * and not blank, it marks the request pending, clears the error and launches a SubmitTask on the
 * given scope. With a LicenseActivity owner (kind 1) it clears pending, loads the revoked and
 * revoke-failed strings and passes everything to ComposeContentLambda.runLicenseRequest. The
 * shared fields hold different types for each kind, and invoke casts them back to the types its
 * path expects.
 */
package app.settings

import actions.FlushAction
import app.binding.ComposeContentLambda
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import focus.FocusHandle
import focus.FocusTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.license.LicenceService
import license.LicenseManager
import records.LicenseRecord
import runtime.NumberState
import runtime.ValueState

class LicenseRevokeAction : Function0<Any?> {
    /**
     * Set to 0 by the focus constructor and 1 by the activity constructor; in invoke, any value
     * other than 0 takes the activity path.
     */
    val kind: Int
    val owner: Any
    val pending: ValueState
    /**
     * Holds a LicenceService for kind 1 and a String? for kind 0. Licensed, record, options,
     * message and productId are split the same way, so if kind and stored types did not match, the
     * casts in invoke would throw ClassCastException.
     */
    val licenseKey: Any?
    val scope: CoroutineScope
    /**
     * For kind 0 its value must be a Function0 that returns a String?; invoke calls it to get the
     * token.
     */
    val tokenProvider: ValueState
    val licensed: Any?
    val errorState: ValueState
    val record: Any?
    val session: ValueState
    val options: Any?
    val message: Any?
    val productId: Any?

    constructor(
        activity: LicenseActivity,
        scope: CoroutineScope,
        licensed: LicenseManager,
        licenseKey: LicenceService,
        pending: ValueState,
        tokenProvider: ValueState,
        errorState: ValueState,
        session: ValueState,
        message: ValueState,
        productId: ValueState,
        options: NumberState,
        record: LicenseRecord,
    ) {
        kind = 1
        owner = activity
        this.pending = pending
        this.licenseKey = licenseKey
        this.scope = scope
        this.tokenProvider = tokenProvider
        this.licensed = licensed
        this.errorState = errorState
        this.record = record
        this.session = session
        this.options = options
        this.message = message
        this.productId = productId
    }

    constructor(
        focus: FocusHandle,
        scope: CoroutineScope,
        pending: ValueState,
        tokenProvider: ValueState,
        errorState: ValueState,
        licenseKey: String?,
        licensed: String?,
        record: String?,
        options: String?,
        message: String?,
        productId: List<*>?,
        session: ValueState,
    ) {
        kind = 0
        owner = focus
        this.scope = scope
        this.pending = pending
        this.tokenProvider = tokenProvider
        this.errorState = errorState
        this.licenseKey = licenseKey
        this.licensed = licensed
        this.record = record
        this.options = options
        this.message = message
        this.productId = productId
        this.session = session
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Works as a guard: while pending is true this path does nothing, so repeated
                // clicks during a running submit launch no second task. The value must be a
                // Boolean or the cast throws.
                if (!(pending.value as Boolean)) {
                    (owner as FocusTracker).clearFocus(8, false, true)
                    // The token is read after focus is cleared. A null or blank result ends here
                    // and leaves pending and the error state untouched.
                    var token = (tokenProvider.value as Function0<*>).invoke() as String?
                    if (token != null) {
                        if (token.isBlank()) {
                            token = null
                        }
                        if (token != null) {
                            // Set before the launch, so a second invoke that arrives before the
                            // task runs sees true and returns early.
                            pending.value = true
                            errorState.value = null
                            val task = SubmitTask(
                                licenseKey as String?,
                                licensed as String?,
                                record as String?,
                                options as String?,
                                message as String?,
                                token,
                                productId as List<*>?,
                                pending,
                                session,
                                errorState,
                                null,
                            )
                            // The launch does not wait: invoke returns Unit at once while the task
                            // runs in scope with the same pending, session and errorState objects.
                            scope.launch(block = task)
                        }
                    }
                }
                return Unit
            }
            else -> {
                // Pending is reset to false before the request starts, where kind 0 sets it to
                // true.
                pending.value = false
                val activity = owner as LicenseActivity
                // Both texts are resolved from the activity here and passed along as the two
                // result messages of the request.
                val activated = activity.getString(R.string.lic_revoked)
                val failure = activity.getString(R.string.lic_revoke_failed)
                // The FlushAction is built from the LicenceService held in licenseKey, the
                // activity and the scope, and is given as bus.
                ComposeContentLambda.runLicenseRequest(
                    scope,
                    tokenProvider,
                    licensed as LicenseManager,
                    activity,
                    errorState,
                    record as LicenseRecord,
                    session,
                    options as NumberState,
                    message as ValueState,
                    productId as ValueState,
                    activated,
                    failure,
                    bus = FlushAction(licenseKey as LicenceService, activity, scope, null, 2),
                )
                return Unit
            }
        }
    }
}
