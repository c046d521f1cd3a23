/*
 * Packs many unrelated one-argument callbacks into one class. The integer kind chosen at
 * construction picks a branch of invoke, and that branch casts the two captured values and the
 * call's argument to the types it expects. The branches forward bytes to the local DNS TCP handler
 * and the UDP connection manager, update screen state from pickers and text fields, and copy error
 * reports to the clipboard. Others forward logs and reports, save app-list and policy selections,
 * copy configurations, start services and delete stored sessions. Kinds 0, 1 and 2 return whatever
 * their helper returns; every other branch returns Unit.
 */
package com.CalreZa.KLNEKit.Configurations

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Toast

import androidx.lifecycle.j0_2

import app.animation.ListItemLookup
import app.animation.ThemeSpec

import app.callbacks2.ChuteBackgroundTask

import app.chute.core.ChuteConfigurationDocument
import app.chute.core.ChutePolicyGroupOption
import app.chute.core.ChutePolicyOption
import app.chute.core.ChuteRuntime
import app.chute.core.ChuteRuntimeState

import app.diagnostics.AppInfo

import app.editor.BodyTypeList
import app.editor.Http2Mode

import app.preferences.AppSettings

import app.prepare.PrepareCancelled
import app.prepare.PrepareFailed
import app.prepare.PrepareResult
import app.prepare.PrepareSucceeded

import app.report.ReportChannel

import app.session.SessionInfo
import app.session.SessionStore

import app.settings.EditorFormState
import app.settings.ListItemLambda

import app.ui2.Notice
import app.ui2.NoticeType

import app.util2.formatConfigErrors
import app.util2.startServiceIntent

import app.widget.WidgetUpdates

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLReportEvent
import com.CalreZa.KLNEKit.TUN.KLTunLocalDNSTCPHandler
import com.CalreZa.KLNEKit.TUN.KLTunUdpConnectionManager
import com.CalreZa.KLNEKit.TUN.KLTunUdpMetadata
import com.CalreZa.KLNEKit.Utils.StringTransform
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.io.File
import java.util.concurrent.CancellationException

/**
 * Shared one-argument callback; [kind] selects the behaviour and [first] and [second]
 * hold the values it captured.
 */
