/*
 * Dispatches one background job chosen by an integer kind, casting three loosely typed captured
 * values to the types that job needs. Kind 0 filters a reported event through per-type preferences
 * and network reachability, builds a localized title and body per scenario key, and posts it under
 * a computed notification ID. Kind 2 copies a user-picked file into a staging file beside the
 * GeoIP database, rejects it if too small and installs it while holding the source's lock. Kind 3
 * deletes a document, kind 4 re-checks a PRO licence and may launch a renewal, and any other kind
 * writes a message into Compose state and clears the editor's draft error.
 */
package app.callbacks2

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import com.CalreZa.KLNEKit.Manager.KLReportEvent
import com.CalreZa.KLNEKit.Manager.KLReportEventType
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat
import com.CalreZa.KLNEKit.Utils.v_mark
import com.calreza.chute.ChuteApplication
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import app.chute.core.GeoIpDatabaseManager
import app.chute.core.GeoIpSource
import app.chute.core.Info
import java.io.File
import kotlinx.coroutines.CoroutineScope
import app.license.LicenseManager
import app.license.LicenseRenewalScheduler
import app.license.LicenseStatus
import notifications.EventNotifier

/**
 * Runs one of several coroutine bodies, selected by [kind], on the captured values.
 */
class ChuteBackgroundTask(
    @JvmField val kind: Int,
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
    @JvmField val tertiary: Any?,
) {
    /**
     * This constructor leaves primary null, so it only suits kinds whose branch never reads
     * primary (3 and 4).
     */
    constructor(kind: Int, secondary: Any?, tertiary: Any?) : this(kind, null, secondary, tertiary)

    /**
     * Every kind other than 0, 2, 3 and 4 falls through to clearErrorState, and each branch casts the
     * captured values, so a kind paired with the wrong argument types throws ClassCastException here.
     */
    suspend fun run(continuation: CoroutineScope): Any =
        when (this.kind) {
            // Expects primary to be the service controller, secondary the notifier and tertiary
            // the event; the Unit result of reportEvent becomes the Any returned by run.
            0 -> reportEvent(
                this.primary as ProxyServiceController,
                this.secondary as EventNotifier,
                this.tertiary as KLReportEvent,
            )

            // Returns the Info produced by installing the imported database, or throws if the copy
            // or size check fails.
            2 -> importGeoIp(
                this.primary as Context,
                this.secondary as GeoIpSource,
                this.tertiary as Uri,
            )

            // The scope passed in is accepted but not used by deleteDocument; the Result it
            // returns is what run yields.
            3 -> deleteDocument(
                continuation,
                this.secondary as Context,
                this.tertiary as Uri,
            )

            // Tertiary is a second scope, distinct from the one run receives, and is the one
            // handed to the renewal scheduler.
            4 -> relicenseCheck(
                continuation,
                this.secondary as ChuteApplication,
                this.tertiary as CoroutineScope,
            )

            else -> clearErrorState(
                this.primary as String,
                this.secondary as ConfigurationStructuredEditorActivity,
                @Suppress("UNCHECKED_CAST")
                (this.tertiary as MutableState<String?>),
            )
        }

    /**
     * Events pass three gates in order (service not stopping, the per-type preference, then
     * network reachability for some scenarios) before a notification is built; failing any gate
     * returns without posting or logging, except the reachability gate, which logs.
     */
    private suspend fun reportEvent(
        gate: ProxyServiceController,
        notifier: EventNotifier,
        event: KLReportEvent,
    ) {
        // Nothing is posted once the service has begun to stop.
        if (!gate.stopping) {
            // Each preference has its own default: mass failures, service outages, config update
            // failures and traffic surges notify unless switched off, while Tailscale, exit IP and
            // policy switch events stay silent unless switched on.
            val shouldPost = when (event.type) {
                KLReportEventType.PathBlackhole,
                KLReportEventType.MassConnectionFailure,
                -> notifier.settings.prefs.getBoolean("notify_mass_connection_failure", true)

                KLReportEventType.ServiceUnavailable ->
                    notifier.settings.prefs.getBoolean("notify_service_unavailable", true)

                KLReportEventType.TailscaleHomeDERPChanged,
                KLReportEventType.TailscaleEvent,
                -> notifier.settings.prefs.getBoolean("notify_tailscale_events", false)

                KLReportEventType.ExitIPChanged ->
                    notifier.settings.prefs.getBoolean("notify_exit_ip_changed", false)

                KLReportEventType.ConfigAutoUpdateFailed ->
                    notifier.settings.prefs.getBoolean("notify_config_update_failed", true)

                KLReportEventType.TrafficSurge ->
                    notifier.settings.prefs.getBoolean("notify_traffic_surge", true)

                KLReportEventType.PolicyGroupSwitch,
                -> notifier.settings.prefs.getBoolean("notify_policy_group_switch", false)

                // Rule notifications have no preference of their own; they post only while the
                // app's notifications are enabled at the system level.
                KLReportEventType.RuleNotification ->
                    NotificationManagerCompat.from(notifier.service).areNotificationsEnabled()
            }
            if (!shouldPost) return
            // Only the five listed scenario keys are suppressed when the network is down; other
            // scenarios still post while offline.
            if (notifier.isNetworkUnreachable() &&
                when (event.scenarioKey) {
                    "pathBlackhole",
                    "configAutoUpdateFailed",
                    "serviceUnavailable",
                    "massConnectionFailure",
                    "policyGroupFlapping",
                    -> true

                    else -> false
                }
            ) {
                notifier.logger.invoke(
                    "Report event ${event.scenarioKey} suppressed because network is unreachable",
                )
                return
            }

            // Every field read below goes through EventNotifier.field on this map, so the same map
            // feeds every scenario's text.
            val info = event.userInfo

            // Build notification title + body per scenario
            val result: Pair<String, String>? = when (event.scenarioKey) {
                "trafficSurge" -> {
                    val rawDirection = EventNotifier.field("direction", info)
                    // Known directions are localized; any other value, including a blank one, is
                    // shown as received.
                    val direction = when (rawDirection) {
                        "upload" -> notifier.service.getString(R.string.notif_direction_upload)
                        "download" -> notifier.service.getString(R.string.notif_direction_download)
                        "both" -> notifier.service.getString(R.string.notif_direction_both)
                        else -> rawDirection
                    }
                    val rawMultiplier = info["multiplier"]
                    // A numeric multiplier is rounded to one decimal with the default locale, so
                    // 2.345 becomes "2.3" (or "2,3" in locales with a decimal comma); a
                    // non-numeric value is shown as text and a missing one as an empty string.
                    val multiplier = when (rawMultiplier) {
                        is Number -> "%.1f".format(rawMultiplier.toDouble())
                        else -> rawMultiplier?.toString() ?: ""
                    }
                    val rawSustained = EventNotifier.field("sustainedSeconds", info)
                    // Drops any fractional part as text, so "12.7" becomes "12" and "30" stays
                    // "30".
                    val sustained = rawSustained.substringBefore('.')
                    Pair(
                        notifier.service.getString(R.string.notif_event_traffic_surge_title),
                        notifier.service.getString(
                            R.string.notif_event_traffic_surge_text,
                            direction,
                            multiplier,
                            sustained,
                        ),
                    )
                }

                "tailscaleHomeDERPChanged" -> {
                    // Arguments follow the resource's placeholder order: previous region first,
                    // then the new region.
                    Pair(
                        notifier.service.getString(R.string.notif_event_tailscale_derp_title),
                        notifier.service.getString(
                            R.string.notif_event_tailscale_derp_text,
                            EventNotifier.field("previousRegion", info),
                            EventNotifier.field("region", info),
                        ),
                    )
                }

                "pathBlackhole" -> {
                    Pair(
                        notifier.service.getString(R.string.notif_event_path_blackhole_title),
                        notifier.service.getString(
                            R.string.notif_event_path_blackhole_text,
                            EventNotifier.field("timeoutCount", info),
                            EventNotifier.field("distinctHosts", info),
                            EventNotifier.field("windowSeconds", info),
                        ),
                    )
                }

                "serviceUnavailable" -> {
                    Pair(
                        notifier.service.getString(R.string.notif_event_service_unavailable_title),
                        notifier.service.getString(
                            R.string.notif_event_service_unavailable_text,
                            EventNotifier.field("nodeName", info),
                            EventNotifier.field("failureCount", info),
                            EventNotifier.field("windowSeconds", info),
                        ),
                    )
                }

                "massConnectionFailure" -> {
                    // The failure reason is passed through the notifier's parser before
                    // formatting, as in the config update branch below.
                    Pair(
                        notifier.service.getString(R.string.notif_event_mass_connection_failures_title),
                        notifier.service.getString(
                            R.string.notif_event_mass_connection_failures_text,
                            EventNotifier.field("failureCount", info),
                            EventNotifier.field("totalCount", info),
                            EventNotifier.field("source", info),
                            EventNotifier.field("protocol", info),
                            notifier.parseFailureReason(EventNotifier.field("failureReason", info)),
                            EventNotifier.field("windowSeconds", info),
                        ),
                    )
                }

                "configAutoUpdateFailed" -> {
                    Pair(
                        notifier.service.getString(R.string.notif_event_config_update_failed_title),
                        notifier.service.getString(
                            R.string.notif_event_config_update_failed_text,
                            EventNotifier.field("url", info),
                            notifier.parseFailureReason(EventNotifier.field("failureReason", info)),
                            EventNotifier.field("failureCount", info),
                        ),
                    )
                }

                "exitIPChanged" -> {
                    val previousIP = EventNotifier.field("previousIP", info)
                    // A blank previous address is shown as "--", so a first-seen exit IP still
                    // produces readable text.
                    Pair(
                        notifier.service.getString(R.string.notif_event_exit_ip_title),
                        notifier.service.getString(
                            R.string.notif_event_exit_ip_text,
                            previousIP.ifBlank { "--" },
                            EventNotifier.field("ip", info),
                        ),
                    )
                }

                "tailscaleEvent" -> {
                    // Only non-blank parts are joined, so summary "A" with detail "B" gives "A:
                    // B", with no detail just "A", and with neither an empty body.
                    Pair(
                        notifier.service.getString(R.string.notif_event_tailscale_title),
                        listOf(
                            EventNotifier.field("summary", info),
                            EventNotifier.field("detail", info),
                        ).filter { it.isNotBlank() }.joinToString(": "),
                    )
                }

                "policyGroupSwitch" -> {
                    val rawReason = EventNotifier.field("reason", info)
                    // Both "load-balance" and "loadBalance" map to the same localized text;
                    // unknown reasons appear raw.
                    val localizedReason = when (rawReason) {
                        "select" -> notifier.service.getString(R.string.notif_switch_reason_select)
                        "load-balance" -> notifier.service.getString(R.string.notif_switch_reason_load_balance)
                        "fallback" -> notifier.service.getString(R.string.notif_switch_reason_fallback)
                        "url-test" -> notifier.service.getString(R.string.notif_switch_reason_url_test)
                        "ssid" -> notifier.service.getString(R.string.notif_switch_reason_ssid)
                        "loadBalance" -> notifier.service.getString(R.string.notif_switch_reason_load_balance)
                        else -> rawReason
                    }
                    Pair(
                        notifier.service.getString(R.string.notif_event_policy_group_switch_title),
                        notifier.service.getString(
                            R.string.notif_event_policy_group_switch_text,
                            EventNotifier.field("policyGroupName", info),
                            EventNotifier.field("fromNode", info),
                            EventNotifier.field("toNode", info),
                            localizedReason,
                        ),
                    )
                }

                "ruleNotification" -> {
                    val rawText = EventNotifier.field("text", info)
                    // A rule notification without text is dropped entirely, since the text becomes
                    // the title.
                    if (rawText.isBlank()) return else {
                        val ruleText = rawText
                        // Body lists host:port, policy and process when present.
                        val targetPart = EventNotifier.field("host", info).takeIf { it.isNotBlank() }?.let { h ->
                            val p = EventNotifier.field("port", info)
                            // A port of "0" or blank is left off, so host "api" with port "443"
                            // gives "api:443" but with port "0" just "api".
                            if (p.isBlank() || p == "0") h else "$h:$p"
                        }
                        // Blank policy and process values were already turned into null above, so
                        // the filter removes them; host "api", port "443", policy "Proxy" and no
                        // process give "api:443 · Proxy".
                        val detail = listOf<String?>(
                            targetPart,
                            EventNotifier.field("policy", info).takeIf { it.isNotBlank() },
                            EventNotifier.field("process", info).takeIf { it.isNotBlank() },
                        )
                            .filter { it != null }
                            .joinToString(" · ")
                        // When no host, policy or process is present, the raw rule field serves as
                        // the body instead.
                        val body = detail.ifBlank { EventNotifier.field("rule", info) }
                        Pair(ruleText, body)
                    }
                }

                "policyGroupFlapping" -> {
                    Pair(
                        notifier.service.getString(R.string.notif_event_policy_group_flapping_title),
                        notifier.service.getString(
                            R.string.notif_event_policy_group_flapping_text,
                            EventNotifier.field("policyGroupName", info),
                            EventNotifier.field("switchCount", info),
                            EventNotifier.field("flapWindowSeconds", info),
                        ),
                    )
                }

                else -> {
                    // Scenario keys not listed above produce no notification and no log line.
                    null
                }
            }
            if (result != null) {
                val (title, body) = result
                notifier.logger.invoke("Report event ${event.scenarioKey}: $body")
                // Every non-rule event of one type shares a single ID, its enum ordinal.
                val notifId = if (event.type != KLReportEventType.RuleNotification) {
                    // Rule IDs keep the low ten bits of the rule string's hash, giving 0 to 1023,
                    // so they land between 100 and 1123; different rules can share an ID when
                    // their low bits match.
                    event.type.ordinal
                } else {
                    // Rule notifications take an ID derived from the rule, offset past the type ordinals
                    100 + ((event.userInfo["rule"]?.toString() ?: "").hashCode() and 0x3FF)
                }
                notifier.manager.postNotification(notifId, title, body)
            }
        }
    }

    /**
     * Copies the chosen URI into a staging file, validates its size, then hands it to the database
     * manager to install; the staging file is removed whatever the outcome.
     */
    suspend fun importGeoIp(context: Context, database: GeoIpSource, sourceUri: Uri): Info {
        val appContext = context.applicationContext
        // Holding the source's lock around the whole copy and install keeps two imports of the
        // same database from sharing one staging file.
        return synchronized(database.lock) {
            val dir = GeoIpDatabaseManager.databaseFile(appContext, database).parentFile
            // The staging file sits in the same directory as the installed database, named after
            // the source's file name with an ".import" suffix.
            val staging = File(dir, "${database.fileName}.import")
            try {
                // A provider that returns no stream is reported with its own message instead of a
                // null failure later.
                val input = appContext.contentResolver.openInputStream(sourceUri)
                    ?: throw IllegalStateException("Unable to open the selected file")
                // Both streams are closed by use even if the copy throws, before the finally block
                // deletes the file.
                input.use { stream -> staging.outputStream().use { stream.copyTo(it) } }
                // Files shorter than 131072 bytes are rejected with a localized message before
                // installation is attempted.
                if (staging.length() < 131072L) {
                    throw IllegalStateException(appContext.getString(R.string.geoip_import_too_small))
                }
                GeoIpDatabaseManager.installDatabase(appContext, database, staging)
            } finally {
                // Runs after installDatabase returns or anything throws, so a failed or finished
                // import leaves no staging file behind.
                staging.delete()
            }
        }
    }

    /**
     * Any exception from the documents provider becomes a failed Result instead of propagating,
     * and success carries the provider's Boolean.
     */
    suspend fun deleteDocument(continuation: CoroutineScope, context: Context, uri: Uri): Result<Boolean> =
        runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        }

    /**
     * Looks up the stored licence and, for a PRO licence with a certificate, launches a renewal
     * when v_mark is zero or reading it throws; every failure is logged as a warning and never
     * rethrown.
     */
    suspend fun relicenseCheck(continuation: CoroutineScope, app: ChuteApplication, any: CoroutineScope): Unit {
        runCatching {
            // A record that cannot be read gives a default LicenseState2, and the renewal branch
            // below is not entered.
            val state2 = LicenseManager(app.applicationContext).current()
            if (state2.status === LicenseStatus.PRO && state2.certificate.isNotBlank()) {
                val verified = runCatching { v_mark != 0 }.getOrDefault(false)
                if (!verified) {
                    // The renewal runs in the scope passed as tertiary, not the caller's scope,
                    // with true as its third argument.
                    LicenseRenewalScheduler.launchRenewalIfDue(app, any, true)
                }
            }
        }.exceptionOrNull()?.let { Log.w("ChuteLicense", "The licence could not be re-judged after the engine's change", it) }
        Unit
    }

    /**
     * Reached for every kind other than 0, 2, 3 and 4; primary must be the message string.
     */
    suspend fun clearErrorState(
        message: String,
        activity: ConfigurationStructuredEditorActivity,
        errorState: MutableState<String?>,
    ) {
        // The value is set before the activity's pending message is cleared.
        errorState.value = message
        activity.draftError.value = null
    }

}
