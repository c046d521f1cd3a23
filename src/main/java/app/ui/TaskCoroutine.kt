/*
 * Runs one of several one-shot suspend tasks chosen by caseIndex, casting its three untyped
 * constructor arguments to whatever the chosen case needs. Case 0 stores a string in a state
 * holder and clears C on the editor activity. Case 1 turns a VPN report event into a notification
 * after checking the preference flag and connectivity. Case 2 launches two SessionTask coroutines,
 * case 3 imports a GeoIP database file from a content URI under the source's lock, and other cases
 * delete a document. An argument of the wrong type for the chosen case fails with
 * ClassCastException at its cast.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import b5.VpnEventHandler
import com.CalreZa.KLNEKit.Manager.KLReportEvent
import com.CalreZa.KLNEKit.Manager.KLReportEventType
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteVpnService
import app.vpn2.VpnNotificationController
import g0.Profile
import g0.SessionTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import app.chute.core.GeoIpDatabaseManager
import app.chute.core.GeoIpSource
import q3.t_2
import q3.u_2
import qf.ContentTarget
import y1.Session
import java.io.File

/**
 * une coroutine "tache" (s'execute une fois, async), selon [caseIndex].
 *
 * cases :
 *   case 0 : [primary]=content(String),[secondary]=editorActivity(ConfigurationStructuredEditorActivity),[tertiary]=state(u0.v0_2)
 *   case 1 : [primary]=service(ChuteVpnService),[secondary]=handler(VpnEventHandler),[tertiary]=event(KLReportEvent)
 *   case 2 : [primary]=scope,[secondary]=session,[tertiary]=profile
 *   case 3 : [primary]=context,[secondary]=source(GeoIpSource),[tertiary]=uri(Uri)
 *   autres : [primary]=scope,[secondary]=target(ContentTarget),[tertiary]=document(Uri)
 */
