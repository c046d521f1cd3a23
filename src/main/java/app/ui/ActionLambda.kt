/*
 * Turns one class into many different callbacks, picking what to do from the integer selector
 * fixed at construction. The captured values arg0 to arg2 are cast to whatever that selector's
 * callee expects. In every branch but one, p1 is the Composer that the composable call receives.
 * Branch 9 is the exception: it forwards a script-completion callback and returns its result. The
 * caller must pair the selector with arguments of exactly the right types and slots, because
 * nothing is checked until invoke runs the casts.
 */
package app.ui

import androidx.compose.runtime.Composer
import app.ui3.ConfigScreensKt
import app.ui3.ConnectionInfoUi
import app.ui3.Content
import app.ui3.DashboardComponents
import app.ui3.ProxyComponents
import app.ui3.SessionComposables
import app.ui3.TailscaleScreens
import app.ui3.TunnelDumpKt
import app.connection.ConnectionInfo
import app.connection.ConnectionItem
import app.dashboard.DashboardSnapshot
import app.dashboard.DnsRecord
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.TailscaleStatus
import remote.config.ManagedRemoteSource
import app.collections.RemoteUiKt
import app.session.ChuteSession
import config.AppListMode
import config.ProxyMode
import config.SettingsSnapshot
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.calreza.chute.AboutActivity
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.LicenseActivity
import java.util.concurrent.CountDownLatch

/**
 * The casts to lambda types are unchecked because generics are erased. At runtime only the
 * function arity is verified, so a lambda with the wrong parameter types passes here and fails
 * later, when the callee calls it.
 */
