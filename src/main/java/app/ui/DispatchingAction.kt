package app.ui

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import androidx.work.impl.foreground.SystemForegroundService
import app.background.FormatUtils
import app.background.ForegroundInfo
import app.compat.ServiceStarter
import app.config.StructuredConfigDraft
import app.editor.UrlRewriteEditorDraft
import app.foreground.ForegroundIntents
import app.mapping.WorkMapper
import app.utils.WakeLockFactory
import app.utils.WorkerRequest
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleLwIPConnection
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleLwIPRuntime
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSRUDPAdapter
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
import kotlinx.coroutines.launch
import platform.AndroidTextTarget
import platform.TextTarget
import runtime.MutableValue
import spinner.MessageType
import text.TextValue
import update.UpdateInfo
import java.util.UUID

/**
 * No-argument callback; [caseId] selects which captured action [invoke] runs.
 */
class DispatchingAction : () -> Any? {
    /**
     * caseId fixes which types the casts in invoke expect in each slot. A wrong pairing of
     * constructor arguments and case is not caught here; it throws ClassCastException only when
     * invoke runs.
     */
    @JvmField val caseId: Int
    @JvmField val owner: Any?
    @JvmField val state: Any?
    @JvmField val valueRef: Any?
    @JvmField val extra: Any?

    constructor(owner: Any?, state: Any?, valueRef: Any?, extra: Any?, caseId: Int) {
        this.caseId = caseId
        this.owner = owner
        this.state = state
        this.valueRef = valueRef
        this.extra = extra
    }

    /**
     * Same four slots as the first constructor, with the arguments in a different order. Each one
     * is stored by name, so callers must follow this order rather than the first constructor's.
     */
    constructor(owner: Any?, valueRef: MutableValue?, extra: MutableValue?, state: MutableValue?, caseId: Int) {
        this.caseId = caseId
        this.owner = owner
        this.valueRef = valueRef
        this.extra = extra
        this.state = state
    }

    constructor(owner: Function<*>?, state: Any?, extra: String?, valueRef: MutableValue?, caseId: Int) {
        this.caseId = caseId
        this.owner = owner
        this.state = state
        this.extra = extra
        this.valueRef = valueRef
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                val activity = owner as AboutActivity
                val update = state as UpdateInfo
                val dialogVisible = valueRef as MutableValue
                val pendingUpdate = extra as MutableValue
                // The dialog is closed and the pending update dropped before the skip is saved.
                // apply() writes the preference asynchronously.
                dialogVisible.value = false
                pendingUpdate.value = null
                val versionCode = update.versionCode
                val applicationContext = activity.applicationContext
                applicationContext.applicationContext.getSharedPreferences("Chute_Update", Context.MODE_PRIVATE)
                    .edit().putInt("skipped_version_code", versionCode).apply()
                return Unit
            }
            1 -> {
                val activity = owner as AboutActivity
                val pendingUpdate = valueRef as MutableValue
                val checking = extra as MutableValue
                val dialogVisible = state as MutableValue
                val update = pendingUpdate.value as UpdateInfo?
                if (!(checking.value as Boolean)) {
                    // An update that was already found reopens its dialog without a new check.
                    if (update != null) {
                        dialogVisible.value = true
                    } else {
                        // Set before the launch so that a second click before the coroutine starts
                        // is ignored.
                        checking.value = true
                        val toastMessage = activity.getString(R.string.upd_checking)
                        activity.showMessage(toastMessage, MessageType.INFO)
                        activity.lifecycleScope.launch(
                            block = ActionCoroutine(activity, checking, pendingUpdate, dialogVisible, null, 0)
                        )
                    }
                }
                return Unit
            }
            2 -> {
                val activity = owner as ConfigurationStructuredEditorActivity
                val sheetOpen = valueRef as MutableValue
                val draft = extra as MutableValue
                val status = state as MutableValue
                sheetOpen.value = false
                // Only the draft's first field is cleared; every other field is kept.
                draft.value = (draft.value as StructuredConfigDraft).copy(null)
                status.value = activity.getString(R.string.el_configuration_now_local)
                return Unit
            }
            // Cases 3 to 9 pass the slots straight to a static handler. Argument order follows
            // each handler's parameters, not the slot names.
            3 -> return KLTailscaleLwIPRuntime.writeToConnection(
                owner as KLTailscaleLwIPRuntime,
                state as KLTailscaleLwIPConnection,
                valueRef as ByteArray,
                extra as Function0<*>,
            )
            4 -> return KLSS2022UDPAdapter.sendPacket(
                owner as KLSS2022UDPAdapter,
                state as ByteArray,
                valueRef as KLUDPSocket,
                extra as Int?,
            )
            5 -> return KLSSRUDPAdapter.forwardPacket(
                owner as KLUDPFlowSession,
                state as KLSSRUDPAdapter,
                valueRef as KLUDPSocket,
                extra as ByteArray,
            )
            6 -> return KLMonoH1Carrier.handleConnectFailure(
                owner as KLMonoH1Carrier,
                state as KLMonoH1Connection,
                valueRef as Function1<Any?, *>,
                extra as Exception,
            )
            7 -> return KLMonoH2Carrier.bindExchange(
                owner as KLMonoH2Carrier,
                state as KLMonoExchange,
                valueRef as KLXHTTPH2Link,
                extra as kotlin.jvm.internal.w_2,
            )
            8 -> return KLTunnel.handleFailure(
                owner as KLTunnel,
                state as String,
                valueRef as kotlin.jvm.internal.y_2,
                extra as Exception,
            )
            9 -> return KLUDPFlowStore.removeFlow(
                owner as KLUDPFlowStore,
                state as KLUDPFlowSession,
                valueRef as KLUDPFlowRemovalReason,
                extra as kotlin.jvm.internal.y_2,
            )
            10 -> {
                val onDismiss = owner as Function0<*>
                val key = valueRef as MutableValue
                val value = extra as MutableValue
                val suggestions = state as MutableValue
                onDismiss()
                // Only the key has surrounding quotes removed. Example: key `  "Host" ` becomes
                // `Host`, while the value is only trimmed.
                val k = (key.value as String).trim().removeSurrounding("\"")
                val v = (value.value as String).trim()
                val pair = Pair(k, v)
                // Any earlier pair with the same key is removed and the new pair is appended, so
                // keys stay unique and the latest edit comes last. Example: [(a,1),(b,2)] plus
                // (a,3) gives [(b,2),(a,3)].
                suggestions.value = (suggestions.value as List<*>).filterNot { (it as Pair<*, *>).first == pair.first }.plus(pair)
                // Only the key field is reset; the value field keeps its text.
                key.value = ""
                return Unit
            }
            11 -> {
                val onSave = owner as Function0<*>
                val onSelect = state as Function1<String, *>
                val selected = extra as String
                val expanded = valueRef as MutableValue
                // Order is collapse, then save, then select. onSelect therefore runs after onSave
                // has completed.
                expanded.value = false
                onSave()
                onSelect(selected)
                return Unit
            }
            12 -> {
                val onConfirm = owner as Function2<String, String, *>
                val first = state as String
                val second = extra as String
                (valueRef as MutableValue).value = false
                // A blank second value falls back to the default control server. A blank first
                // value is passed on as an empty string.
                onConfirm(first.trim(), second.trim().ifBlank { "https://controlplane.tailscale.com" })
                return Unit
            }