class TaggedLambda(@JvmField val first: Any?, @JvmField val kind: Int, @JvmField val second: Any?) : (Any?) -> Any? {
    /**
     * invoke dispatches on kind, and any value outside 0 to 22 falls through to the else branch,
     * which treats first as a SessionListActivity. A captured value or input of the wrong type for
     * the chosen branch throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            // Kinds 0 to 2 hand the captured pair and the input to one static helper and return
            // its result unchanged.
            0 -> KLConfiguration.buildToken(
                    first as List<*>,
                    second as kotlin.jvm.internal.x_2,
                    input as ki.g_2)
            1 -> KLTunLocalDNSTCPHandler.replyToAsk(
                    first as KLTunLocalDNSTCPHandler,
                    second as KLTunLocalDNSTCPHandler.Action.Ask,
                    input as ByteArray)
            2 -> KLTunUdpConnectionManager.writeDatagram(
                    first as KLTunUdpConnectionManager,
                    second as KLTunUdpMetadata,
                    input as ByteArray)
            // The same list backs the key transform, the item lookup and the per-item lambda, and
            // only the per-item lambda also carries itemCallback.
            3 -> {
                val list = first as List<*>
                val itemCallback = second as (Any?) -> Any?
                val scope = input as b0.i
                val keyOf = StringTransform(9)
                // The size is read once, so the count passed on reflects the list as it is at this
                // call.
                val size = list.size
                scope.b(
                        size,
                        ThemeSpec(keyOf, 5, list),
                        ListItemLookup(list, 1),
                        c1.f_2(-632812321, ListItemLambda(list, 0, itemCallback), true))
                Unit
            }
            4 -> {
                val arrayList = first as ArrayList<*>
                val mutableState = second as u0.v0_2
                val label = input as String
                // indexOf compares with equals, so a label missing from arrayList gives -1 and
                // leaves the state unchanged; a match at position i stores entry i of
                // BodyTypeList.values.
                val indexOf = arrayList.indexOf(label)
                if (indexOf >= 0) {
                    mutableState.value = BodyTypeList.values[indexOf] as String
                }
                Unit
            }
            5 -> {
                val linkedHashMap = first as LinkedHashMap<*, *>
                val mutableState = second as u0.v0_2
                val picked = input as String
                // Entries are scanned in insertion order, so if two keys share the picked label
                // the first-inserted key wins; no match leaves the state as it was.
                val entry = linkedHashMap.entries.firstOrNull { it.value == picked }
                if (entry != null) {
                    mutableState.value = entry.key as Http2Mode
                }
                Unit
            }
            6 -> {
                val onChange = first as () -> Any?
                val mutableState = second as u0.v0_2
                val text = input as String
                // The callback runs before the new text is stored, so anything it reads from
                // mutableState is still the previous value.
                onChange.invoke()
                mutableState.value = text
                Unit
            }
            7 -> {
                val onSelect = first as (Any?) -> Any?
                val mutableState = second as u0.v0_2
                val appInfo = input as AppInfo
                // The flag is set to false before onSelect runs, so the selection handler already
                // sees it cleared.
                mutableState.value = false
                onSelect.invoke(appInfo)
                Unit
            }
            8 -> {
                val editorFormState = first as EditorFormState?
                val mutableState = second as u0.v0_2
                val text = input as String
                // A captured form state takes the text; the fallback state is written only when no
                // form state was captured.
                if (editorFormState != null) {
                    editorFormState.state.value = text
                } else {
                    mutableState.value = text
                }
                Unit
            }
            9 -> {
                val configurationErrorReportActivity = first as ConfigurationErrorReportActivity
                val header = second as String
                val line = input as KLLine
                // Only the single line this callback receives is formatted under the captured
                // header.
                val report = formatConfigErrors(header, listOf(line))
                val clipboardManager = configurationErrorReportActivity.getSystemService(ClipboardManager::class.java)
                // getSystemService can return null; then nothing is copied, yet the copied
                // feedback below is still shown.
                clipboardManager?.setPrimaryClip(ClipData.newPlainText("Chute Config Errors", report))
                ConfigurationErrorReportActivity.showCopiedFeedback(configurationErrorReportActivity)
                Unit
            }
            10 -> {
                val chuteLocalProxyService = first as ChuteLocalProxyService
                val sessionInfo = second as SessionInfo
                val message = input as String
                // The run id comes from the session captured at construction, so every message
                // through this callback is filed under that one run.
                chuteLocalProxyService.runtimeLogStore.append(message, sessionInfo.runId)
                Unit
            }
            11 -> {
                val chuteVpnService = first as ChuteVpnService
                val reportChannel = second as ReportChannel
                val event = input as KLReportEvent
                // launch returns at once, so invoke does not wait for the report to be handled in
                // the service's scope.
                chuteVpnService.serviceScope.launch(
                        block = ChuteBackgroundTask(chuteVpnService, reportChannel, event, null, 0))
                Unit
            }
            12 -> {
                val holder = first as l0.e0_2
                val source = second as z.a0_2
                val value = z.y_2(source, input as z.o1_2)
                holder.a.value = value
                Unit
            }
            13 -> {
                (first as ni.c_2).c.removeCallbacks(second as mi.m1_2)
                Unit
            }
            14 -> {
                (first as u0.v_2).z(input)
                (second as q.l0_2?)?.a(input)
                Unit
            }
            15 -> {
                val recomposer = first as u0.p1_2
                val cause = second as Throwable?
                val completionCause = input as Throwable?
                synchronized(recomposer.b) {
                    // Cancellation of the runner is not worth reporting next to the real cause.
                    if (cause != null && completionCause != null && completionCause !is CancellationException) {
                        cause.addSuppressed(completionCause)
                    }
                    recomposer.d = cause
                    recomposer.t.k(null, u0.m1_2.ShutDown)
                }
                Unit
            }
            16 -> {
                val appSettings = first as AppSettings
                val appListActivity = second as AppListActivity
                val selectedPackages = input as List<String>
                // toSet drops duplicate package names before saving.
                val packages = selectedPackages.toSet()
                val prefs = appSettings.prefs
                // Mode ordinal 0 writes nothing, while ordinals 1 and 2 store the set under
                // different preference keys; the saved notice below is set after any of these
                // three modes.
                when (appSettings.appListMode().ordinal) {
                    0 -> Unit
                    1 -> prefs.edit().putStringSet("proxy_selected_packages", packages).apply()
                    2 -> prefs.edit().putStringSet("blacklist_selected_packages", packages).apply()
                    else -> throw NoWhenBranchMatchedException()
                }
                appListActivity.noticeState.value = Notice(
                        NoticeType.SUCCESS, appListActivity.getString(R.string.applist_saved), 1.5f)
                Unit
            }
            17 -> {
                val configurationSelectionActivity = first as ConfigurationSelectionActivity
                val chuteConfigurationDocument = second as ChuteConfigurationDocument
                val name = input as String
                // The pending download URL is cleared on every path, including a managed document
                // that is refused.
                configurationSelectionActivity.pendingDownloadUrl.value = null
                val importStatus = configurationSelectionActivity.importStatus
                val managed = chuteConfigurationDocument.hasManagedConfig()
                val fileName = chuteConfigurationDocument.fileName
                // Managed configurations are refused with a FAIL notice; otherwise
                // canAddConfiguration decides, and when it returns false this branch sets no
                // notice itself.
                if (managed) {
                    importStatus.value = Notice(
                            NoticeType.FAIL,
                            configurationSelectionActivity.getString(R.string.cfg_managed_cannot_copy),
                            2.5f)
                } else if (configurationSelectionActivity.canAddConfiguration(
                                configurationSelectionActivity.getString(R.string.cfg_feature_copying_configuration))) {
                    // runCatching turns any exception from naming or copying into the FAIL notice
                    // below instead of letting it escape invoke.
                    runCatching {
                        var copyName = name.trim()
                        if (copyName.isBlank()) {
                            // A blank name is replaced by the source name without its last
                            // extension plus " copy.conf": home.conf becomes home copy.conf, and
                            // home, which has no dot, also becomes home copy.conf.
                            copyName = fileName.substringBeforeLast('.', fileName) + " copy.conf"
                        }
                        configurationSelectionActivity.configurationRepository.copyConfiguration(fileName, copyName)
                    }.onSuccess {
                        // The list is reloaded before the success notice is set, so the copy is
                        // already listed when the notice appears.
                        configurationSelectionActivity.refreshConfigurations()
                        importStatus.value = Notice(
                                NoticeType.SUCCESS,
                                configurationSelectionActivity.getString(R.string.cfg_configuration_copied),
                                1.5f)
                    }.onFailure { error ->
                        importStatus.value = Notice(
                                NoticeType.FAIL, configurationSelectionActivity.errorMessage(error), 3.0f)
                    }
                }
                Unit
            }
            18 -> {
                val configurationStructuredEditorActivity = first as ConfigurationStructuredEditorActivity
                val coroutineScope = second as CoroutineScope
                val name = input as String
                // A script run is launched only while the runtime snapshot reports RUNNING; on
                // either path a toast tells the user what happened.
                if (ChuteRuntime.stateHolder.snapshot.value.state == ChuteRuntimeState.RUNNING) {
                    Toast.makeText(configurationStructuredEditorActivity, configurationStructuredEditorActivity.getString(R.string.el_script_run_running), Toast.LENGTH_SHORT).show()
                    coroutineScope.launch(block = j0_2(configurationStructuredEditorActivity, name, null, 3))
                } else {
                    Toast.makeText(configurationStructuredEditorActivity, configurationStructuredEditorActivity.getString(R.string.el_script_run_needs_profile), Toast.LENGTH_SHORT).show()
                }
                Unit
            }
            19 -> {
                val group = first as ChutePolicyGroupOption
                val controlPanelActivity = second as ControlPanelActivity
                val option = input as ChutePolicyOption
                // Options are matched by name, not by identity; if no name matches, index is -1
                // and nothing changes.
                val index = group.options.indexOfFirst { it.name == option.name }
                val groupName = group.name
                if (index >= 0) {
                    // The index is saved only after selectPolicy returns true, under one key per
                    // group, e.g. group Proxy stores selected_policy_group_index_Proxy; a false
                    // result is silent in this branch.
                    if (ChuteRuntime.selectPolicy(index, groupName)) {
                        controlPanelActivity.settingsRepository.prefs.edit()
                                .putInt("selected_policy_group_index_" + groupName, index).apply()
                        controlPanelActivity.policyPickerGroup.value = null
                        controlPanelActivity.refreshPolicyGroups()
                        WidgetUpdates.refresh(controlPanelActivity)
                    }
                }
                Unit
            }
            20 -> {
                val mainActivity = first as MainActivity
                val intent = second as Intent
                val result = input as PrepareResult
                // PrepareSucceeded starts the captured service intent, PrepareCancelled does
                // nothing, and PrepareFailed shows its own message; any other subtype throws
                // NoWhenBranchMatchedException.
                when (result) {
                    is PrepareSucceeded -> startServiceIntent(mainActivity, intent)
                    is PrepareCancelled -> Unit
                    is PrepareFailed -> mainActivity.noticeState.value = Notice(NoticeType.FAIL, result.message, 2.5f)
                    else -> throw NoWhenBranchMatchedException()
                }
                Unit
            }
            21 -> {
                val dialogVisible = first as u0.v0_2
                val mainActivity = second as MainActivity
                val url = input as String
                // The dialog is hidden before the URL is opened.
                dialogVisible.value = false
                mainActivity.openUrl(url)
                Unit
            }
            22 -> {
                val group = first as ChutePolicyGroupOption
                val mainActivity = second as MainActivity
                val option = input as ChutePolicyOption
                val index = group.options.indexOfFirst { it.name == option.name }
                val groupName = group.name
                if (index >= 0) {
                    // The flow matches kind 19, except that a false result shows a FAIL notice and
                    // the picker group is cleared after the groups are refreshed.
                    if (ChuteRuntime.selectPolicy(index, groupName)) {
                        mainActivity.settingsRepository.prefs.edit()
                                .putInt("selected_policy_group_index_" + groupName, index).apply()
                        mainActivity.refreshPolicyGroups()
                        mainActivity.policyPickerGroup.value = null
                        WidgetUpdates.refresh(mainActivity)
                    } else {
                        mainActivity.noticeState.value = Notice(
                                NoticeType.FAIL,
                                mainActivity.getString(R.string.main_policy_group_selection_failed),
                                2.5f)
                    }
                }
                Unit
            }
            else -> {
                val sessionListActivity = first as SessionListActivity
                val sessions = second as u0.v0_2
                val session = input as SessionInfo
                val sessionsDir = File(sessionListActivity.filesDir, "sessions")
                // mkdirs returns false when the folder already exists, and that result is ignored.
                sessionsDir.mkdirs()
                // For example, a run id of a/b or a\b maps to the folder name a_b.
                val runId = session.runId
                // Keep the run id from reaching outside the sessions folder.
                val safeName = runId.replace('/', '_').replace('\\', '_')
                // deleteRecursively signals failure by returning false, which is ignored; the list
                // is reloaded from disk either way, so it shows the sessions that actually remain.
                File(sessionsDir, safeName).deleteRecursively()
                sessions.value = SessionStore(sessionListActivity).listSessions()
                Unit
            }
        }
    }
}