@Suppress("UNCHECKED_CAST")
class ActionLambda(
    private val selector: Int,
    private val arg0: Any?,
    private val arg1: Any? = null,
    private val arg2: Any? = null
) : Function2<Any?, Any?, Any?> {

    /**
     * A cast that does not match throws ClassCastException before any callee is reached. p2 is
     * read only by branch 9 and is ignored everywhere else.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The composable branches return this value so that the Function2 signature still yields
        // something. Only branch 9 returns a different value.
        val unit = Unit
        // Selectors 0 to 15 each map to one call. Any other value, including a negative one, falls
        // to the session item branch instead of failing, and throws only if its arguments do not
        // cast.
        when (selector) {
            // Branches 0 to 3 all require arg0 to be an AboutActivity and call one of its
            // composable members.
            0 -> {
                val activity = arg0 as AboutActivity
                val firstAction = arg1 as () -> Unit
                val secondAction = arg2 as () -> Unit
                val composer = p1 as Composer
                activity.aboutContent(firstAction, secondAction, composer, u0.b_2.A(7))
                return unit
            }
            1 -> {
                val activity = arg0 as AboutActivity
                val proxyMode = arg1 as ProxyMode
                val onChange = arg2 as (String) -> Unit
                val composer = p1 as Composer
                activity.proxyModeOption(proxyMode, onChange, composer, u0.b_2.A(1))
                return unit
            }
            2 -> {
                val activity = arg0 as AboutActivity
                val snapshot = arg1 as SettingsSnapshot
                val onChange = arg2 as (String) -> Unit
                val composer = p1 as Composer
                activity.settingsOption(snapshot, onChange, composer, u0.b_2.A(1))
                return unit
            }
            3 -> {
                val activity = arg0 as AboutActivity
                val appListMode = arg1 as AppListMode
                val onChange = arg2 as (String) -> Unit
                val composer = p1 as Composer
                activity.appListModeOption(appListMode, onChange, composer, u0.b_2.A(1))
                return unit
            }
            4 -> {
                // Branches 4 and 5 call top-level composables instead of activity members, still
                // passing the captured data first and the Composer after the callbacks.
                val document = arg0 as ChuteConfigurationDocument
                val firstAction = arg1 as () -> Unit
                val secondAction = arg2 as () -> Unit
                val composer = p1 as Composer
                ConfigScreensKt.configDocumentItem(document, firstAction, secondAction, composer, u0.b_2.A(1))
                return unit
            }
            5 -> {
                val status = arg0 as TailscaleStatus
                val action = arg1 as () -> Unit
                val onChange = arg2 as (String) -> Unit
                val composer = p1 as Composer
                ProxyComponents.tailscaleStatusCard(status, action, onChange, composer, u0.b_2.A(1))
                return unit
            }
            6 -> {
                val activity = arg0 as GeoIpDatabaseActivity
                val first = arg1 as String
                val second = arg2 as String
                val composer = p1 as Composer
                activity.databaseInfo(first, second, composer, u0.b_2.A(1))
                return unit
            }
            7 -> {
                val activity = arg0 as LicenseActivity
                // The slots are swapped here: arg1 holds the action and arg2 the text. A caller
                // that puts the string in arg1 gets a ClassCastException.
                val text = arg2 as String
                val action = arg1 as () -> Unit
                val composer = p1 as Composer
                activity.licenseContent(text, action, composer, u0.b_2.A(1))
                return unit
            }
            8 -> {
                val text = arg0 as String
                // arg2 carries the modifier and arg1 the action, which is the reverse of the
                // value-then-callbacks order most branches use.
                val modifier = arg2 as g1.r_2
                val action = arg1 as () -> Unit
                val composer = p1 as Composer
                MainScreenKt.titledAction(text, modifier, action, composer, u0.b_2.A(1))
                return unit
            }
            9 -> {
                val firstRef = arg0 as kotlin.jvm.internal.y_2
                val secondRef = arg1 as kotlin.jvm.internal.y_2
                val latch = arg2 as CountDownLatch
                // Here p1 is the done action rather than a Composer, and p2 must be a Map.
                val doneAction = p1 as KLSJSDoneAction
                val map = p2 as Map<*, *>
                // The two references and the latch are passed through unchanged, and whatever the
                // script manager returns becomes the result of invoke.
                return KLSJSScriptManager.onScriptDone(firstRef, secondRef, latch, doneAction, map)
            }
            10 -> {
                val remoteSource = arg0 as ManagedRemoteSource
                val firstAction = arg1 as () -> Unit
                val secondAction = arg2 as () -> Unit
                val composer = p1 as Composer
                RemoteUiKt.managedRemoteItem(remoteSource, firstAction, secondAction, composer, u0.b_2.A(1))
                return unit
            }
            11 -> {
                val list = arg0 as List<*>
                val text = arg1 as String
                val onChange = arg2 as (String) -> Unit
                val composer = p1 as Composer
                TailscaleScreens.optionList(list, text, onChange, composer, u0.b_2.A(1))
                return unit
            }
            12 -> {
                val snapshot = arg0 as DashboardSnapshot
                val action = arg1 as () -> Unit
                val onChange = arg2 as (String) -> Unit
                val composer = p1 as Composer
                DashboardComponents.dashboardCard(snapshot, action, onChange, composer, u0.b_2.A(9))
                return unit
            }
            13 -> {
                val record = arg0 as DnsRecord
                val firstAction = arg1 as () -> Unit
                val secondAction = arg2 as () -> Unit
                val composer = p1 as Composer
                DashboardComponents.dnsRecordItem(record, firstAction, secondAction, composer, u0.b_2.A(385))
                return unit
            }
            14 -> {
                val content = arg0 as Content
                // The byte array is handed over as is, with no copy made and no size checked here.
                val bytes = arg1 as ByteArray
                val modifier = arg2 as g1.r_2
                val composer = p1 as Composer
                TunnelDumpKt.dumpView(content, bytes, modifier, composer, u0.b_2.A(1))
                return unit
            }
            15 -> {
                val info = arg0 as ConnectionInfo
                // As in branches 7 and 8, the action sits in arg1 while arg2 holds the second data
                // value.
                val item = arg2 as ConnectionItem
                val action = arg1 as () -> Unit
                val composer = p1 as Composer
                ConnectionInfoUi.connectionDetails(info, item, action, composer, u0.b_2.A(1))
                return unit
            }
            else -> {
                // Reached for every selector not matched above. arg2 must be a one-argument lambda
                // that receives a ChuteSession.
                val session = arg0 as ChuteSession
                val onChange = arg1 as (String) -> Unit
                val onSessionChange = arg2 as (ChuteSession) -> Unit
                val composer = p1 as Composer
                SessionComposables.sessionItem(session, onChange, onSessionChange, composer, u0.b_2.A(385))
                return unit
            }
        }
    }
}
