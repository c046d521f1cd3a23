/*
 * Routes many UI, service and engine callbacks through one function object. A constructor tag
 * selects the branch, and the two captured values and the invocation argument are cast to whatever
 * that branch needs. Branches store app-list and policy selections in shared preferences, copy
 * configurations, and gate actions on biometric results or engine state. Others forward TUN and
 * configuration callbacks to static handlers, update Compose state or delete stored sessions. Most
 * branches work by side effect and return Unit, while tags 7, 8, 9 and 12 return the result of
 * their own work.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Toast
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.ControlledComposition
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import biometric.BioVerifyCancelled
import biometric.BioVerifyFailure
import biometric.BioVerifyResult
import biometric.BioVerifySuccess
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLReportEvent
import com.CalreZa.KLNEKit.TUN.KLTunLocalDNSTCPHandler
import com.CalreZa.KLNEKit.TUN.KLTunUdpConnectionManager
import com.CalreZa.KLNEKit.TUN.KLTunUdpMetadata
import com.calreza.chute.AppListActivity
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import com.calreza.chute.session.SessionListActivity
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import com.calreza.chute.widget.ChuteWidgetProvider
import editor.TextHolder
import engine.ConfigurationFile
import engine.EngineController
import engine.PolicyGroup
import app.chute.core.PolicyOption
import engine.RuntimeStatus
import holder.ResultHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.launch
import layout.LayoutInput
import layout.LayoutOutput
import layout.LayoutResult
import policy.PolicyOptions
import report.ReportListener
import sessiondata.Session
import app.session.SessionStore
import settings.SettingsRepository
import toast.ToastMessage
import toast.ToastType
import util.buildErrorReport
import util.startNewActivity
import util.toConfigString
import util.toReportString
import java.io.File
import java.util.concurrent.CancellationException

@Suppress("UNCHECKED_CAST")
class ActivityCallback(val first: Any?, val tag: Int, val second: Any?) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (tag) {
            0 -> {
                // The value holds the chosen package names. Converting it to a set drops
                // duplicates before storing.
                val repository = first as SettingsRepository
                val activity = second as AppListActivity
                val selectedPackages = value as List<String>
                val selectedSet = selectedPackages.toSet()
                val prefs = repository.prefs
                // The first mode keeps no package selection
                when (repository.appFilterMode().ordinal) {
                    0 -> {}
                    // Mode ordinal 1 writes the proxy list and ordinal 2 the blacklist, each under
                    // its own key, so saving in one mode leaves the other list untouched.
                    1 -> prefs.edit().putStringSet("proxy_selected_packages", selectedSet).apply()
                    2 -> prefs.edit().putStringSet("blacklist_selected_packages", selectedSet).apply()
                    else -> throw NoWhenBranchMatchedException()
                }
                // The success toast is set for every mode, including the one that stores nothing.
                activity.toastMessage.value =
                    ToastMessage(ToastType.SUCCESS, activity.getString(R.string.applist_saved), 1.5f)
            }
            1 -> {
                val activity = first as ConfigurationSelectionActivity
                val configuration = second as ConfigurationFile
                val name = value as String
                // copyTarget is cleared first, so this happens on every path, whether the copy is
                // refused, fails or succeeds.
                activity.copyTarget.value = null
                val toastMessage = activity.toastMessage
                val managed = configuration.isManaged()
                val fileName = configuration.fileName
                // Managed configurations are refused before the feature check is even asked.
                if (managed) {
                    toastMessage.value =
                        ToastMessage(ToastType.FAIL, activity.getString(R.string.cfg_managed_cannot_copy), 2.5f)
                } else if (activity.ensureFeatureAvailable(activity.getString(R.string.cfg_feature_copying_configuration))) {
                    // runCatching turns any exception from naming or copying into a failure
                    // result, so exactly one of the two toasts below is set.
                    val result = runCatching {
                        var newName = name.trim()
                        if (newName.isBlank()) {
                            // A blank or whitespace-only name falls back to the source name with
                            // its last extension cut. For example, "home.conf" becomes "home
                            // copy.conf", and "home", which has no dot, also becomes "home
                            // copy.conf".
                            newName = fileName.substringBeforeLast('.') + " copy.conf"
                        }
                        activity.configurationRepository.copyConfiguration(fileName, newName)
                    }
                    if (result.isSuccess) {
                        // Configurations are reloaded only when the copy succeeded.
                        activity.reloadConfigurations()
                        toastMessage.value =
                            ToastMessage(ToastType.SUCCESS, activity.getString(R.string.cfg_configuration_copied), 1.5f)
                    }
                    result.exceptionOrNull()?.let {
                        toastMessage.value = ToastMessage(ToastType.FAIL, activity.errorMessage(it), 3.0f)
                    }
                }
            }
            2 -> {
                val activity = first as ConfigurationStructuredEditorActivity
                val scope = second as CoroutineScope
                val name = value as String
                // Scripts run only while the engine runtime reports RUNNING. Otherwise a short
                // toast is shown and nothing is launched.
                if (EngineController.runtime.state.value.status != RuntimeStatus.RUNNING) {
                    Toast.makeText(activity, activity.getString(R.string.el_script_run_needs_profile), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.el_script_run_running), Toast.LENGTH_SHORT).show()
                    // runScript runs inside the given scope, so invoke returns right after the
                    // toast without waiting for the script.
                    scope.launch { activity.runScript(name) }
                }
            }
            3 -> {
                val group = first as PolicyGroup
                val activity = second as ControlPanelActivity
                val option = value as PolicyOption
                val policies = group.options
                // The option is found by name, taking the first match. An option not present in
                // the group leaves targetIndex at -1, and nothing else happens.
                var targetIndex = -1
                for (i in policies.indices) {
                    if (policies[i].name == option.name) { targetIndex = i; break }
                }
                val editGroupName = group.name
                // The selection is stored only after the engine accepted it
                if (targetIndex >= 0 && EngineController.selectPolicy(targetIndex, editGroupName)) {
                    // The key includes the group name, so each group keeps its own index. For
                    // example, group "Proxy" choosing its second option stores 1 under
                    // selected_policy_group_index_Proxy.
                    activity.settingsRepository.prefs.edit()
                        .putInt("selected_policy_group_index_" + editGroupName, targetIndex).apply()
                    // In this branch a refused selection shows no message and leaves
                    // policyPickerGroup set.
                    activity.policyPickerGroup.value = null
                    activity.refreshPolicyGroups()
                    ChuteWidgetProvider.refreshWidgets(activity)
                }
            }
            4 -> {
                val activity = first as MainActivity
                val intent = second as Intent
                val result = value as BioVerifyResult
                // Cancellation is ignored without a message, and only success starts the captured
                // intent.
                when (result) {
                    is BioVerifySuccess -> startNewActivity(activity, intent)
                    is BioVerifyCancelled -> {}
                    is BioVerifyFailure -> activity.toastMessage.value =
                        ToastMessage(ToastType.FAIL, result.message, 2.5f)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            5 -> {
                val dialogVisible = first as MutableState<Boolean>
                val activity = second as MainActivity
                val url = value as String
                dialogVisible.value = false
                activity.openUrl(url)
            }
            6 -> {
                val group = first as PolicyGroup
                val activity = second as MainActivity
                val option = value as PolicyOption
                val policies = group.options
                var targetIndex = -1
                for (i in policies.indices) { if (policies[i].name == option.name) { targetIndex = i; break } }
                val editGroupName = group.name

                // Same lookup and persistence as branch 3, except that refreshPolicyGroups runs
                // before the picker is cleared and an engine refusal sets a failure toast. An
                // unknown option name still does nothing.
                if (targetIndex >= 0) {
                    if (EngineController.selectPolicy(targetIndex, editGroupName)) {
                        activity.settingsRepository.prefs.edit()
                            .putInt("selected_policy_group_index_" + editGroupName, targetIndex).apply()
                        activity.refreshPolicyGroups()
                        activity.policyPickerGroup.value = null
                        ChuteWidgetProvider.refreshWidgets(activity)
                    } else {
                        activity.toastMessage.value = ToastMessage(
                            ToastType.FAIL,
                            activity.getString(R.string.main_policy_group_selection_failed),
                            2.5f
                        )
                    }
                }
            }
            7 -> {
                val tokens = first as List<String>
                val ref = second as kotlin.jvm.internal.w_2
                val match = value as MatchResult
                // The replacement is computed by KLConfiguration from the captured tokens and
                // returned directly to the caller.
                return KLConfiguration.replaceMatch(
                    tokens,
                    ref,
                    match
                )
            }
            // Branches 8 and 9 only forward the received bytes together with their captured
            // handler and metadata, and return whatever the static handler returns.
            8 -> return KLTunLocalDNSTCPHandler.onAskAnswered(
                first as KLTunLocalDNSTCPHandler,
                second as KLTunLocalDNSTCPHandler.Action.Ask,
                value as ByteArray
            )
            9 -> return KLTunUdpConnectionManager.onPacketReceived(
                first as KLTunUdpConnectionManager,
                second as KLTunUdpMetadata,
                value as ByteArray
            )
            10 -> {
                val labels = first as ArrayList<String>
                val selected = second as MutableState<String>
                val label = value as String
                // labels and PolicyOptions.values are read by the same index. With labels ["x",
                // "y"], picking "y" stores values[1], and a label not in the list leaves the
                // selection unchanged.
                val idx = labels.indexOf(label)
                if (idx >= 0) {
                    selected.value = PolicyOptions.values[idx]
                }
            }
            11 -> {
                val onSelected = first as () -> Unit
                val state = second as MutableState<String>
                val text = value as String
                // onSelected runs before the new text is stored.
                onSelected(); state.value = text
            }
            12 -> {
                // first is the value returned unchanged for built-in lines, and second is returned
                // when a line does not parse.
                var result = first as String
                val fallback = second as String
                val line = value as String
                // Built-in entries keep the original value; others must parse as a policy
                if (!PolicyOptions.isBuiltIn(line)) {
                    val check = runCatching { KLPolicy(line).toConfigString() }
                    // A parsed line is returned as toConfigString renders it. If KLPolicy or
                    // toConfigString throws, the fallback is returned instead.
                    result = if (check.exceptionOrNull() != null) fallback else check.getOrThrow()
                }; return result
            }
            13 -> {
                val holder = first as TextHolder?
                val state = second as MutableState<String>
                val text = value as String
                // A non-null holder takes priority, and the plain state is written only when there
                // is no holder.
                if (holder != null) holder.text.value = text else state.value = text
            }
            14 -> {
                val service = first as ChuteLocalProxyService
                val session = second as Session
                val message = value as String
                // Each log message is filed under the runId of the captured session.
                service.runtimeLogStore.append(message, session.runId)
            }
            15 -> {
                val service = first as ChuteVpnService
                val listener = second as ReportListener
                val event = value as KLReportEvent
                // The event is handled in the service's coroutine scope, so invoke returns before
                // handleReportEvent finishes.
                service.serviceScope.launch { service.handleReportEvent(listener, event) }
            }
            16 -> {
                val activity = first as ConfigurationErrorReportActivity
                val header = second as String
                val line = value as KLLine
                // buildErrorReport combines the captured header with the line's report string into
                // the text placed on the clipboard.
                val report = buildErrorReport(header, line.toReportString())
                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText("Chute Config Errors", report))
                ConfigurationErrorReportActivity.showCopiedNotice(activity)
            }
            17 -> {
                val holder = first as ResultHolder
                val input = second as LayoutInput
                val output = value as LayoutOutput
                // Pairs the captured input with the output produced for it and publishes both
                // through the holder in one assignment.
                val result = LayoutResult(input, output)
                holder.result.value = result
            }
            18 -> {
                val context = first as HandlerContext
                val block = second as Runnable
                // Removes the captured Runnable from the context's handler if it is still queued
                // there.
                context.handler.removeCallbacks(block)
            }
            19 -> {
                val composition = first as ControlledComposition
                val modifiedValues = second as MutableScatterSet<Any>?
                composition.recordWriteOf(value as Any)
                modifiedValues?.add(value)
            }
            20 -> {
                val recomposer = first as Recomposer
                val cause = second as Throwable?
                val runnerJobCause = value as Throwable?
                synchronized(recomposer.stateLock) {
                    // runnerJobCause is attached only when both causes exist and it is not a
                    // cancellation. For example, cause IOException with runnerJobCause
                    // IllegalStateException adds the latter as suppressed, while a null cause
                    // drops it.
                    val t = if (cause == null || runnerJobCause == null || runnerJobCause is CancellationException) null else runnerJobCause
                    if (t != null) cause?.addSuppressed(t)
                    // closeCause is assigned even when it is null, and only then does the state
                    // move to ShutDown.
                    recomposer.closeCause = cause
                    recomposer._state.value = Recomposer.State.ShutDown
                }
            }
            else -> {
                val activity = first as SessionListActivity
                val sessions = second as MutableState<Any?>
                val session = value as Session
                // mkdirs makes sure the sessions directory exists before the child path is built.
                val d = File(activity.filesDir, "sessions").apply { mkdirs() }
                // Slashes and backslashes in runId become underscores, so the name stays a single
                // entry inside the sessions directory. For example, "a/b" becomes "a_b".
                val name = session.runId.replace('/', '_').replace('\\', '_')
                File(d, name).deleteRecursively()
                // The whole list is reloaded from storage rather than removing the one entry from
                // memory.
                sessions.value = SessionStore(activity).loadSessions()
            }
        }
        // Branches 7, 8, 9 and 12 return early, and every other branch ends here with Unit.
        return Unit
    }
}
