/*
 * Bundles a deferred action and three captured values into one Action object. Its invoke()
 * switches on an integer kind, casts the three values to the types that kind expects, and runs it.
 * Kinds 0 to 4 forward to static socket and tunnel helpers and return their results. Kind 17
 * returns a built list, while most other kinds update MutableState2 holders, fire callbacks or
 * start Android services, and return VoidResult.INSTANCE. Kind 14 is built through the secondary
 * constructor, which also stores a CallerScope, and swaps composer and writer state around running
 * that scope. The creator must match each value's type to the kind, because a mismatched value
 * throws ClassCastException only when invoke runs.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import com.calreza.chute.diagnostics.DiagnosticsActivity

import base.KeyValuePair
import base.VoidResult

import callback.Action
import callback.Consumer

import changes.ChangeBatch
import changes.GroupTracker

import collection.CollectionUtils
import collection.SetUtils

import app.dashboard.Connection2

import entries.TlsLimitEntry

import export.CopyType

import header.HttpHeader

import onboarding.OnboardingState
import app.onboarding.RuleCategory
import app.onboarding.WebsitesSelectionState

import app.configuration.ServiceHolder

import runtime.CallerScope
import runtime.Composer
import runtime.MutableState2
import runtime.Save
import runtime.SlotAnchor

import app.session.ChuteSession

import text.StringUtils

import app.collections.CollectionExtensions
import app.ui3.ConfigErrorFormatter
import app.ui3.OnboardWizard
import app.ui3.SlotListUtils

import app.vpn2.ChuteVpnController

import kotlin.jvm.internal.y_2

/**
 * Runs one of several deferred actions, chosen by [kind], on the three captured values (kind 14
 * also runs the captured scope).
 */
