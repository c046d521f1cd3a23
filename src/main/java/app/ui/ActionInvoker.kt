/*
 * Binds a target, an argument and a kind code into a no-argument action; invoke casts both stored
 * values to the types that kind expects and performs one step. Kinds 0 to 13 drive the app's
 * screens: they call stored callbacks, update Compose MutableState values, finish editor
 * activities, start the error report activity or open configurations from MainActivity, and each
 * returns Unit. Kind 14 and above, and any negative kind, call a static handler on an adapter,
 * tunnel or configuration class with the target as first argument and return that handler's
 * result. A target or argument of the wrong type fails with ClassCastException at invocation, not
 * at construction.
 */
package app.ui

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.LinkDownload
import app.chute.core.PolicyGroupOption
import app.editor.ContentValidationViewModel
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSStream
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSRAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLTUICAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVMessAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMonoUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTUICUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTrojanUDPStream
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUoTStream
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.NoiseTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.WireGuardError
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTCPSocket
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity

// Runs one captured action on [target] with [argument]; [kind] selects which.
class ActionInvoker(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        val unit = Unit
        when (kind) {
            0 -> {
                val callback = target as (Any?) -> Any?
                val value = argument as Int
                // The integer is clamped into 1..200 before the callback sees it: 0 becomes 1, 350
                // becomes 200 and 57 stays 57.
                callback.invoke(value.coerceIn(1, 200))
            }
            1 -> {
                val callback = target as (Any?) -> Any?
                val itemState = argument as SelectionState
                // The callback receives the result of ph.m_2.f0 over the current selection, read
                // once at invocation time.
                val values = ph.m_2.f0(itemState.selected.value as Iterable<*>)
                callback.invoke(values)
            }
            2 -> {
                val callback = target as (Any?) -> Any?
                val option = argument as ChoiceOption
                callback.invoke(option)
            }
            3 -> {
                val activity = target as ConfigurationStructuredEditorActivity
                val leaveDialog = argument as MutableState<Boolean>
                // The leave dialog flag is cleared before the activity finishes with its
                // transition.
                leaveDialog.value = false
                activity.finishAfterTransition()
            }
            4 -> {
                val model = target as ContentValidationViewModel
                val draft = argument as MutableState<String>
                // Clearing the draft counts as an edit: the model is marked dirty and lastEditTime
                // advances by one, say from 41 to 42, before the draft text becomes empty.
                model.dirty = true
                model.lastEditTime += 1L
                draft.value = ""
            }
            5 -> {
                val activity = target as ConfigurationTextEditorActivity
                val model = argument as ContentValidationViewModel
                // The report content comes from the model's contentProvider when it is set and
                // returns non-null. Otherwise content.value is used and must then be a String,
                // since the cast fails on null.
                val reportContent = (model.contentProvider?.invoke() as String?) ?: (model.content.value as String)
                val intent = Intent(activity, ConfigurationErrorReportActivity::class.java)
                    .putExtra("com.calreza.chute.extra.ERROR_REPORT_CONTENT", reportContent)
                // The intent carries the report under the extra key above and is passed, with the
                // activity, to e9.b7_2.e.
                e9.b7_2.e(activity, intent)
            }
            6 -> {
                val leaveDialog = target as MutableState<Boolean>
                val activity = argument as ConfigurationTextEditorActivity
                leaveDialog.value = false
                // The order is: dialog closed, current editor text handed to e9.n8_2.a, then
                // finish. The text is therefore read before finishAfterTransition is called.
                e9.n8_2.a(activity, activity.currentContent())
                activity.finishAfterTransition()
            }
            7 -> {
                val callback = target as (Any?) -> Any?
                val policyGroup = argument as PolicyGroupOption
                callback.invoke(policyGroup)
            }
            8 -> {
                val onToggleMainKey = target as b.g0_2?
                val currentKey = argument as MutableState<Screen>
                // On the Main screen this calls c on the optional b.g0_2 target, doing nothing
                // when that target is null. On any other screen it only switches back to Main, so
                // a second invocation is needed to reach c.
                val value = currentKey.value
                val main = Screen.Main
                if (value == main) {
                    onToggleMainKey?.c()
                } else {
                    currentKey.value = main
                }
            }
            9 -> {
                val activity = target as MainActivity
                val document = argument as LinkDownload
                // Kind 9 opens the configuration referenced by the download, while kind 10 opens
                // the document's own path.
                MainActivity.openConfiguration(activity, document.configuration.path)
            }
            10 -> {
                val activity = target as MainActivity
                val document = argument as ChuteConfigurationDocument
                MainActivity.openConfiguration(activity, document.path)
            }
            11 -> {
                val activity = target as MainActivity
                val child = argument as () -> Any?
                activity.highlightTarget.value = null
                child.invoke()
            }
            12 -> {
                val role = target as MainActivity
                val path = argument as String
                // Likewise, highlightPath is cleared before openPath, so a highlight set during
                // opening is not overwritten here.
                role.highlightPath.value = null
                role.openPath(path)
            }
            13 -> {
                val context = target as Context
                val document = argument as ChuteConfigurationDocument
                // Kind 13 hands the context and the document path to e9.ya_2.k.
                e9.ya_2.k(context, document.path)
            }
            // From here on, each kind returns the static handler's result directly instead of
            // Unit. The target is passed as the handler's first argument and the cast argument as
            // its second.
            14 -> return KLAnyTLSStream.onData(target as KLAnyTLSStream, argument as ByteArray)
            15 -> return KLAnyTLSStream.onError(target as KLAnyTLSStream, argument as Exception)
            16 -> return KLAdapterSocket.bindFactory(target as KLAdapterFactory, argument as KLAdapterSocket)
            17 -> return KLSSRAdapterSocket.onData(target as KLSSRAdapterSocket, argument as ByteArray)
            18 -> return KLTUICAdapterSocket.onData(target as KLTUICAdapterSocket, argument as ByteArray)
            19 -> return KLVMessAdapterSocket.onData(target as KLVMessAdapterSocket, argument as ByteArray)
            20 -> return KLMonoUDPAdapter.onData(target as KLMonoUDPAdapter, argument as ByteArray)
            21 -> return KLSS2022UDPAdapter.onMessage(target as KLSS2022UDPAdapter, argument as String)
            22 -> return KLSSUDPAdapter.onSocket(target as KLSSUDPAdapter, argument as KLUDPSocket)
            23 -> return KLTUICUDPAdapter.onData(target as KLTUICUDPAdapter, argument as ByteArray)
            24 -> return KLTrojanUDPStream.onMessage(target as KLTrojanUDPStream, argument as String)
            25 -> return KLUoTStream.onMessage(target as KLUoTStream, argument as String)
            26 -> return NoiseTunnel.onError(target as NoiseTunnel, argument as WireGuardError)
            27 -> return KLWireGuardTCPSocket.onLease(target as KLWireGuardTCPSocket, argument as KLLwIPContextRuntime.Lease)
            28 -> return KLConfiguration.onEntry(target as KLConfiguration, argument as oh.n_2)
            else -> return KLConfiguration.onItems(target as KLConfiguration, argument as List<*>)
        }
        // Only kinds 0 to 13 reach this line.
        return unit
    }
}