            // Builds "<domain> <value> <type>"; rejecting types take "-" in place of the value.
            13 -> {
                val onApply = owner as Function1<String, *>
                val type = valueRef as MutableValue
                val domain = extra as MutableValue
                val value = state as MutableValue
                val d = type.value as String
                val sel = domain.value as String
                val mm = value.value as String
                UrlRewriteEditorDraft(d, sel, mm)
                onApply(
                    "${sel.trim()} " + (if (d in UrlRewriteEditorDraft.rejectModes) "-" else mm.trim()) + " " + d,
                )
                return Unit
            }

            // Moves a still-enqueued worker into the foreground, then posts its notification.
            14 -> {
                val request = owner as WorkerRequest
                val workId = state as UUID
                val info = valueRef as ForegroundInfo
                val context = extra as Context
                val workSpecId = workId.toString()
                val spec = request.workSpecs.getWorkSpec(workSpecId)
                // This state check runs before the launcher lock is taken. A missing or finished
                // work spec throws instead of being promoted.
                if (spec == null || FormatUtils.isFinished(spec.state)) {
                    throw IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
                }
                val launcher = request.launcher
                // The lock guards the enqueued and foreground maps and the shared wake lock. Work
                // that is no longer enqueued gets no start intent, but it still gets the notify
                // intent below.
                synchronized(launcher.lock) {
                    val wrapper = launcher.enqueued.remove(workSpecId)
                    if (wrapper != null) {
                        // A single wake lock covers all foreground work. It is created and
                        // acquired only when none is held.
                        if (launcher.foregroundLock == null) {
                            val wakeLock = WakeLockFactory.newWakeLock(launcher.context, "ProcessorForegroundLck")
                            launcher.foregroundLock = wakeLock
                            wakeLock.acquire()
                        }
                        launcher.foreground[workSpecId] = wrapper
                        val startIntent = ForegroundIntents.createStartForegroundIntent(
                            launcher.context,
                            WorkMapper.generationalId(wrapper.workSpec),
                            info,
                        )
                        ServiceStarter.startForegroundService(launcher.context, startIntent)
                    }
                }
                // The notify intent is sent whether or not the worker was moved above. It carries
                // the generational id so that the service can match this generation of the work
                // spec.
                val id = WorkMapper.generationalId(spec)
                val intent = Intent(context, SystemForegroundService::class.java)
                intent.setAction("ACTION_NOTIFY")
                intent.putExtra("KEY_NOTIFICATION_ID", info.notificationId)
                intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", info.foregroundServiceType)
                intent.putExtra("KEY_NOTIFICATION", info.notification)
                intent.putExtra("KEY_WORKSPEC_ID", id.workSpecId)
                intent.putExtra("KEY_GENERATION", id.generation)
                context.startService(intent)
                // Returns null, unlike the other cases, which return Unit.
                return null
            }
            else -> {
                // Any caseId outside 0 to 14 lands here.
                val target = owner as TextTarget
                val first = state as String
                val second = valueRef as String
                val third = extra as String
                val text = TextValue(com.google.android.gms.internal.measurement.f2_2.m(first, second, third))
                (target as AndroidTextTarget).setText(text)
                return Unit
            }
        }
    }
}
