/*
 * Bundles three captured values and a branch index into one Function2, so many call sites, most of
 * them Compose content, share a single class. invoke picks a body by switchIndex, casts arg1 to
 * arg3 back to the types that body expects and passes p1 through. In the composable branches p1 is
 * the Composer and p2 is ignored. Those branches return Unit, while branch 0 returns whatever
 * onScriptDone returns. The flags parameter is accepted but not stored, so the constants passed to
 * updateChangedFlags are the only flags the bodies see.
 */
package com.CalreZa.KLNEKit.JavaScript

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.TailscaleRuntimeStatus
import diagnostics.DiagnosticCategory
import diagnostics.DiagnosticEntry
import log.LogEntry
import proxy.AppProxyMode
import proxy.ProxyMode
import proxy.QuickAction
import app.session.SessionInfo
import tunnel.ShapeTokens
import tunnel.SpacingTokens
import app.ui5.NavigationBar
import app.util2.ConfigScreens
import app.util2.DashComposables
import app.util2.DashboardUi
import screens.LogScreens
import app.util2.MailItemRow
import app.util2.McpScreenComponents
import app.util2.PayloadViewKt
import app.util2.ProviderUi
import screens.StatusScreens
import app.util2.TailscaleScreens
import com.calreza.chute.AboutActivity
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.LicenseActivity
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.z_2

/**
 * Callers must pass arg1 to arg3 in the order and with the types that the chosen branch casts to.
 * A mismatch surfaces only when invoke runs, as a ClassCastException.
 */
class LambdaInvoker(
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    flags: Int,
    private val switchIndex: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * Shortcut for branch 0. It stores the two z_2 values and the latch, with flags and
     * switchIndex both set to 0.
     */
    constructor(actionRef: z_2, resultRef: z_2, latch: CountDownLatch) : this(actionRef, resultRef, latch, 0, 0)

    // Runs the lambda body selected by switchIndex.
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Indices 0 to 17 have explicit branches. Any other value, including a negative one, falls
        // through to showSessionItem.
        return when (switchIndex) {
            // This is the only branch that reads p2. Here p1 must be a KLSJSDoneAction and p2 a
            // map or null.
            0 -> {
                KLSJSScriptManager.onScriptDone(
                    arg1 as z_2,
                    arg2 as z_2,
                    arg3 as CountDownLatch,
                    p1 as KLSJSDoneAction,
                    p2 as Map<String, Any?>?,
                )
            }
            1 -> {
                // p1 is cast to Composer, so this branch works only when the caller passes a
                // Composer as the first argument, as Compose does for composable lambdas.
                LogScreens.LogEntryItem(
                    arg1 as LogEntry,
                    arg2 as Function0<Any?>,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                // Unit is returned explicitly so that every branch yields a value for the Any?
                // return type.
                kotlin.Unit
            }
            2 -> {
                TailscaleScreens.ExitNodePicker(
                    arg1 as List<Any>,
                    arg2 as String,
                    arg3 as Function1<Any?, Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            3 -> {
                DashboardUi.hostSection(
                    arg1 as SpacingTokens,
                    arg2 as Function0<Any?>,
                    arg3 as Function1<Any?, Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            4 -> {
                // The constant given to updateChangedFlags differs between branches: 385 here, 1,
                // 7 or 9 elsewhere. It belongs to its target and must move with it if branches are
                // renumbered.
                DashboardUi.dnsRecordPanel(
                    arg1 as ShapeTokens,
                    arg2 as Function0<Any?>,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(385),
                )
                kotlin.Unit
            }
            5 -> {
                DashComposables.LabeledValue(
                    arg1 as String,
                    arg2 as String,
                    arg3 as String,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            6 -> {
                PayloadViewKt.showPayload(
                    arg1 as MailItemRow,
                    arg2 as ByteArray,
                    arg3 as Modifier,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            7 -> {
                ProviderUi.renderProviderItems(
                    arg1 as DiagnosticCategory,
                    arg2 as DiagnosticEntry,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            8 -> {
                McpScreenComponents.SecretRow(
                    arg1 as String,
                    arg2 as String,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            // Branches 9 to 12 call member functions, so arg1 is the AboutActivity receiver and
            // only arg2 and arg3 are passed as parameters.
            9 -> {
                (arg1 as AboutActivity).TopBar(
                    arg2 as Function0<Any?>,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(7),
                )
                kotlin.Unit
            }
            10 -> {
                (arg1 as AboutActivity).ServiceModeSelector(
                    arg2 as ProxyMode,
                    arg3 as Function1<Any?, Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            11 -> {
                (arg1 as AboutActivity).QuickActionSelector(
                    arg2 as QuickAction,
                    arg3 as Function1<Any?, Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            12 -> {
                (arg1 as AboutActivity).ProxyModeSelector(
                    arg2 as AppProxyMode,
                    arg3 as Function1<Any?, Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            13 -> {
                ConfigScreens.ConfigActions(
                    arg1 as ChuteConfigurationDocument,
                    arg2 as Function0<Any?>,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            14 -> {
                StatusScreens.TailscaleStatusCard(
                    arg1 as TailscaleRuntimeStatus,
                    arg2 as Function0<Any?>,
                    arg3 as Function1<Any?, Any?>,
                    p1 as Composer,
                    updateChangedFlags(9),
                )
                kotlin.Unit
            }
            // arg1 is the receiver again, which leaves the two strings in arg2 and arg3.
            15 -> {
                (arg1 as GeoIpDatabaseActivity).DetailRow(
                    arg2 as String,
                    arg3 as String,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            // arg1 is the LicenseActivity receiver, with the text in arg2 and the callback in
            // arg3.
            16 -> {
                (arg1 as LicenseActivity).renderPasteField(
                    arg2 as String,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            17 -> {
                NavigationBar.NavigationItem(
                    arg1 as String,
                    arg2 as Modifier,
                    arg3 as Function0<Any?>,
                    p1 as Composer,
                    updateChangedFlags(1),
                )
                kotlin.Unit
            }
            else -> {
                // Indices outside 0 to 17 also end up here. They fail with ClassCastException
                // unless arg1 to arg3 match these types.
                PayloadViewKt.showSessionItem(
                    arg1 as SessionInfo,
                    arg2 as Function1<Any?, Any?>,
                    arg3 as Function1<Any?, Any?>,
                    p1 as Composer,
                    updateChangedFlags(385),
                )
                kotlin.Unit
            }
        }
    }
}
