/*
 * Packs many unrelated one-argument callbacks into one class: a tag fixed at construction picks a
 * branch in invoke, and target, extra and handler are cast back to whatever that branch needs.
 * Some branches register list items over a captured list, one saves a configuration and posts a
 * status message, one rewrites a preferences entry, one deletes a remote profile, one attaches a
 * lifecycle observer, and others forward straight to library helpers. State is shared only through
 * the MutableState objects and stores handed in. If the tag and the stored types ever disagree,
 * the casts throw ClassCastException.
 */
package app.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetKey
import androidx.lifecycle.LifecycleOwner
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLURLTestAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import common.getValueOrDefault
import config.BehaviorTab
import config.ConfigFile
import effects.ActionHandle
import forms.ItemKeyLambda
import listing.ListHandler
import spinner.ErrorInfo
import spinner.MessageType
import observers.StateObserver
import remote.dashboard.ProfileStore
import remote.dashboard.RemoteDashboardProfile
import app.config.errors.ErrorReportComposables
import app.config.errors.MultiLambda
import screens.ScreenState
import service.VpnController
import settings.EditorState
import store.SelectionStore
import java.util.HashSet

/**
 * The three value fields have no fixed type; their meaning depends on tag. The secondary
 * constructors pair a tag with typed arguments, while the primary constructor leaves that pairing
 * to the caller.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_EXPRESSION")
class ContentLambda(
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
    @JvmField val handler: Any?,
    @JvmField val tag: Int,
) : Function1<Any?, Any?> {

    /**
     * Selects tag 3, the preference rewrite, mapping the three strings and key in order onto
     * target, extra and handler.
     */
    constructor(store: SelectionStore, target: String, extra: String, handler: Preferences.Key<Set<String>>) :
        this(target, extra, handler, 3)

    /**
     * Selects tag 8, with reordering: the callback becomes handler and the EditorState becomes
     * target.
     */
    constructor(handler: (EditorState) -> Unit, target: EditorState, extra: String) :
        this(target, extra, handler, 8)

    /**
     * Selects tag 9, a course list with an optional leading block.
     */
    constructor(target: List<*>, extra: String?, handler: Function1<*, *>) :
        this(target, extra, handler, 9)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg0: Any?): Any? {
        // Branches return Unit, null or a helper's result, so callers cannot rely on one return
        // type.
        return when (tag) {
            0 -> {
                val tunnels = target as List<*>
                val names = extra as Set<*>
                val callback = handler as Function1<*, *>
                val receiver = arg0 as b0.i
                val keys = ItemKeyFunction(1)
                val count = tunnels.size
                // The count, key function, item getter and item content are all built over the
                // same list, so index i refers to the same tunnel in each; the names set only
                // reaches the item content.
                receiver.b(count, MultiCaseLambda(keys, 0, tunnels), ListItemGetter(tunnels, 0),
                    c1.f_2(-632812321, ListItemContent2(tunnels, names, callback, 0), true))
                Unit
            }
            1 -> {
                val rows = target as ArrayList<*>
                val config = extra as BehaviorTab
                val action = handler as Function1<*, *>
                val receiver = arg0 as b0.i
                // The ComposeBlock built from the BehaviorTab is handed over before the per-row
                // registration, so it comes first in call order.
                b0.i.a(receiver, c1.f_2(1436818574, ComposeBlock(config, 4, action), true), 2)
                val keys = ItemKeyFunction(9)
                val count = rows.size
                receiver.b(count, MultiCaseLambda(keys, 3, rows), ItemListAction(0, rows),
                    c1.f_2(-632812321, ListItemContent2(rows, config, action, 1), true))
                Unit
            }
            2 -> {
                val activity = target as MainActivity
                val profile = extra as ConfigFile
                val saving = handler as MutableState<Any?>
                val replaced = arg0 as String
                val errors = activity.statusMessage
                val active = activity.activeConfigName.value
                val name = profile.name
                // start is true only when the profile being saved is the active one; it goes to
                // save and also gates the restart below.
                val start = active == name
                // Any exception from save is caught here and shown as a failure message instead of
                // propagating.
                val result = runCatching { activity.configurationRepository.save(name, replaced, start) }
                result.onSuccess { saved ->
                    activity.refreshConfigurations()
                    // onSuccess is inline, so return Unit leaves invoke itself; saving is cleared
                    // first because the final clear below is skipped on this path.
                    if (!saved.isValid()) {
                        errors.value = ErrorInfo(MessageType.FAIL, activity.getString(R.string.main_saved_with_errors, saved.errorCount()), 3f)
                        saving.value = null
                        return Unit
                    }
                    // Restarts only when the VPN is running, the saved profile is the active one
                    // and a runtime config was produced; for example, saving an inactive profile
                    // while connected leaves the tunnel running.
                    if (activity.vpnRunning.value as Boolean && start && saved.runtimeConfig != null) {
                        VpnController.restart(activity)
                    }
                    activity.refreshStatus()
                    errors.value = ErrorInfo(MessageType.SUCCESS, activity.getString(R.string.main_configuration_saved), 1.5f)
                }
                result.exceptionOrNull()?.let {
                    errors.value = ErrorInfo(MessageType.FAIL, activity.errorMessage(it), 3f)
                }
                // Reached after success or after a caught exception, so the saving flag is cleared
                // in both cases.
                saving.value = null
                Unit
            }
            3 -> {
                val newestTailnet = target as String
                val selectedTailnet = extra as String
                val selectedTailnetKey = handler as Preferences.Key<Set<String>>
                val entry = arg0 as MutablePreferences
                // removed is the key holding the most recently added value; repeating that value
                // only moves it between sets and never changes the count.
                val removed = SelectionStore.lastKey
                if (entry.getValueOrDefault(removed, "") == newestTailnet) {
                    val selection = SelectionStore.findKey(entry, newestTailnet)
                    // The value moves only when findKey returns a key whose name differs from the
                    // selected one; a null result leaves the entry untouched.
                    if (selection != null && selection.name != selectedTailnet) {
                        SelectionStore.findKey(entry, newestTailnet)?.let { key ->
                            val current = HashSet(entry.getValueOrDefault(key, HashSet<String>()))
                            current.remove(newestTailnet)
                            // A set emptied by the move is removed rather than stored empty.
                            if (current.isEmpty()) entry.remove(key) else entry[key] = current
                        }
                        val current = HashSet(entry.getValueOrDefault(selectedTailnetKey, HashSet<String>()))
                        current.add(newestTailnet)
                        entry[selectedTailnetKey] = current
                    }
                } else {
                    // New-value path: the count tracks how many values are stored and defaults to
                    // 0 when absent.
                    var storedCount = entry.getValueOrDefault(SelectionStore.countKey, 0L)
                    // At the limit, drop the smallest stored value before the new one is added.
                    if (storedCount + 1 == 30L) {
                        val countToRemove = entry.getValueOrDefault(SelectionStore.countKey, 0L)
                        var removedTailnetKey = ""
                        var removedTailnet: String? = null
                        var removedTailnetSet: Set<String> = HashSet()
                        // Scans every Set-valued preference for the lexicographically smallest
                        // string; only a strictly smaller item replaces the current pick, so among
                        // equal items the first one found is kept.
                        for ((key, value) in entry.asMap()) {
                            if (value is Set<*>) {
                                for (item in value as Set<String>) {
                                    if (removedTailnet != null && removedTailnet <= item) {
                                        continue
                                    }
                                    removedTailnetKey = key.name
                                    removedTailnet = item
                                    removedTailnetSet = value
                                }
                            }
                        }
                        val trimmed = HashSet(removedTailnetSet)
                        if (removedTailnet != null) trimmed.remove(removedTailnet)
                        entry[stringSetKey(removedTailnetKey)] = trimmed
                        // Worked example: a stored count of 29 gives 29 + 1 == 30, so one value is
                        // evicted and the count drops to 28, then the add below stores 29, keeping
                        // the count under 30.
                        storedCount = countToRemove - 1
                        entry[SelectionStore.countKey] = storedCount
                    }
                    val next = HashSet(entry.getValueOrDefault(selectedTailnetKey, HashSet<String>()))
                    next.add(newestTailnet)
                    entry[selectedTailnetKey] = next
                    entry[SelectionStore.countKey] = storedCount + 1
                    // Recording the new value as last added sends an immediate repeat into the
                    // move branch above.
                    entry[removed] = newestTailnet
                }
                null
            }
            4 -> {
                val factory = target as KLAdapterFactory
                val outbound = extra as String
                val urlFactory = handler as Function1<*, *>
                val closerAddress = arg0 as String
                // Branches 4 to 6 pass the captured fields and the argument, in a fixed order, to
                // a static helper and return its result.
                KLAdapterFactory.createAdapter(factory, outbound, urlFactory, closerAddress)
            }
            5 -> {
                val factory = target as KLURLTestAdapterFactory
                val testResult = extra as kotlin.jvm.internal.x_2
                val rank = handler as KLConnectSession
                val adapter = arg0 as KLAdapterSocket
                KLURLTestAdapterFactory.onTestResult(factory, testResult, rank, adapter)
            }
            6 -> {
                val fallbackRules = target as List<*>
                val fallbackRuleType = extra as kotlin.jvm.internal.w_2
                val failedHosts = handler as Function1<*, *>
                val fallbackRuleTypeHost = arg0 as li.f_2
                KLConfiguration.collectMatch(fallbackRules, fallbackRuleType, failedHosts, fallbackRuleTypeHost)
            }
            7 -> {
                val row = target as d1.d
                val action = handler as d1.i
                val key = extra
                val category = arg0 as DisposableEffectScope
                val entries = row.b
                // A key registered twice throws before any removal or registration, so the first
                // registration stays in place.
                if (entries.b(key)) {
                    throw IllegalArgumentException("Key $key was used multiple times ")
                }
                row.a.remove(key)
                entries.m(key, action)
                d1.c_2(row, key, action, 0)
            }
            8 -> {
                val capturedLogs = handler as (EditorState) -> Unit
                val apply = target as EditorState
                val logLevel = extra as String
                val selected = arg0 as String
                // Toggles the level: picking the current one clears it to an empty string,
                // anything else replaces it. For example, with level debug, selecting debug gives
                // an empty level and selecting info gives info.
                capturedLogs.invoke(apply.copy(logLevel = if (selected == logLevel) "" else selected)); Unit
            }
            9 -> {
                val articlesUrl = extra as String?
                val courses = target as List<*>
                val onCourseClick = handler as Function1<*, *>
                val receiver = arg0 as b0.i
                // The block built from the URL and courses is passed only for a non-null,
                // non-blank URL; the footer is passed in every case.
                if (articlesUrl != null && !articlesUrl.isBlank()) {
                    b0.i.a(receiver, c1.f_2(-388697960, ComposeBlock(articlesUrl, 12, courses), true), 3)
                }
                val count = courses.size
                receiver.b(count, MultiLambda(ItemKeyLambda(8), 0, courses), ListItemGetter(courses, 5),
                    c1.f_2(-632812321, ComposeSlotLambda(courses, 2, onCourseClick), true))
                b0.i.a(receiver, ErrorReportComposables.footer, 3); Unit
            }
            10 -> {
                val profileStore = target as ProfileStore
                val editableProfiles = extra as MutableState<Any?>
                val profileToEdit = handler as MutableState<Any?>
                val remote = arg0 as RemoteDashboardProfile
                val deletedId = remote.id()
                val prefs = profileStore.prefs
                val parser = profileStore.loadProfiles()
                // Filtering by id drops every cached profile with the deleted id, and the
                // remaining list is saved before any UI state changes.
                val remaining = parser.filterNot { cached -> cached.id() == deletedId }
                profileStore.saveProfiles(remaining)
                val lastUsedProfile = prefs.getString("last_used_profile_id", "").orEmpty()
                // The last-used pointer is cleared only when it named the deleted profile, so
                // other selections survive.
                if (lastUsedProfile == deletedId) {
                    prefs.edit().putString("last_used_profile_id", "").apply()
                }
                editableProfiles.value = remaining
                // The profile open for editing is reset to an empty id in the same way, only when
                // it was the deleted one.
                if (profileToEdit.value as String? == remote.id()) {
                    profileToEdit.value = ""
                }
                Unit
            }
            11 -> {
                val scope = target as LifecycleOwner
                val nv = extra as MutableState<*>
                val callback = handler as ScreenState
                arg0 as DisposableEffectScope
                // The observer is attached as soon as the effect starts; the ActionHandle returned
                // as the effect result carries both the owner and the observer.
                val ob = StateObserver(nv, 1, callback)
                scope.lifecycle.addObserver(ob)
                ActionHandle(scope, 5, ob)
            }
            else -> {
                val analyses = target as ArrayList<*>
                val contract = extra as MutableState<*>
                val onDelete = handler as ListHandler
                val receiver = arg0 as b0.i
                val count = analyses.size
                // Unlike the other list branches, no key function is passed here, only null.
                receiver.b(count, null, ItemListAction(8, analyses), c1.f_2(-632812321, ListItemContent2(analyses, contract, onDelete, 2), true)); Unit
            }
        }
    }
}
