/*
 * A zero-argument function object that stores four untyped slots and a kind, and runs one of many
 * actions when invoked. The low kinds forward the slots to static network helpers: lwIP input, UDP
 * adapter receive, HTTP/2 diagnostics, stream end, carrier exchange, tunnel close logging and flow
 * removal. The higher kinds hold Compose UI logic that reads and resets MutableState values, saves
 * preferences or launches work. The slots are untyped, so each kind casts them by position and
 * relies on the creator storing matching types.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import androidx.work.impl.foreground.SystemForegroundService

import app.util2.McpScreenComponents

import app.ui2.NoticeType

import app.editor.ContentEditorViewModel
import app.editor.RuleEntry

import app.update.ChuteUpdateInfo

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSRUDPAdapter
import com.CalreZa.KLNEKit.Configurations.KLConfigUtils
import com.CalreZa.KLNEKit.Network.KLH2ConnectConnection
import com.CalreZa.KLNEKit.Network.KLH2ConnectSocket
import com.CalreZa.KLNEKit.Network.KLH2ConnectStreamDisposition
import com.CalreZa.KLNEKit.Network.KLMonoExchange
import com.CalreZa.KLNEKit.Network.KLMonoH1Carrier
import com.CalreZa.KLNEKit.Network.KLMonoH1Connection
import com.CalreZa.KLNEKit.Network.KLMonoH2Carrier
import com.CalreZa.KLNEKit.Network.KLXHTTPH2Link
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.calreza.chute.AboutActivity
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R

import f2.h1_2

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.launch

import app.mcp.McpConnection
import app.mcp.McpSelection

import app.ui5.ActivationState
import app.ui5.PageMode

/**
 * Slot order in the primary constructor is first, second, fourth, third, so a positional call puts
 * its fourth argument into third and its third argument into fourth.
 */
