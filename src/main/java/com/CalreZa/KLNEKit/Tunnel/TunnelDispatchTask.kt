/*
 * Packs one deferred action and its three inputs into a single function object. When invoke()
 * runs, it casts firstArg, secondArg and thirdArg to the types the branch chosen by dispatchIndex
 * expects, then runs that branch. Most branches first set .value on the v0_2 holders they are
 * given, often clearing them to null or false. Only then do they call a callback, service,
 * activity or helper. The object keeps only its constructor inputs and, in the secondary form, the
 * block; branches share no other state.
 */
package com.CalreZa.KLNEKit.Tunnel

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import app.util2.ErrorReportBuilder
import app.util2.OnboardWizardScreens
import app.util2.SlotTableUtils

import app.binding.LicenseScreen

import app.update.ChuteUpdateInfo

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.calreza.chute.AboutActivity
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.automation.ChuteAutomationEditActivity
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import com.calreza.chute.diagnostics.DiagnosticsActivity

import app.callbacks2.VpnController
import app.transport.DiagnosticsTransport
import app.tunnel.ConnectionRecord
import mi.VpnStatus
import of.DiagnosticCategory
import pf.LocaleChoice
import pf.LocaleUtils
import app.license.ActivatedLicense
import app.license.LicenseManager
import app.license.ProRequirement
import app.license.SeatLimit
import app.license.launchLicenseActivity
import app.onboarding.OnboardingCallbacks
import app.onboarding.RejectionCounterMapper
import app.onboarding.ServiceCategory
import u0.v0_2
import app.ui5.PendingNameDelete
import app.ui5.RemoveDeviceAction
import app.ui5.StructuredEditorContent
import app.session.SessionInfo
import ze.AutomationAction

/**
 * Merged callback that runs one of several UI and tunnel actions on its three
 * captured arguments (index 13 also runs its captured block), selected by [dispatchIndex].
 */