class ResponseCompletion(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val kind: Int,
) : Action {
    // The scope is kept for kind 14, which runs it inside the composer step.
    private var scope: CallerScope? = null

    /**
     * Fixes kind at 14 and stores the scope after the primary constructor runs. Building kind 14
     * through the primary constructor leaves scope null, so invoke would throw at scope!!.
     */
    constructor(
        composer: Composer,
        changeBatch: ChangeBatch,
        header: HttpHeader,
        scope: CallerScope,
    ) : this(composer, changeBatch, header, 14) {
        this.scope = scope
    }

    /**
     * Each call re-reads and re-casts the captured values, so one instance may be invoked
     * repeatedly. Any kind outside 0 to 17 falls to the else branch, which treats the values as a
     * session-close request.
     */
    override fun invoke(): Any? {
        val done = VoidResult.INSTANCE
        return when (kind) {
            // Returns whatever sendPacket returns. The tertiary value may be null, as the nullable
            // Int cast allows.
            0 -> KLPolicyUDPSocket.sendPacket(primary as KLPolicyUDPSocket, secondary as ByteArray, tertiary as Int?)
            1 -> KLTunnel.attachAdapter(
                primary as KLTunnel,
                secondary as KLAdapterSocket,
                tertiary as KLAdapterFactory,
            )
            2 -> KLTunnel.closeSocket(
                primary as KLTunnel,
                secondary as KLSocket,
                tertiary as y_2,
            )
            3 -> KLTunnel.writeToSocket(
                primary as KLTunnel,
                secondary as ByteArray,
                tertiary as KLSocket,
            )
            4 -> KLTunnel.closeWithMessage(
                primary as KLTunnel,
                secondary as KLSocket,
                tertiary as String,
            )
            // The two state values are joined with a comma, and only the second passes through
            // StringUtils.trim, so leading or trailing spaces in the first are kept as typed.
            5 -> {
                @Suppress("UNCHECKED_CAST")
                (primary as Consumer).invoke(
                    "${(secondary as MutableState2<String>).value},${StringUtils.trim(
                        (tertiary as MutableState2<String>).value,
                    )}",
                )
                done
            }
            6 -> {
                val onDismissRequest = primary as Action
                @Suppress("UNCHECKED_CAST")
                val domains = secondary as MutableState2<List<String>>
                @Suppress("UNCHECKED_CAST")
                val customDomain = tertiary as MutableState2<String>
                // The dismiss callback runs before either state changes, so it still sees the old
                // list and the unconsumed custom value.
                onDismissRequest.invoke()
                // Adds the raw, untrimmed custom value with no check for emptiness or duplicates,
                // then clears the input.
                domains.value = CollectionUtils.plusElement(domains.value, customDomain.value)
                customDomain.value = ""
                done
            }
            7 -> {
                val onComplete = primary as Consumer
                @Suppress("UNCHECKED_CAST")
                val domains = secondary as ArrayList<String>
                @Suppress("UNCHECKED_CAST")
                val customDomain = tertiary as MutableState2<String>
                // Unlike kind 6, the custom value is trimmed before it is added, and the whole
                // list reaches the callback as one string separated by a comma and a space. For
                // example, a list of a and b plus " c " is joined from a, b and c.
                onComplete.invoke(
                    CollectionUtils.joinToString(
                        CollectionUtils.plusElement(domains, StringUtils.trim(customDomain.value).toString()),
                        ", ",
                        null,
                        null,
                        null,
                        62,
                    ),
                )
                customDomain.value = ""
                done
            }
            8 -> {
                val node = primary as KLTailscaleNodeSummary
                val ip = secondary as String
                @Suppress("UNCHECKED_CAST")
                val pairing = tertiary as MutableState2<KeyValuePair?>
                // Records the chosen node with its IP as one pair. Kind 9 clears this same holder.
                pairing.value = KeyValuePair(node, ip)
                done
            }
            9 -> {
                val onComplete = primary as Consumer
                val result = secondary as String
                @Suppress("UNCHECKED_CAST")
                val pairing = tertiary as MutableState2<KeyValuePair?>
                // The pairing is cleared before the callback runs, so the callback no longer sees
                // a pending selection.
                pairing.value = null
                onComplete.invoke(result)
                done
            }
            10 -> {
                val domain = primary as String
                @Suppress("UNCHECKED_CAST")
                val showDiscardChanges = secondary as MutableState2<Boolean>
                @Suppress("UNCHECKED_CAST")
                val showUnsafeDomainWarning = tertiary as MutableState2<Boolean>
                // A blank domain requests the discard-changes prompt, and a non-blank one raises
                // the unsafe-domain warning. Exactly one flag is set to true, and neither is reset
                // here.
                if (StringUtils.isBlank(domain)) {
                    showDiscardChanges.value = true
                } else {
                    showUnsafeDomainWarning.value = true
                }
                done
            }
            11 -> {
                val brokenPath = primary as String
                @Suppress("UNCHECKED_CAST")
                val errors = secondary as List<String>
                val activity = tertiary as ConfigurationErrorReportActivity
                val formatted = ConfigErrorFormatter.formatErrors(brokenPath, errors)
                val reportCount = ConfigurationErrorReportActivity.reportCount
                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                // If the clipboard service is unavailable the copy is skipped, but onErrorsCopied
                // still runs.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Chute Config Errors", formatted))
                }
                ConfigurationErrorReportActivity.onErrorsCopied(activity)
                done
            }
            12 -> {
                val context = primary as Context
                val connection = secondary as Connection2
                @Suppress("UNCHECKED_CAST")
                val pendingCloseConnection = tertiary as MutableState2<Connection2?>
                val tunnelId = connection.id
                val protocol = connection.protocol
                // The service class comes from the current proxy mode, so the close request goes
                // to whichever service that mode selects. The intent carries the connection's id
                // and protocol as extras.
                val proxyMode = ChuteVpnController.getProxyMode(context)
                val serviceClass = ChuteVpnController.getServiceClass(proxyMode)
                context.startService(
                    Intent(context, serviceClass)
                        .setAction("com.calreza.chute.CLOSE_TUNNEL")
                        .putExtra("com.calreza.chute.extra.TUNNEL_ID", tunnelId)
                        .putExtra("com.calreza.chute.extra.TUNNEL_PROTOCOL", protocol),
                )
                // Clears the pending-close holder once the intent has been handed to startService.
                pendingCloseConnection.value = null
                done
            }
            13 -> {
                @Suppress("UNCHECKED_CAST")
                val diagnostics = primary as MutableState2<String?>
                val activity = secondary as DiagnosticsActivity
                val copyType = tertiary as CopyType
                // A new ServiceHolder is built from the activity on each call, and its diagnostics
                // text for the chosen copy type replaces the state value.
                val factory = ServiceHolder(activity)
                diagnostics.value = factory.buildDiagnostics(copyType)
                done
            }
            14 -> {
                val composer = primary as Composer
                val changeBatch = secondary as ChangeBatch
                val header = tertiary as HttpHeader
                val writer = composer.changeWriter
                val previousBatch = writer.changeBatch
                // The steps below set the writer's batch, then clear the group counts and pending
                // map, then set the header, then mark the writer inactive, then run the scope. The
                // nested finally blocks restore them in reverse order, so the composer and writer
                // are back to their prior values whether or not the scope returns normally.
                try {
                    writer.changeBatch = changeBatch
                    val previousHeader = composer.currentHeader
                    val previousCounts = composer.groupCounts
                    val previousMap = composer.pendingMap
                    composer.groupCounts = null
                    composer.pendingMap = null
                    try {
                        composer.currentHeader = header
                        val previousActive = writer.active
                        try {
                            writer.active = false
                            // The scope's result is returned; every field set above is restored after it.
                            scope!!.invoke()
                        } finally {
                            writer.active = previousActive
                        }
                    } finally {
                        composer.currentHeader = previousHeader
                        composer.groupCounts = previousCounts
                        composer.pendingMap = previousMap
                    }
                } finally {
                    writer.changeBatch = previousBatch
                }
            }
            15 -> {
                @Suppress("UNCHECKED_CAST")
                val existingDomains = primary as List<String>
                val onComplete = secondary as Consumer
                @Suppress("UNCHECKED_CAST")
                val customDomain = tertiary as MutableState2<String>
                val trimmedValue = StringUtils.trim(customDomain.value).toString()
                val withoutScheme = StringUtils.removePrefix(
                    StringUtils.removePrefix(StringUtils.trim(trimmedValue).toString(), "https://"),
                    "http://",
                )
                val canonicalDomain = StringUtils.substringBefore(withoutScheme, '/', withoutScheme)
                val normalizedDomain = StringOps.canonicalizeDomainLookup(canonicalDomain, ':', canonicalDomain)
                // Only a non-empty result not already in the list reaches the callback. The input
                // is cleared either way, so a duplicate is dropped without notice.
                if (normalizedDomain.isNotEmpty() && !existingDomains.contains(normalizedDomain)) {
                    onComplete.invoke(normalizedDomain)
                }
                customDomain.value = ""
                done
            }
            16 -> {
                @Suppress("UNCHECKED_CAST")
                val selection = primary as MutableState2<WebsitesSelectionState>
                val category = secondary as RuleCategory
                val wizardState = tertiary as OnboardingState
                // Toggles the category id in the set: an id that is present is removed, and an
                // absent one is added. The new state is both stored and passed to the wizard.
                val current = selection.value
                val toggledId = category.id
                val categories = current.categories
                val updated = current.copy(
                    categories = if (categories.contains(toggledId)) {
                        SetUtils.minusElement(categories, toggledId)
                    } else {
                        SetUtils.plusElement(categories, toggledId)
                    },
                )
                selection.value = updated
                OnboardWizard.restoreWizardState(wizardState, updated)
                done
            }
            17 -> {
                val gap = primary as SlotAnchor?
                val indices = secondary as Save
                val nextKeyValue = tertiary as GroupTracker
                // With an anchor, seek is called with anchorIndex minus currentGroup, so anchor
                // index 12 and current group 5 give 7. Without an anchor, no seek happens.
                if (gap != null) {
                    indices.seek(indices.anchorIndex(gap) - indices.currentGroup)
                }
                // Collects entries from the current group and takes the key of the last one, cast
                // to TlsLimitEntry. An empty range leaves the key null, and that null key is still
                // passed to groupsFor.
                val groupIds = SlotListUtils.collectRange(indices, null, indices.currentGroup, null)
                val nextKey = CollectionUtils.lastOrNull(groupIds) as TlsLimitEntry?
                val key = nextKey?.key
                var following = nextKeyValue.groupsFor(key)
                // When there is a key and it has groups, the first group is replaced by a
                // TlsLimitEntry built from null and that key. For example, [g1, g2, g3] becomes
                // [entry(null, key), g2, g3].
                if (key != null && !following.isEmpty()) {
                    CollectionUtils.first(following)
                    val rest = CollectionUtils.drop(following, 1)
                    following = CollectionUtils.plusAll(
                        CollectionExtensions.singletonList(TlsLimitEntry(null, key)),
                        rest,
                    )
                }
                // Returns the collected entries followed by the adjusted groups as one list. This
                // is the only branch besides 0 to 4 and 14 whose result is not
                // VoidResult.INSTANCE.
                CollectionUtils.plusAll(groupIds, following)
            }
            else -> {
                // Handles kind 18 and any other value: the pending close is cleared first, and
                // then the session goes to the force-close callback.
                @Suppress("UNCHECKED_CAST")
                val pendingCloseSession = primary as MutableState2<ChuteSession?>
                val onForceCloseSession = secondary as Consumer
                val session = tertiary as ChuteSession
                pendingCloseSession.value = null
                onForceCloseSession.invoke(session)
                done
            }
        }
    }
}