class TaskCoroutine(
    private val caseIndex: Int,
    private val primary: Any?,
    private val secondary: Any?,
    private val tertiary: Any?,
) {
    /**
     * The return value depends on the case. Cases 0 and 1 give Unit, case 2 gives the Job of its
     * second launch, and case 3 gives whatever installDatabase returns. Other cases give a Result
     * wrapping deleteDocument's Boolean. Exceptions from case 3 are not caught and leave run.
     */
    suspend fun run(): Any? {
        return when (caseIndex) {
            0 -> {
                // Only the raw class u0.v0_2 is checked at run time; the String? type argument is
                // unchecked.
                val state = tertiary as u0.v0_2<String?>
                val editorActivity = secondary as ConfigurationStructuredEditorActivity
                // primary may be null because it is cast to String?. The value is stored as is,
                // and only then is C on the activity set to null.
                state.setValue(primary as String?)
                editorActivity.C.value = null
                Unit
            }
            1 -> {
                val service = primary as ChuteVpnService
                // When the core reports stopped, the handler and event are never read and the case
                // returns Unit.
                if (!service.core.stopped) {
                    val handler = secondary as VpnEventHandler
                    val event = tertiary as KLReportEvent
                    // The handler's service supplies the Context for the string lookups below and
                    // is passed to u_2 for RuleNotification.
                    val context: Context = handler.service

                    // Respect user's notification preference based on event type.
                    val prefs = handler.settings!!.prefs
                    // Each event type reads its own preference key. Failure-style events default
                    // to true, while switch, exit IP and Tailscale events default to false.
                    // PathBlackhole reuses the mass-connection-failure key. The when has no else,
                    // so as an expression it must name every KLReportEventType constant; these are
                    // the ten listed.
                    val notifyEnabled = when (event.type) {
                        KLReportEventType.MassConnectionFailure -> prefs.getBoolean("notify_mass_connection_failure", true)
                        KLReportEventType.ServiceUnavailable -> prefs.getBoolean("notify_service_unavailable", true)
                        KLReportEventType.TrafficSurge -> prefs.getBoolean("notify_traffic_surge", true)
                        KLReportEventType.ConfigAutoUpdateFailed -> prefs.getBoolean("notify_config_update_failed", true)
                        KLReportEventType.PolicyGroupSwitch -> prefs.getBoolean("notify_policy_group_switch", false)
                        KLReportEventType.ExitIPChanged -> prefs.getBoolean("notify_exit_ip_changed", false)
                        KLReportEventType.TailscaleHomeDERPChanged, KLReportEventType.TailscaleEvent ->
                            prefs.getBoolean("notify_tailscale_events", false)
                        KLReportEventType.PathBlackhole -> prefs.getBoolean("notify_mass_connection_failure", true)
                        KLReportEventType.RuleNotification -> t_2.a(u_2(context).a)
                    }
                    if (notifyEnabled) {
                        // Suppress network failure events while offline
                        val isOffline = handler.vpnAction!!.invoke() as Boolean
                        if (isOffline) {
                            // Suppression goes by the scenarioKey string alone, not event.type.
                            // Only these five failure scenarios are dropped while offline;
                            // traffic, switch, exit IP, rule and Tailscale events still go
                            // through.
                            if (event.scenarioKey == "massConnectionFailure" ||
                                event.scenarioKey == "serviceUnavailable" ||
                                event.scenarioKey == "configAutoUpdateFailed" ||
                                event.scenarioKey == "pathBlackhole" ||
                                event.scenarioKey == "policyGroupFlapping") {
                                // logger is force-unwrapped, so a null logger throws here instead
                                // of suppressing quietly.
                                handler.logger!!.invoke("Report event ${event.scenarioKey} suppressed because network is unreachable")
                                // Returning early skips both the event log line and the
                                // notification.
                                return Unit
                            }
                        }
                        // userInfo is indexed directly below for multiplier and rule, and through
                        // infoString for every other field.
                        val info = event.userInfo
                        // Each known scenarioKey builds a title and body pair. An unknown key, or
                        // a rule notification with blank text, yields null, and nothing is logged
                        // or posted.
                        val data: Pair<String, String>? = when (event.scenarioKey) {
                            "massConnectionFailure" ->
                                Pair(
                                    context.getString(R.string.notif_event_mass_connection_failures_title),
                                    context.getString(
                                        R.string.notif_event_mass_connection_failures_text,
                                        VpnEventHandler.infoString("failureCount", info),
                                        VpnEventHandler.infoString("totalCount", info),
                                        VpnEventHandler.infoString("source", info),
                                        VpnEventHandler.infoString("protocol", info),
                                        handler.failureLabel(VpnEventHandler.infoString("failureReason", info)),
                                        VpnEventHandler.infoString("windowSeconds", info),
                                    ),
                                )
                            "serviceUnavailable" ->
                                Pair(
                                    context.getString(R.string.notif_event_service_unavailable_title),
                                    context.getString(
                                        R.string.notif_event_service_unavailable_text,
                                        VpnEventHandler.infoString("nodeName", info),
                                        VpnEventHandler.infoString("failureCount", info),
                                        VpnEventHandler.infoString("windowSeconds", info),
                                    ),
                                )
                            "trafficSurge" ->
                                Pair(
                                    context.getString(R.string.notif_event_traffic_surge_title),
                                    context.getString(
                                        R.string.notif_event_traffic_surge_text,
                                        when (val direction = VpnEventHandler.infoString("direction", info)) {
                                            "download" -> context.getString(R.string.notif_direction_download)
                                            "both" -> context.getString(R.string.notif_direction_both)
                                            "upload" -> context.getString(R.string.notif_direction_upload)
                                            else -> direction
                                        },
                                        info["multiplier"]?.let { mult ->
                                            if (mult is Number) String.format("%.1f", mult.toDouble())
                                            else info["multiplier"]?.toString() ?: ""
                                        } ?: "",
                                        VpnEventHandler.infoString("sustainedSeconds", info).substringBefore('.'),
                                    ),
                                )
                            "configAutoUpdateFailed" ->
                                Pair(
                                    context.getString(R.string.notif_event_config_update_failed_title),
                                    context.getString(
                                        R.string.notif_event_config_update_failed_text,
                                        VpnEventHandler.infoString("url", info),
                                        handler.failureLabel(VpnEventHandler.infoString("failureReason", info)),
                                        VpnEventHandler.infoString("failureCount", info),
                                    ),
                                )
                            "exitIPChanged" -> {
                                // A blank previousIP is shown as -- in the text, while ip is
                                // passed as read.
                                val prev = VpnEventHandler.infoString("previousIP", info)
                                Pair(
                                    context.getString(R.string.notif_event_exit_ip_title),
                                    context.getString(
                                        R.string.notif_event_exit_ip_text,
                                        if (prev.isBlank()) "--" else prev,
                                        VpnEventHandler.infoString("ip", info),
                                    ),
                                )
                            }
                            "policyGroupSwitch" ->
                                Pair(
                                    context.getString(R.string.notif_event_policy_group_switch_title),
                                    context.getString(
                                        R.string.notif_event_policy_group_switch_text,
                                        VpnEventHandler.infoString("policyGroupName", info),
                                        VpnEventHandler.infoString("fromNode", info),
                                        VpnEventHandler.infoString("toNode", info),
                                        when (VpnEventHandler.infoString("reason", info)) {
                                            "select" -> context.getString(R.string.notif_switch_reason_select)
                                            "url-test" -> context.getString(R.string.notif_switch_reason_url_test)
                                            "fallback" -> context.getString(R.string.notif_switch_reason_fallback)
                                            "load-balance" -> context.getString(R.string.notif_switch_reason_load_balance)
                                            "loadBalance" -> context.getString(R.string.notif_switch_reason_load_balance)
                                            "ssid" -> context.getString(R.string.notif_switch_reason_ssid)
                                            else -> VpnEventHandler.infoString("reason", info)
                                        },
                                    ),
                                )
                            "pathBlackhole" ->
                                Pair(
                                    context.getString(R.string.notif_event_path_blackhole_title),
                                    context.getString(
                                        R.string.notif_event_path_blackhole_text,
                                        VpnEventHandler.infoString("timeoutCount", info),
                                        VpnEventHandler.infoString("distinctHosts", info),
                                        VpnEventHandler.infoString("windowSeconds", info),
                                    ),
                                )
                            "ruleNotification" -> {
                                // For rule notifications the text field itself becomes the title
                                // rather than a string resource.
                                val text = VpnEventHandler.infoString("text", info)
                                if (text.isBlank()) {
                                    null
                                } else {
                                    // A blank host drops the target entirely, even when a port is
                                    // present.
                                    val host = VpnEventHandler.infoString("host", info).takeUnless { it.isBlank() }
                                    // A port of 0 counts as absent. For example, host db with port
                                    // 5432 gives db:5432, while port 0 gives just db.
                                    val port = VpnEventHandler.infoString("port", info).takeUnless { it.isBlank() || it == "0" }
                                    val target = host?.let { h -> port?.let { p -> "$h:$p" } ?: h }
                                    val policy = VpnEventHandler.infoString("policy", info).takeUnless { it.isBlank() }
                                    val process = VpnEventHandler.infoString("process", info).takeUnless { it.isBlank() }
                                    // Only non-null parts are joined with a middle dot, so a
                                    // target of db:5432 and a process of proc give "db:5432 ·
                                    // proc".
                                    val detail = listOfNotNull(target, policy, process).joinToString(" · ")
                                    Pair(
                                        text,
                                        if (detail.isBlank()) {
                                            // With no host, policy or process, the body falls back
                                            // to the raw rule field, which may itself be blank.
                                            VpnEventHandler.infoString("rule", info)
                                        } else {
                                            detail
                                        },
                                    )
                                }
                            }
                            "policyGroupFlapping" ->
                                Pair(
                                    context.getString(R.string.notif_event_policy_group_flapping_title),
                                    context.getString(
                                        R.string.notif_event_policy_group_flapping_text,
                                        VpnEventHandler.infoString("policyGroupName", info),
                                        VpnEventHandler.infoString("switchCount", info),
                                        VpnEventHandler.infoString("flapWindowSeconds", info),
                                    ),
                                )
                            "tailscaleEvent" -> {
                                val summary = VpnEventHandler.infoString("summary", info)
                                val detail = VpnEventHandler.infoString("detail", info)
                                // Blank parts are dropped before joining. A summary alone appears
                                // without a colon, and if both are blank the body is empty.
                                Pair(
                                    context.getString(R.string.notif_event_tailscale_title),
                                    listOf(summary, detail).filter { !it.isBlank() }.joinToString(": "),
                                )
                            }
                            "tailscaleHomeDERPChanged" ->
                                Pair(
                                    context.getString(R.string.notif_event_tailscale_derp_title),
                                    context.getString(
                                        R.string.notif_event_tailscale_derp_text,
                                        VpnEventHandler.infoString("previousRegion", info),
                                        VpnEventHandler.infoString("region", info),
                                    ),
                                )
                            else -> null
                        }

                        // Logging happens only for a built pair, so suppressed, disabled and
                        // unknown events leave no "Report event" line.
                        if (data != null) {
                            val (desc, msg) = data
                            handler.logger!!.invoke("Report event ${event.scenarioKey}: $msg")
                            // Rule notifications get ids from 100 to 1123, computed as 100 plus
                            // the low ten bits of the rule string's hash. The same rule text
                            // always maps to the same id, while different rules can share one.
                            val notifId = if (event.type == KLReportEventType.RuleNotification) {
                                val rule = event.userInfo["rule"]?.toString().orEmpty()
                                100 + (rule.hashCode() and 0x3FF)
                            } else {
                                // Every other type uses its enum ordinal, 0 to 9 for ten
                                // constants, so these ids stay below the rule range starting at
                                // 100.
                                event.type.ordinal
                            }
                            // notificationController is cast at the call. The pair's first value
                            // is posted as the title and the second as the message.
                            VpnNotificationController.postNotification(
                                handler.notificationController as VpnNotificationController,
                                notifId,
                                desc,
                                msg,
                            )
                        }
                    }
                }
                // Case 1 ends with Unit on every path: stopped core, disabled preference, offline
                // suppression, no data, or a posted notification.
                Unit
            }

            2 -> {
                val scope = primary as CoroutineScope
                val session = secondary as Session
                val profile = tertiary as Profile
                // Both tasks get the same session and profile and differ only in the last
                // argument. UNDISPATCHED runs each block at once on the caller's thread until its
                // first suspension, so the first task starts before the second is launched.
                scope.launch(start = CoroutineStart.UNDISPATCHED, block = SessionTask(session, profile, null, 1))
                // run does not wait for either coroutine; the value of case 2 is this second
                // launch's Job.
                scope.launch(start = CoroutineStart.UNDISPATCHED, block = SessionTask(session, profile, null, 2))
            }

            3 -> {
                // The application context is used for the database path, the content resolver and
                // the error string.
                val appContext: Context = (primary as Context).applicationContext
                val source = secondary as GeoIpSource
                val uri = tertiary as Uri
                // Copy, size check, install and temporary-file cleanup all happen while holding
                // source.lock. Any other code synchronizing on the same lock waits for the whole
                // import.
                synchronized(source.lock) {
                    val target = GeoIpDatabaseManager.databaseFile(appContext, source)
                    // The temporary file sits beside the target database, named after the source's
                    // file name with .import appended. For example, geo.mmdb gives
                    // geo.mmdb.import.
                    val temporaryFile = File(target.parentFile, source.fileName + ".import")
                    // le fichier temporaire est supprimé dans tous les cas, succès compris
                    try {
                        // A null stream from the resolver becomes an IllegalStateException, which
                        // leaves run once finally has deleted the temporary file.
                        val input = appContext.contentResolver.openInputStream(uri)
                            ?: throw IllegalStateException("Unable to open the selected file")
                        // Inside use, the name source is the input stream and shadows the
                        // GeoIpSource. Both streams are closed even if the copy throws.
                        input.use { source -> temporaryFile.outputStream().use { output -> source.copyTo(output) } }
                        // Files under 131072 bytes (128 × 1024) fail check with an
                        // IllegalStateException carrying the localized too-small message, before
                        // installDatabase is reached.
                        check(temporaryFile.length() >= 128 * 1024L) { appContext.getString(R.string.geoip_import_too_small) }
                        val descriptor = source
                        // finally deletes the temporary file right after this call returns, so
                        // installDatabase must be done with that file before returning. Its result
                        // becomes the value of case 3.
                        GeoIpDatabaseManager.installDatabase(appContext, descriptor, temporaryFile)
                    } finally {
                        temporaryFile.delete()
                    }
                }
            }

            else -> {
                // suppression du document ; le résultat (ou l'erreur) est renvoyé sous forme de Result
                val target = secondary as ContentTarget
                // primary is not read in this case; target.context supplies the resolver for the
                // deletion.
                val document = tertiary as Uri
                // runCatching also catches CancellationException, so a cancellation during the
                // call ends up in the Result instead of propagating.
                runCatching {
                    DocumentsContract.deleteDocument(target.context.contentResolver, document)
                }
            }
        }
    }
}
