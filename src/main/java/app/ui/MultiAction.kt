/*
 * Combines four unrelated actions behind one no-argument function, using seven untyped slots plus
 * kind. Each branch casts the slots back to the types it needs, so a slot holding the wrong type
 * throws ClassCastException only when the action runs. The two secondary constructors reorder
 * their arguments into those slots. Kind 0 refreshes the license. Kind 1 forwards to the
 * JavaScript engine. Kind 2 builds a header-rewrite line and hands it to a callback. Any other
 * kind saves a remote dashboard profile through a callback.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.billing.PurchaseHelper
import app.editor.HeaderRewriteDraft
import app.license.ConfigSource
import app.license.LicenseService
import remote.dashboard.RemoteDashboardProfile
import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

class MultiAction(
    @JvmField val owner: Any?,
    @JvmField val state: Any?,
    @JvmField val scope: Any?,
    @JvmField val store: Any?,
    @JvmField val sink: Any?,
    @JvmField val sheet: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * Slot layout for kind 0: flagState goes into sink and configSource into sheet, which is the
     * reverse of the parameter order.
     */
    constructor(
        activity: LicenseActivity,
        licenseService: LicenseService,
        coroutineScope: CoroutineScope,
        textState: MutableState<String>,
        configSource: ConfigSource,
        flagState: MutableState<Boolean>,
        purchaseHelper: PurchaseHelper,
    ) : this(activity, licenseService, coroutineScope, textState, flagState, configSource, purchaseHelper, 0)

    /**
     * Slot layout for kind 2: headerName goes to state, headerValue to scope, type to store and
     * pattern to sink.
     */
    constructor(
        onLine: (String) -> Unit,
        typeState: MutableState<String>,
        patternState: MutableState<String>,
        headerNameState: MutableState<String>,
        headerValueState: MutableState<String>,
        responseState: MutableState<Boolean>,
        regexState: MutableState<String>,
    ) : this(onLine, headerNameState, headerValueState, typeState, patternState, responseState, regexState, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val activity = owner as LicenseActivity
                val licenseService = state as LicenseService
                val coroutineScope = scope as CoroutineScope
                val textState = store as MutableState<String>
                val configSource = sheet as ConfigSource
                val flagState = sink as MutableState<Boolean>
                val purchaseHelper = extra as PurchaseHelper
                // Both messages are resolved here and passed to refreshLicense together with a
                // PollingJob built around the license service.
                val refreshed = activity.getString(R.string.lic_refreshed)
                val refreshFailed = activity.getString(R.string.lic_refresh_failed)
                PermissionUtil.refreshLicense(
                    coroutineScope, textState, configSource, activity, flagState, purchaseHelper,
                    refreshed, refreshFailed, null, PollingJob(licenseService, null, 0),
                )
                return Unit
            }
            // Kind 1 forwards every slot unchanged through nullable casts, so nulls are allowed.
            // It is the only branch that returns the callee's result instead of Unit.
            1 -> return KLSJSEngine.runExecution(
                owner as KLSJSEngine?,
                state as KLSJSEngine.Execution?,
                scope as String?,
                store as String?,
                sink as Map<*, *>?,
                sheet,
                extra as (() -> Any?)?,
            )
            2 -> {
                val onLine = owner as (String) -> Any?
                val type = (store as MutableState<*>).value as String
                val pattern = (sink as MutableState<*>).value as String
                val headerName = (state as MutableState<*>).value as String
                val headerValue = (scope as MutableState<*>).value as String
                val isResponse = (sheet as MutableState<*>).value as Boolean
                val regex = (extra as MutableState<*>).value as String
                HeaderRewriteDraft(type, pattern, headerName, headerValue, isResponse, regex)
                // Both prefixes are stripped, longer one first, and then the right one is
                // re-added. For example, "header-replace-regex" with isResponse true becomes
                // "header-response-replace-regex". Stripping "header-" first would leave
                // "response-…" behind.
                val header = (if (isResponse) "header-response-" else "header-") +
                    type.removePrefix("header-response-").removePrefix("header-")
                // Line layout: pattern, header type, header name, then either "regex" "replacement" or the value.
                val line: String
                // Regex types quote both parts, for example: ^/api header-replace-regex X-Id "a+"
                // "b".
                if (header.endsWith("-replace-regex")) {
                    line = "${pattern.trim()} $header ${headerName.trim()} \"${regex.trim()}\" \"${headerValue.trim()}\""
                } else {
                    // Types ending in "del" drop the value, for example: ^/api header-del X-Id.
                    val suffix = if (header.endsWith("del")) "" else " " + headerValue.trim()
                    line = "${pattern.trim()} $header ${headerName.trim()}$suffix"
                }
                onLine(line)
                return Unit
            }
            else -> {
                val onSave = owner as (RemoteDashboardProfile) -> Any?
                val profile = state as RemoteDashboardProfile?
                val number = scope as Int?
                val primaryState = store as MutableState<*>
                val secondaryState = sink as MutableState<*>
                val valueState = sheet as MutableState<*>
                val enabledState = extra as MutableState<*>
                // An existing profile keeps its id, and a new one gets a random UUID.
                val id = profile?.id ?: UUID.randomUUID().toString()
                val primary = (primaryState.value as String).trim()
                val secondary = (secondaryState.value as String).trim()
                // When number is null the callback is never called and nothing is saved.
                if (number != null) {
                    // Unlike the two names above, the raw value is passed without trimming.
                    val rawValue = valueState.value as String
                    val enabled = enabledState.value as Boolean
                    onSave(RemoteDashboardProfile(id, number, primary, secondary, rawValue, enabled))
                }
                return Unit
            }
        }
    }
}
