/*
 * Bundles many unrelated one-argument callbacks into one class that picks a body by `kind`. The
 * three captured values and the call argument are cast to different types in each case. Cases 0–2
 * forward to static factory and configuration helpers, and cases 3–9 register keys or add list
 * sections and rows. Cases 10 and 11 report a purchase outcome and save an edited configuration,
 * and case 5 deletes a profile. Any other kind keeps a capped, grouped history in preferences.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import billing.PurchaseChannel
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Utils.KeyFunction
import com.calreza.chute.LicenseActivity
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import components.ItemContentType
import components.ItemKey
import components.SectionContent
import config.Configuration
import config.ConfigurationHeader
import history.GroupedHistory
import app.license.CertificateRejectedException
import app.license.ChuteLicenseException
import app.license.LicenseArgumentException
import license.LicenseMonitor
import lists.RowActions
import lists.RowContent
import lists.RowKey
import notice.Notice
import app.ui2.NoticeType
import prefs.KeyFactory
import prefs.PreferenceValues
import profiles.Profile
import profiles.ProfileStore
import rulelist.RuleListSingletons
import rules.RuleRowContent
import app.callbacks2.VpnController
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * The fields carry no fixed types: `invoke` casts them per kind, so a kind paired with the wrong
 * values only fails, with ClassCastException, when the function is called.
 */
class CaseDispatchFunction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Function1<Any?, Any?> {

    /**
     * Fixes kind 4 and stores the list in `first`, the title in `second` and the handler in
     * `third`, the order case 4 casts them back in.
     */
    constructor(items: List<*>, title: String?, onClick: (Any?) -> Any?) : this(items, title, onClick, 4)