class TunnelDispatchTask(
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val dispatchIndex: Int,
) : () -> Any? {

    // Always selects the change-list swap path (index 13); the last argument is kept as the
    // work that path runs.
    private var block: u0.u0_2? = null

    /**
     * Secondary form that fixes the index at 13. It passes the three objects on as the arguments
     * and stores block, which only branch 13 ever invokes.
     */
    constructor(
        composer: u0.p_2,
        snapshot: v0.a_2,
        slotTable: u0.u1_2,
        block: u0.u0_2,
    ) : this(composer, snapshot, slotTable, 13) {
        this.block = block
    }

    /**
     * The captured arguments are cast again on every call, so a wrong type for the chosen index
     * fails with ClassCastException here and not at construction.
     */
    override fun invoke(): Any? {
        when (dispatchIndex) {
            0 -> return KLTunnel.didReadTask(
                firstArg as KLTunnel, secondArg as ByteArray, thirdArg as KLSocket
            )
            1 -> {
                val task = firstArg as () -> Any?
                val tagsState = secondArg as v0_2<List<String>>
                val inputState = thirdArg as v0_2<String>
                // The task runs before the append, so it still sees the old tags and input.
                // Example: tags [a] and input b give [a, b] and an empty input; duplicates are not
                // filtered.
                task()
                tagsState.value = tagsState.value + inputState.value
                inputState.value = ""
            }
            2 -> {
                // The device and hostname go into the third holder together as one pair, in a
                // single write.
                val dev = firstArg as KLTailscaleNodeSummary
                val hostname = secondArg as String
                (thirdArg as v0_2<Pair<KLTailscaleNodeSummary, String>?>).value =
                    dev to hostname
            }
            3 -> {
                val onMatch = firstArg as (String) -> Unit
                val name = secondArg as String
                (thirdArg as v0_2<String?>).value = null
                // The third holder is set to null before onMatch runs, so onMatch already sees it
                // cleared.
                onMatch(name)
            }
            4 -> {
                val ssidOrGate = firstArg as String
                val vpnSsidDialog = secondArg as v0_2<Boolean>
                val mobileGateDialog = thirdArg as v0_2<Boolean>
                // isBlank is true for empty and whitespace-only text, which opens the SSID dialog;
                // any other text opens the mobile gate dialog. Neither flag is reset to false
                // here.
                if (ssidOrGate.isBlank()) vpnSsidDialog.value = true else mobileGateDialog.value = true
            }
            5 -> {
                val result = firstArg as String
                val permissions = secondArg as List<String>
                val activity = thirdArg as ConfigurationErrorReportActivity
                val report = ErrorReportBuilder.build(result, permissions)
                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                // If getSystemService returns null, nothing is copied, yet the copied feedback
                // below is still shown.
                clipboard?.setPrimaryClip(ClipData.newPlainText("Chute Config Errors", report))
                ConfigurationErrorReportActivity.showCopiedFeedback(activity)
            }
            6 -> {
                val activity = firstArg as Context
                val feature = secondArg as ProRequirement
                (thirdArg as v0_2<ProRequirement?>).value = null
                // The pending requirement holder is cleared first, then the license screen opens
                // with the "alert" source and the feature's analytics name.
                launchLicenseActivity(activity, "alert", feature.analyticsFeature)
            }
            7 -> {
                val context = firstArg as Context
                val conn = secondArg as ConnectionRecord
                val target = thirdArg as v0_2<ConnectionRecord?>
                val mode = VpnController.serviceMode(context)
                // The service class depends on the mode VpnController reports for this context;
                // the intent carries the connection's tunnel id and protocol as extras.
                context.startService(
                    Intent(context, VpnController.serviceClass(mode))
                        .setAction("com.calreza.chute.CLOSE_TUNNEL")
                        .putExtra("com.calreza.chute.extra.TUNNEL_ID", conn.tunnelId)
                        .putExtra("com.calreza.chute.extra.TUNNEL_PROTOCOL", conn.protocol)
                )
                // The target is cleared only after startService returns; if that call throws,
                // target keeps its value.
                target.value = null
            }
            8 -> {
                val clipboard = firstArg as f2.h1_2
                val key = secondArg as String
                val fallback = thirdArg as String
                // A blank key falls back to the third argument: key "  " with fallback "x" passes
                // "x".
                val line = if (key.isBlank()) fallback else key
                (clipboard as f2.i).b(p2.g_2(line))
            }
            9 -> {
                val report = firstArg as v0_2<Any?>
                val activity = secondArg as DiagnosticsActivity
                val category = thirdArg as DiagnosticCategory
                // The fetch result replaces the report holder's value within this same call.
                report.value = DiagnosticsTransport(activity).fetch(category)
            }
            10 -> {
                val onConfirm = firstArg as (List<String>) -> Unit
                val data = secondArg as SeatLimit
                val selected = thirdArg as v0_2<List<String>>
                val ids = data.devices.map(ActivatedLicense::licenseId)
                // The result keeps the order of data.devices, not the order of the selection, and
                // drops selected ids that no device has. Example: devices [A, B, C] with selected
                // [C, A, X] gives [A, C].
                onConfirm(ids.filter { selected.value.contains(it) })
            }
            11 -> {
                val blocked = firstArg as List<String>
                val onAdd = secondArg as (String) -> Unit
                val input = thirdArg as v0_2<String>
                val raw = input.value.trim().removePrefix("https://").removePrefix("http://")
                val host = raw.substringBefore('/', raw)
                val normalized = StringHelper.beforeDelimiter(host, ':', host)
                // An empty result or an entry already in blocked is skipped, but the input is
                // cleared either way.
                if (normalized.isNotEmpty() && blocked.contains(normalized) != true) onAdd(normalized)
                input.value = ""
            }
            12 -> {
                val state = firstArg as v0_2<RejectionCounterMapper>
                val category = secondArg as ServiceCategory
                val callbacks = thirdArg as OnboardingCallbacks
                val current = state.value
                val categories = current.categories
                // Toggle the category in the selected set
                val updated = current.copy(
                    categories = if (categories.contains(category.id)) categories - category.id else categories + category.id
                )
                // The new value is stored before applyPolicyState runs, and the same updated
                // object is passed to it. Example: categories [1, 2] toggled with id 2 give [1];
                // with id 3 they give [1, 2, 3].
                state.value = updated
                OnboardWizardScreens.applyPolicyState(callbacks, updated)
            }
            13 -> {
                val composer = firstArg as u0.p_2
                val snapshot = secondArg as v0.a_2
                val slotTable = thirdArg as u0.u1_2
                // Swaps in the given change list and slot state, restoring each on the way out
                val mgr = composer.M
                val saved = mgr.b
                // The nested try/finally blocks restore values in reverse order of change, so
                // mgr.e, then composer.G, o and v, then mgr.b get their earlier values back even
                // if block throws.
                try {
                    mgr.b = snapshot
                    val outerSlotTable = composer.G
                    val saved2 = composer.o
                    val saved3 = composer.v
                    // composer.o and composer.v stay null for the whole run of block.
                    composer.o = null
                    composer.v = null
                    try {
                        composer.G = slotTable
                        val pendingDeactivation = mgr.e
                        try {
                            // mgr.e is held false only while block runs.
                            mgr.e = false
                            block!!.invoke()
                        } finally {
                            mgr.e = pendingDeactivation
                        }
                    } finally {
                        composer.G = outerSlotTable
                        composer.o = saved2
                        composer.v = saved3
                    }
                } finally {
                    mgr.b = saved
                }
            }
            14 -> {
                val pinnedStartId = firstArg as u0.a_2?
                val retainedNodes = secondArg as u0.y1_2
                val source = thirdArg as v0.i0_2
                if (pinnedStartId != null) {
                    retainedNodes.a(retainedNodes.c(pinnedStartId) - retainedNodes.t)
                }
                val renderedHead = SlotTableUtils.collectNodeKeys(retainedNodes, null, retainedNodes.t, null)
                val resumeKey = renderedHead.firstOrNull()?.a
                var visibleItems = source.d(resumeKey)
                // When a resume key exists and the source list is non-empty, its first item is
                // replaced by an f1.a_2 built from null and that key. Example: [p, q] becomes
                // [new, q].
                if (resumeKey != null && visibleItems.isNotEmpty()) {
                    visibleItems.first()
                    val remainingAfterKeepOne = visibleItems.drop(1)
                    visibleItems = listOf(f1.a_2(null, resumeKey)) +
                        remainingAfterKeepOne
                }
                // This branch returns the collected keys followed by those items, instead of Unit.
                return renderedHead + visibleItems
            }
            15 -> {
                val choice = firstArg as LocaleChoice
                val context = secondArg as AboutActivity
                val code = thirdArg as v0_2<String>
                // The holder is written and the locale applied only on a change, so picking the
                // current locale again does nothing.
                if (code.value != choice.code) {
                    code.value = choice.code
                    LocaleUtils.applyLocale(context, choice.code)
                }
            }
            16 -> {
                val context = firstArg as AboutActivity
                val update = secondArg as ChuteUpdateInfo
                (thirdArg as v0_2<Boolean>).value = false
                // The dialog flag is cleared before the download link opens.
                AboutActivity.openLink(context, update.downloadUrl)
            }
            17 -> {
                val showDialog = firstArg as v0_2<Boolean>
                val checkValid = secondArg as () -> Any?
                val onSave = thirdArg as () -> Any?
                showDialog.value = false
                // The dialog hides even when saving is refused. checkValid must return a Boolean,
                // or the cast throws ClassCastException.
                val canSave = checkValid() as Boolean
                if (canSave) onSave()
            }
            18 -> {
                val pending = firstArg as PendingNameDelete
                val removeTarget = secondArg as v0_2<RemoveDeviceAction?>
                val pendingDelete = thirdArg as v0_2<PendingNameDelete?>
                removeTarget.value = null
                // The remove target is cleared first; the draft is then cleared using the pending
                // delete's target and index.
                StructuredEditorContent.clearSectionDraft(pendingDelete, pending.target, pending.index)
            }
            19 -> {
                val activity = firstArg as ConfigurationTextEditorActivity
                val canonicalIndex = secondArg as v0_2<Int?>
                val widgetSelector = thirdArg as v0_2<String?>
                canonicalIndex.value = null
                widgetSelector.value = null
                // Both holders are cleared before the activity returns RESULT_OK with no data and
                // finishes with its exit transition.
                activity.setResult(Activity.RESULT_OK)
                activity.finishAfterTransition()
            }
            20 -> {
                val onRemove = firstArg as (RemoveDeviceAction) -> Unit
                val devices = secondArg as ActivatedLicense
                val label = thirdArg as String
                // The action pairs the license's id with the given label.
                onRemove(RemoveDeviceAction(devices.licenseId, label))
            }
            21 -> {
                val activity = firstArg as LicenseActivity
                val state = secondArg as VpnStatus
                val mgr = thirdArg as LicenseManager
                LicenseScreen.applyStatus(activity, state, mgr)
            }
            22 -> {
                val selection = firstArg as v0_2<SessionInfo?>
                val onSelect = secondArg as (SessionInfo) -> Unit
                val session = thirdArg as SessionInfo
                // The selection is cleared before onSelect runs, so onSelect starts from a null
                // selection.
                selection.value = null
                onSelect(session)
            }
            else -> {
                // Any index not matched above, including negatives and values above 22, lands in
                // this branch.
                val action = firstArg as AutomationAction
                val activity = secondArg as ChuteAutomationEditActivity
                (thirdArg as v0_2<AutomationAction>).value = action
                val extras = Bundle()
                // The action id goes into a bundle under "chute.action"; that bundle and the
                // action's label text become the result extras.
                extras.putString("chute.action", action.id)
                Intent()
                    .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", extras)
                    .putExtra("com.twofortyfouram.locale.intent.extra.STRING_BLURB", activity.getString(action.labelRes))
                    .also {
                        // The activity finishes right after its result is set, which hands the
                        // intent back to the caller.
                        activity.setResult(Activity.RESULT_OK, it)
                        activity.finish()
                    }
            }
        }
        // Only branches 0 and 14 return earlier; every other branch ends here with Unit.
        return Unit
    }
}