class TailscaleLambda(
    val first: Any?,
    val second: Any?,
    val fourth: Any?,
    val third: Any?,
    val kind: Int
) : () -> Any? {
    /**
     * Routes state into the fourth slot and thunk into the third slot, matching the casts used by
     * the UI kinds.
     */
    constructor(thunk: () -> Any?, first: Any?, second: Any?, state: MutableState<*>, kind: Int) :
        this(first, second, state, thunk, kind)

    /**
     * Stores socket in second, data in fourth and extra in third with kind 1, which is the layout
     * that receiveUDPData reads back.
     */
    constructor(adapter: KLSS2022UDPAdapter, data: ByteArray, socket: KLUDPSocket, extra: Int?) :
        this(adapter, socket, data, extra, 1)

    /**
     * Stores data in fourth and socket in third with kind 2, matching the casts in
     * handleReceivedData.
     */
    constructor(session: KLUDPFlowSession, adapter: KLSSRUDPAdapter, socket: KLUDPSocket, data: ByteArray) :
        this(session, adapter, data, socket, 2)

    /**
     * Kinds 0 through 8 only forward the slots, and each helper takes its own argument order, so a
     * helper's parameter list can differ from the slot order.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> KLTailscaleLwIPRuntime.invokeInputPacketAsync(
            first as KLTailscaleLwIPRuntime,
            second as KLTailscaleLwIPConnection,
            fourth as ByteArray,
            third as () -> Unit
        )

        1 -> KLSS2022UDPAdapter.receiveUDPData(
            first as KLSS2022UDPAdapter,
            fourth as ByteArray,
            second as KLUDPSocket,
            third as Int?
        )

        2 -> KLSSRUDPAdapter.handleReceivedData(
            first as KLUDPFlowSession,
            second as KLSSRUDPAdapter,
            third as KLUDPSocket,
            fourth as ByteArray
        )

        3 -> KLH2ConnectConnection.diagnosticsStep(
            first as KLH2ConnectConnection,
            second as LinkedHashMap<String, KLH2ConnectConnection.ParsedResponse>,
            fourth as CountDownLatch,
            third as ArrayList<String>
        )

        4 -> KLH2ConnectSocket.runStreamDidEnd(
            first as KLH2ConnectConnection,
            second as KLH2ConnectSocket,
            fourth as Exception?,
            third as KLH2ConnectStreamDisposition
        )

        5 -> KLMonoH1Carrier.finishConnection(
            first as KLMonoH1Carrier,
            second as KLMonoH1Connection,
            fourth as (Any?) -> Unit,
            third as Exception?
        )

        6 -> KLMonoH2Carrier.runExchange(
            first as KLMonoH2Carrier,
            second as KLMonoExchange,
            fourth as KLXHTTPH2Link,
            third as kotlin.jvm.internal.x_2
        )

        7 -> KLTunnel.forceCloseLogMessage(
            first as KLTunnel,
            second as String,
            fourth as kotlin.jvm.internal.z_2,
            third as Exception?
        )

        8 -> KLUDPFlowStore.removeSessionIfCurrent(
            first as KLUDPFlowStore,
            second as KLUDPFlowSession,
            fourth as KLUDPFlowRemovalReason,
            third as kotlin.jvm.internal.z_2
        )

        9 -> {
            val state = first as MutableState<String>
            val valueState = second as MutableState<String>
            val updateList = fourth as MutableState<List<Pair<String, String>>>
            val reset = third as () -> Unit
            // Runs the reset callback before reading the inputs.
            reset.invoke()
            // The rule is trimmed and stripped of surrounding double quotes.
            val rule = state.value.trim().removeSurrounding("\"")
            val value = valueState.value.trim()
            val newDrafts = rule to value
            // Any entry with the same rule is dropped and the new pair is appended. For example,
            // [("a","1"),("b","2")] with rule "\"a\"" and value " 3 " becomes
            // [("b","2"),("a","3")].
            updateList.value = updateList.value
                .filter { (existingRule, _) -> existingRule != newDrafts.first } + newDrafts
            // Only the rule input is cleared; the value input keeps its text.
            state.value = ""
            Unit
        }

        10 -> {
            val list = first as ArrayList<String>
            val update = second as (String) -> Unit
            val inputText = fourth as MutableState<String>
            val editingIndex = third as MutableState<Int?>
            val trimmedInput = inputText.value.trim()
            // Blank input leaves the list, the input text and the editing index unchanged.
            if (trimmedInput.isNotEmpty()) {
                // Works on a copy, so the caller's list is left unchanged and the result reaches
                // the caller only through update.
                val updatedList = ArrayList(list)
                val index = editingIndex.value
                // A null index, or one that no longer falls within the list, appends instead of
                // replacing. For example, list [x, y] with input " z " and index 1 yields "x, z".
                if (index != null && index in updatedList.indices) {
                    updatedList[index] = trimmedInput
                } else {
                    updatedList.add(trimmedInput)
                }
                update(updatedList.joinToString(", "))
                inputText.value = ""
                editingIndex.value = null
            }
            Unit
        }

        11 -> {
            val thunk = third as () -> Unit
            val select = first as (String) -> Unit
            val type = second as String
            val update = fourth as MutableState<Boolean>
            // The flag is cleared first, then the thunk runs, then the selection is made with
            // type.
            update.value = false

            thunk.invoke()

            select(type)
            Unit
        }

        12 -> {
            val thunk = first as (String, String) -> Unit
            val type = second as String
            val update = fourth as String
            val newURL = third as MutableState<Boolean>
            newURL.value = false
            thunk(type.trim(), update.trim().ifBlank { "https://controlplane.tailscale.com" })
            Unit
        }

        13 -> {
            val success = first as (String) -> Unit
            val mode = second as MutableState<String>
            val target = third as MutableState<String>
            val ru = fourth as MutableState<String>
            val currentMode = mode.value
            val targetValue = ru.value
            val secondValue = target.value
            RuleEntry(currentMode, targetValue, secondValue)
            // The rule is emitted as target, then the second value, then mode. For a mode listed
            // in RuleEntry.REJECT_MODES the middle field is "-", so target "example.com", second
            // "Proxy" and a non-reject mode "M" give "example.com Proxy M".
            success("${targetValue.trim()} ${if (RuleEntry.REJECT_MODES.contains(currentMode)) "-" else secondValue.trim()} $currentMode")
            Unit
        }

        14 -> {
            val updater = first as k6.l_2
            val id = second as UUID
            val foregroundInfo = fourth as a6.n_2
            val context = third as Context
            val workSpecId = id.toString()
            // Looks up the record for this id string; a missing record, or one rejected by the
            // check on its b field, throws before any foreground state is touched.
            val workSpec = updater.c.l(workSpecId)
            if (workSpec == null || a6.m_2.a(workSpec.b)) {
                throw IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
            }
            val processor = updater.b
            // Everything that moves the entry out of processor.g and into processor.f happens
            // while holding processor.k.
            synchronized(processor.k) {
                a6.a0_2.c()
                val workerWrapper = processor.g.remove(workSpecId) as b6.f0_2?
                if (workerWrapper != null) {
                    // The lock is created and acquired only while processor.a is null, so repeated
                    // calls reuse the one already stored there.
                    if (processor.a == null) {
                        val wakeLock = k6.i.a(processor.b, "ProcessorForegroundLck")
                        processor.a = wakeLock
                        wakeLock.acquire()
                    }
                    processor.f.put(workSpecId, workerWrapper)
                    val startIntent = i6.a_2.a(processor.b, kk.a_2.b(workerWrapper.a), foregroundInfo)
                    r3.d.b(processor.b, startIntent)
                }
            }
            val generationalId = kk.a_2.b(workSpec)
            // After the locked section, sends ACTION_NOTIFY to SystemForegroundService carrying
            // the notification id, the service type, the notification and the id and generation
            // from kk.a_2.b.
            val intent = Intent(context, SystemForegroundService::class.java)
            intent.action = "ACTION_NOTIFY"
            intent.putExtra("KEY_NOTIFICATION_ID", foregroundInfo.a)
            intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", foregroundInfo.b)
            intent.putExtra("KEY_NOTIFICATION", foregroundInfo.c)
            intent.putExtra("KEY_WORKSPEC_ID", generationalId.a)
            intent.putExtra("KEY_GENERATION", generationalId.b)
            context.startService(intent)
            // Returns null instead of Unit.
            null
        }

        15 -> {
            val resultsKey = first as h1_2
            val nsResolver = second as String
            val certPinning = third as String
            val callback = fourth as String
            // Joins the strings in the order nsResolver, callback, certPinning, which differs from
            // the slot order of fourth and third.
            val abroadResultsKey = p2.g_2(KLConfigUtils.concatThree(nsResolver, callback, certPinning))
            (resultsKey as f2.i).b(abroadResultsKey)
            Unit
        }

        16 -> {
            val dataRefreshTaskCompat = first as (Any?) -> Unit
            val resolvedDefinition = second as McpConnection
            val current = fourth as MutableState<Any?>
            val focusManager = third as McpSelection
            // Clears the current value before handing the selected value to the callback.
            current.value = null
            dataRefreshTaskCompat(McpScreenComponents.selectValue(focusManager, resolvedDefinition, resolvedDefinition.token))
            Unit
        }

        17 -> {
            val download = first as AboutActivity
            val update = second as ChuteUpdateInfo
            val pendingPlan = fourth as MutableState<Boolean>
            val state = third as MutableState<Any?>
            pendingPlan.value = false
            state.value = null
            val versionCode = update.versionCode
            val applicationContext = download.applicationContext
            val sharedPreferences: SharedPreferences = applicationContext.applicationContext
                .getSharedPreferences("Chute_Update", Context.MODE_PRIVATE)
            // Records versionCode under "skipped_version_code" in the private "Chute_Update"
            // preferences; apply writes asynchronously.
            sharedPreferences.edit().putInt("skipped_version_code", versionCode).apply()
            Unit
        }

        18 -> {
            val activity = first as AboutActivity
            val state = second as MutableState<ChuteUpdateInfo?>
            val thunk2 = fourth as MutableState<Boolean>
            val dismissDialog = third as MutableState<Boolean>
            val latest = state.value
            // A true thunk2 means a check is already running, so further calls do nothing until it
            // is reset.
            if (!thunk2.value) {
                // When update info is already loaded, only the dialog flag is raised and no new
                // check starts.
                if (latest != null) {
                    dismissDialog.value = true
                } else {
                    // The flag is set before launching, so a second call made while the coroutine
                    // is pending is ignored; lifecycleScope cancels the check if the activity is
                    // destroyed.
                    thunk2.value = true
                    activity.showMessage(activity.getString(R.string.upd_checking), NoticeType.INFO)
                    activity.lifecycleScope.launch {
                        activity.checkForUpdate(thunk2, state, dismissDialog)
                    }
                }
            }
            Unit
        }

        19 -> {
            val viewModelScope = first as ConfigurationStructuredEditorActivity
            val mode = second as MutableState<Boolean>
            val currentProfile = fourth as MutableState<app.converter.StructuredConfigurationDraft>
            val scope = third as MutableState<String>
            mode.value = false
            // copy(null) replaces only the first constructor property of the draft and keeps the
            // rest.
            currentProfile.value = currentProfile.value.copy(null)
            scope.value = viewModelScope.getString(R.string.el_configuration_now_local)
            Unit
        }

        20 -> {
            val newDrafts = first as ContentEditorViewModel
            val passwordInput = second as MutableState<String>
            val progressState = fourth as MutableState<Any?>
            val signature = third as MutableState<Boolean>
            newDrafts.hasPendingChanges = true
            // lastChangeTime is bumped by one, used as a counter rather than a clock, so a change
            // is seen even when the other fields end up equal.
            newDrafts.lastChangeTime += 1
            passwordInput.value = ""
            progressState.value = ActivationState.Neutral
            signature.value = false
            Unit
        }

        else -> {
            val progressState = first as MutableState<String>
            val passwordInput = second as MutableState<String>
            val signature = fourth as MutableState<Any?>
            val currentTime = third as MutableIntState
            progressState.value = ""
            passwordInput.value = ""
            signature.value = PageMode.Main
            // Increments the counter so observers see a change even though the cleared fields may
            // already be empty.
            currentTime.intValue = currentTime.intValue + 1
            Unit
        }
    }
}