    /**
     * `history` is dropped and the rest is reordered: `group` becomes `first` and `value` becomes
     * `second`. Kind 12 matches no case and falls into the else branch. That branch reads `group`
     * as `address` and `value` as `dns`.
     */
    constructor(
        @Suppress("UNUSED_PARAMETER") history: GroupedHistory,
        value: String,
        group: String,
        groupKey: r4.d<*>
    ) : this(group, value, groupKey, 12)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        // Any kind outside 0–11 reaches the else branch, not only the 12 set by the second
        // constructor.
        return when (kind) {
            // Cases 0–2 only cast and forward, returning whatever the helper returns.
            0 -> KLAdapterFactory.adapterSocketAsyncCallback(
                first as KLAdapterFactory, second as String, third as (Any?) -> Any?, arg as String
            )
            1 -> KLURLTestAdapterFactory.openTestProbeFor(
                first as KLURLTestAdapterFactory, second as kotlin.jvm.internal.y_2, third as KLConnectSession, arg as KLAdapterSocket
            )
            2 -> KLConfiguration.tokenizeParameterMatch(
                first as List<*>, second as kotlin.jvm.internal.x_2, third as (Any?) -> Any?, arg as ki.g_2
            )
            // A true result from `states.b(second)` throws before anything changes. Otherwise
            // `second` is removed from `holder.a`, handed with `registry` to `states.m`, and the
            // value of `d1.d` is returned.
            3 -> {
                val holder = first as d1.e_2
                val registry = third as d1.j
                val states = holder.b
                if (states.b(second)) {
                    throw IllegalArgumentException("Key $second was used multiple times ")
                }
                holder.a.remove(second)
                states.m(second, registry)
                d1.d(holder, second, registry, 0)
            }
            4 -> {
                val title = second as String?
                val data = first as List<*>
                val onClick = third as (Any?) -> Any?
                val arg = arg as b0.i
                // A null or blank title such as "  " adds no header, but the rows and the footer
                // below are still added.
                if (!title.isNullOrBlank()) {
                    val header = SectionContent(title, 3, data)
                    b0.i.a(arg, c1.f_2(-388697960, header, true), 3)
                }
                val keyFunction = KeyFunction(25)
                val size = data.size
                val key = ItemKey(keyFunction, 8, data)
                val contentType = ItemContentType(data, 2)
                val row = RuleRowContent(data, 1, onClick)
                // One block holds `data.size` rows, keyed and typed from the same list, so an
                // empty list adds a zero-sized block.
                arg.b(size, key, contentType, c1.f_2(-632812321, row, true))
                // The footer is appended after the rows every time, even when `data` is empty.
                b0.i.a(arg, RuleListSingletons.footer, 3)
                Unit
            }
            5 -> {
                val store = first as ProfileStore
                val serversState = second as u0.v0_2<Any?>
                val selectedServerId = third as u0.v0_2<Any?>
                val server = arg as Profile
                val serverId = server.id
                val prefs = store.prefs
                val allServers = store.loadProfiles()

                // Drops every profile whose id matches, not just the first. If none matches, the
                // unchanged list is still saved.
                val remaining = allServers.filter { it.id != serverId }
                store.saveProfiles(remaining)

                // The remembered profile is only cleared when it is the deleted one, and it is
                // reset to "" rather than removed.
                val lastUsedId = prefs.getString("last_used_profile_id", "").orEmpty()
                if (lastUsedId == serverId) {
                    prefs.edit().putString("last_used_profile_id", "").apply()
                }
                // The UI state is set to exactly the list that was just saved, so screen and
                // storage agree.
                serversState.value = remaining
                // The selection is reset to "" only if the deleted profile was the selected one.
                if (selectedServerId.value as String? == server.id) {
                    selectedServerId.value = ""
                }
                Unit
            }
            6 -> {
                val lifecycleOwner = first as androidx.lifecycle.v_2
                val errorState = second as u0.v0_2<Any?>
                val callback = third as LicenseMonitor
                // The same listener object is passed to `lifecycleOwner.g().a` and to `c0.n0`, and
                // the result of `c0.n0` is returned.
                val listener = b.h_2(errorState, 1, callback)
                lifecycleOwner.g().a(listener)
                c0.n0(lifecycleOwner, 5, listener)
            }
            7 -> {
                val diagnosticsList = first as ArrayList<*>
                val expandedItem = second as u0.v0_2<Any?>
                val rowActions = third as RowActions
                val arg = arg as b0.i
                val size = diagnosticsList.size
                val contentType = c2.z0_2(7, diagnosticsList)
                val row = RowContent(diagnosticsList, expandedItem, rowActions, 0)
                // Unlike cases 4, 8 and 9, these rows get a null key.
                arg.b(size, null, contentType, c1.f_2(-632812321, row, true))
                Unit
            }
            8 -> {
                val items = first as List<*>
                val selectedItems = second as Set<*>
                val onToggle = third as (Any?) -> Any?
                val arg = arg as b0.i
                val rowKey = RowKey(5)
                val size = items.size
                val key = w.i2(rowKey, 1, items)
                val contentType = ItemContentType(items, 6)
                val row = RowContent(items, selectedItems, onToggle, 1)
                arg.b(size, key, contentType, c1.f_2(-632812321, row, true))
                Unit
            }
            9 -> {
                val diagnosticsList = first as ArrayList<*>
                val header = second as ConfigurationHeader
                val onClick = third as (Any?) -> Any?
                val arg = arg as b0.i
                // Header and rows share `header` and `onClick`. The header block is added with 2,
                // where case 4 uses 3.
                val headerContent = SectionContent(header, 10, onClick)
                b0.i.a(arg, c1.f_2(1436818574, headerContent, true), 2)
                val rowKey = RowKey(9)
                val size = diagnosticsList.size
                val key = w.i2(rowKey, 4, diagnosticsList)
                val contentType = c2.z0_2(8, diagnosticsList)
                val row = RowContent(diagnosticsList, header, onClick, 2)
                arg.b(size, key, contentType, c1.f_2(-632812321, row, true))
                Unit
            }
            10 -> {
                val activity = first as LicenseActivity
                val productKey = second as String
                val channel = third as PurchaseChannel
                val attempt = arg as Throwable?
                val f = activity.funnel
                // A null throwable means success. Types are tested top to bottom, so the first
                // match wins: an IOException gives "network", and a ChuteLicenseException with
                // errorCode 7 gives "license_api_7".
                val result: String? = if (attempt != null) {
                    when (attempt) {
                        is ChuteLicenseException -> "license_api_${attempt.errorCode}"
                        is LicenseArgumentException -> "certificate_${attempt.code.name.lowercase()}"
                        is CertificateRejectedException -> "certificate_${attempt.code.name.lowercase()}"
                        is IOException -> "network"
                        is CancellationException -> "page_closed"
                        else -> "other"
                    }
                } else {
                    null
                }
                // The tracker is cast to a two-argument function and receives the event name
                // "purchase_result" with the built map.
                val sinkBlock = f.tracker as (Any?, Any?) -> Any?
                buildMap<String, Any> {
                    put("source", f.source as String)
                    put("product", productKey)
                    // `success` is true exactly when no throwable was passed, and `error` is
                    // present only when it is false.
                    put("success", result == null)
                    if (result != null) put("error", ki.n_2.r0(100, result))
                }.let { sinkBlock("purchase_result", it) }
                Unit
            }
            11 -> {
                val activity = first as MainActivity
                val configuration = second as Configuration
                val savingState = third as u0.v0_2<Any?>
                val content = arg as String
                val noticeState = activity.noticeState
                // Read before saving, so `isActive` reflects the configuration active when the
                // save began.
                val isActive = activity.activeConfigurationId.value == configuration.id
                // Any Throwable from `save` is caught here and shown later as a FAIL notice.
                val result = runCatching {
                    activity.configurationRepository.save(configuration.id, content, isActive)
                }

                result.onSuccess { saved ->
                    activity.reloadConfigurations()
                    // Saved with errors: a FAIL notice shows the error count and `savingState` is
                    // cleared. Because `onSuccess` is inline, `return` leaves `invoke`, skipping
                    // the restart, `refreshStatus` and the success notice.
                    if (!saved.isValid()) {
                        noticeState.value = Notice(
                            NoticeType.FAIL,
                            activity.getString(R.string.main_saved_with_errors, saved.errorCount()),
                            3.0f,
                            null,
                            24
                        )
                        savingState.value = null
                        return Unit
                    }
                    // Restart the tunnel when the running configuration was edited
                    if (activity.vpnRunning.value as Boolean && isActive && saved.tunnelSettings != null) {
                        VpnController.restart(activity)
                    }
                    activity.refreshStatus()
                    noticeState.value = Notice(
                        NoticeType.SUCCESS,
                        activity.getString(R.string.main_configuration_saved),
                        1.5f,
                        null,
                        24
                    )
                }

                // Only the failure path gets here with a value; on success `exceptionOrNull` is
                // null.
                result.exceptionOrNull()?.let { e ->
                    noticeState.value = Notice(NoticeType.FAIL, activity.errorMessage(e), 3.0f, null, 24)
                }
                // Clears the saving flag after both a valid save and a failure; the invalid-save
                // path clears it itself before returning.
                savingState.value = null
                Unit
            }
            else -> {
                val dns = second as String
                val address = first as String
                val deferred = third as r4.d<Any?>
                val arg = arg as r4.b_2
                val countKey = GroupedHistory.countKey
                val lastKey = GroupedHistory.lastKey
                // Recording the same value as last time changes no count; at most it moves the
                // value between group sets.
                if (PreferenceValues.getOrDefault(arg, lastKey, "") as String == dns) {
                    // The last recorded value moves to this group if it currently sits in another one
                    val currentKey = GroupedHistory.findGroupKey(arg, dns)
                    // A move happens only when `findGroupKey` finds a set holding `dns` whose `a`
                    // differs from `address`. A null lookup leaves everything as it is.
                    if (currentKey != null && currentKey.a != address) {
                        val oldKey = GroupedHistory.findGroupKey(arg, dns)
                        if (oldKey != null) {
                            val remaining = HashSet(PreferenceValues.getOrDefault(arg, oldKey, HashSet<String>()) as Collection<String>)
                            remaining.remove(dns)
                            // An emptied old set is passed to `arg.c` instead of being written
                            // back.
                            if (remaining.isEmpty()) {
                                arg.c(oldKey)
                            } else {
                                arg.e(oldKey, remaining)
                            }
                        }
                        val target = HashSet(PreferenceValues.getOrDefault(arg, deferred, HashSet<String>()) as Collection<String>)
                        target.add(dns)
                        arg.e(deferred, target)
                    }
                } else {
                    var size = PreferenceValues.getOrDefault(arg, countKey, 0L) as Long
                    if (size + 1L == 30L) {
                        // At the limit, drop the lexicographically smallest value of all stored groups
                        val lastIndexedSize = PreferenceValues.getOrDefault(arg, countKey, 0L) as Long
                        var oldestEntryKey: Set<*> = HashSet<String>()
                        var oldestAddress: String? = null
                        var oldestKeyName = ""
                        // Scans every Set-valued preference for the lexicographically smallest
                        // string. Given {"b","d"} and {"a"}, "a" is chosen. On ties, `<=` keeps
                        // the first one found.
                        for (entry in arg.a().entries) {
                            val value = entry.value
                            if (value is Set<*>) {
                                for (currentAddress in value as Set<String>) {
                                    if (oldestAddress != null && oldestAddress <= currentAddress) {
                                        continue
                                    }
                                    oldestKeyName = (entry.key as r4.d<*>).a
                                    oldestAddress = currentAddress
                                    oldestEntryKey = value
                                }
                            }
                        }
                        val trimmed = HashSet(oldestEntryKey)
                        trimmed.remove(oldestAddress)
                        // The trimmed set is written back as is, even when it becomes empty.
                        arg.e(KeyFactory.setKey(oldestKeyName), trimmed)
                        size = lastIndexedSize - 1L
                        arg.e(countKey, size)
                    }
                    val target = HashSet(PreferenceValues.getOrDefault(arg, deferred, HashSet<String>()) as Collection<String>)
                    target.add(dns)
                    arg.e(deferred, target)
                    // New value: it joins the `deferred` group, the count rises by one and it
                    // becomes the last recorded value.
                    arg.e(countKey, size + 1L)
                    arg.e(lastKey, dns)
                }
                // This branch returns null where the others return Unit or a helper's result.
                null
            }
        }
    }
}
