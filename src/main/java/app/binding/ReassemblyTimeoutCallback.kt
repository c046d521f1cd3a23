/*
 * Builds the content for many screens and dialogs behind one Function2 that Compose calls with a
 * Composer and a change bit mask. The kind value set at construction picks which body runs, and
 * each body casts target to the type it needs. The short bodies emit a single Texts.text built
 * from a string resource and one field of target. The screen bodies first store preferences and
 * mutable states in the composer's slots, so they survive recomposition. They then pass these to a
 * content object that is wrapped by ComposableLambdas.remember and ThemeDefaults.themed. The
 * companion object holds helpers for the GeoIpDatabaseActivity screen: a label lookup, a flag
 * read, and a guarded start of a database download.
 */
package app.binding

import android.content.res.Resources
import android.util.Log
import androidx.compose.foundation.layout.LayoutModifiers
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.StateProducers
import apps.AppCatalog
import apps.AppEntry
import backdispatchui.BackDispatcherOwnerLocal
import biometric.BiometricApi29
import biometric.BiometricApi30
import com.CalreZa.KLNEKit.Configurations.StringJoins
import com.calreza.chute.AboutActivity
import com.calreza.chute.AppListActivity
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import com.calreza.chute.WifiUploadActivity
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.dashboard.remote.RemoteDashboardActivity
import com.calreza.chute.session.SessionListActivity
import contracts.ResultContracts
import app.chute.core.DatabaseType
import core.GeoIpDatabases
import app.chute.core.TailscaleRuntimeStatus
import dashboard.DashboardContent
import downloads.DatabaseDownloadTask
import editor.ProfileEditorState
import graphics.BitmapImage
import groups.GroupTransitions
import initializers.StateInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lambdas.ComposableLambdas
import material.Texts
import mcp.McpClient
import prefs.AppListMode
import prefs.AppPreferences
import prefs.ProxyServiceMode
import prefs.ProxyServiceModeDefaults
import runtime.StateHelpers
import saveable.SaveableState
import screens.AppListContent
import screens.RemoteProfile
import screens.RemoteProfileStore
import sections.SectionHeader
import security.BiometricAvailability
import sessions.SessionRecord
import app.session.SessionStore
import settings.AboutContent
import settings.AppFilterModel
import settings.DatabaseImportCallback
import settings.LabeledOption
import app.ui5.PendingNameDelete
import app.ui5.RemoveDeviceAction
import settings.SettingsContent
import settings.UploadContent
import app.ui5.WebConsoleInfo
import support.ActivityResults
import support.Bitmaps
import support.ConfigSummary
import support.DisplayFormat
import support.Images
import app.util2.StringResources
import app.ui2.ThemeDefaults

/**
 * Content lambdas for several screens and dialogs; [kind] selects the content and [target]
 * carries the object it is built from.
 */
class ReassemblyTimeoutCallback(
    val kind: Int,
    val target: Any?,
) : Function2<Any?, Any?, Any> {

    /**
     * The caller must pass the Composer as p1 and a boxed number as p2, or the casts throw
     * ClassCastException. Each kind from 0 to 19 has its own branch. Every other value, including
     * negatives and anything above 19, falls through to the session-delete message. The function
     * returns Unit unless a body throws, so callers can treat it as a Unit-returning content
     * lambda.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        val composer = p1 as Composer
        // Reading p2 through Number accepts any boxed numeric type. Only the low two bits are
        // tested by the skip checks below; unavailableContent also reads the lowest bit.
        val changedFlags = (p2 as Number).toInt()
        when (kind) {
            0 -> wireGuardNoticeTitle(composer, changedFlags)
            1 -> runtimeDashboard(composer, changedFlags)
            2 -> sectionTitle(composer, changedFlags)
            3 -> remoteDashboard(composer, changedFlags)
            4 -> remoteProfileTitle(composer, changedFlags)
            5 -> mcpClientTitle(composer, changedFlags)
            6 -> largeRuleTableMessage(composer, changedFlags)
            7 -> unavailableContent(composer, changedFlags)
            8 -> aboutScreen(composer, changedFlags)
            9 -> appListScreen(composer, changedFlags)
            10 -> appIcon(composer, changedFlags)
            11 -> optionLabel(composer, changedFlags)
            12 -> deleteRefsTitle(composer, changedFlags)
            13 -> webConsoleMessage(composer, changedFlags)
            14 -> tailscaleNodesTitle(composer, changedFlags)
            15 -> geoIpDatabaseScreen(composer, changedFlags)
            16 -> removeDeviceMessage(composer, changedFlags)
            17 -> notificationSettingsScreen(composer, changedFlags)
            18 -> wifiUploadScreen(composer, changedFlags)
            19 -> sessionListScreen(composer, changedFlags)
            else -> deleteSessionMessage(composer, changedFlags)
        }
        return Unit
    }

    /**
     * When the low two bits of changedFlags equal 2 and the composer reports skipping, the body
     * keeps its previous output and never reads target. For example, flags 6 give 6 and 3 = 2.
     * Flags 5 give 1, so the body runs even when the composer could skip. Most bodies below start
     * with this same test. Here target must be a Resources, and the title is read once per run
     * with getString, not through StringResources.
     */
    private fun wireGuardNoticeTitle(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val resources = target as Resources
            val title = resources.getString(R.string.cfg_wg_notice_title)
            Texts.text(title, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    }

    /**
     * The cast of target comes before the skip test, so a target that is not a
     * RuntimeDashboardActivity throws even on a call that would skip. The body collects the
     * repository's runtimeState and remembers a StateProducers built for this activity. It feeds
     * that producer to produceState, then hands the activity, the produced state and the collected
     * runtime state to DashboardContent.
     */
    private fun runtimeDashboard(composer: Composer, changedFlags: Int) {
        val activity = target as RuntimeDashboardActivity
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val repository = activity.repository
            val runtimeState = StateHelpers.collectState(repository.runtimeState, composer)
            composer.startReplaceGroup(1884257213)
            // changedInstance compares the activity by identity with the one stored on the
            // previous composition. A new activity instance builds a fresh StateProducers, and the
            // same instance reuses the stored one. The Empty check covers the first composition,
            // when no slot exists yet.
            val activityChanged = composer.changedInstance(activity)
            var producer = composer.rememberedValue()
            if (activityChanged || producer === Composer.Empty) {
                producer = StateProducers(activity, null, 10)
                composer.updateRememberedValue(producer)
            }
            val stateProducer = producer as Function2<*, *, *>
            composer.endReplaceGroup()
            // The producer stored in the slot above is what reaches produceState, with null as the
            // initial value. This is why the remembered object is rebuilt only when the activity
            // instance changes.
            val producedState = StateHelpers.produceState(stateProducer, null, composer)
            // The content object goes to ComposableLambdas.remember under a fixed key, and the
            // result goes to ThemeDefaults.themed. Every screen body in this class ends with this
            // same wrapping.
            ThemeDefaults.themed(
                ComposableLambdas.remember(
                    -604359369,
                    DashboardContent(activity as Any, producedState as Any, runtimeState as Any, 4),
                    composer,
                ),
                composer,
                6,
            )
        }
    }

    /**
     * Target must be a SectionHeader. Its titleRes is resolved through StringResources.string in
     * the current composition and drawn at 12.sp. This is the only text in this class that passes
     * an explicit font size.
     */
    private fun sectionTitle(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Texts.text(
                StringResources.string((target as SectionHeader).titleRes, composer), null, 0L, 12.sp, null, null,
                0L, null, 0L, 0, false, 1, 0, null, composer, 3072, 3072, 122870,
            )
        }
    }

    /**
     * The cast of target happens before the skip test. Inside one replace group, two objects are
     * stored in fixed order: an AppPreferences and then a RemoteProfileStore. Both are built from
     * applicationContext and then passed, with 8, to ScreenContent.
     */
    private fun remoteDashboard(composer: Composer, changedFlags: Int) {
        val activity = target as RemoteDashboardActivity
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(364634293)
            var slot = composer.rememberedValue()
            // Composer.Empty marks a slot that has never been written, so the constructor runs
            // only on the first composition at this position. No changed check guards this slot,
            // so a later recomposition with a different activity still reuses the stored
            // AppPreferences.
            if (slot === Composer.Empty) {
                slot = AppPreferences(activity.applicationContext)
                composer.updateRememberedValue(slot)
            }
            val preferences = slot as AppPreferences
            // The result of GroupTransitions.next is handled exactly like rememberedValue: it is
            // tested against Empty and written back when empty. The slots are read by position, so
            // these calls must stay in the same order for each slot to return to the same
            // variable.
            slot = GroupTransitions.next(364636958, composer, false)
            if (slot === Composer.Empty) {
                slot = RemoteProfileStore(activity.applicationContext)
                composer.updateRememberedValue(slot)
            }
            val profileStore = slot as RemoteProfileStore
            composer.endReplaceGroup()
            ThemeDefaults.themed(
                ComposableLambdas.remember(390365105, ScreenContent(preferences, 8, profileStore), composer),
                composer,
                6,
            )
        }
    }

    /**
     * Target may be null. A null profile gives the remote_add_profile title, and any non-null
     * RemoteProfile gives remote_edit_profile. Both branches resolve a string in the composition,
     * so no extra group is needed.
     */
    private fun remoteProfileTitle(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val profile = target as RemoteProfile?
            Texts.text(
                StringResources.string(
                    if (profile == null) R.string.remote_add_profile else R.string.remote_edit_profile,
                    composer,
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
            )
        }
    }

    /**
     * Target may be null. Only McpClient.ClaudeCode gets a fixed literal title. Every other value,
     * null included, gets the mcp_client_json string. The replace group brackets this conditional
     * because only one branch makes a composable string lookup, and the group keeps that
     * difference from shifting the slots that follow.
     */
    private fun mcpClientTitle(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(1719859645)
            val title = if (target as McpClient? == McpClient.ClaudeCode) {
                "Claude Code"
            } else {
                StringResources.string(R.string.mcp_client_json, composer)
            }
            composer.endReplaceGroup()
            Texts.text(title, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    }

    /**
     * Target must be a ProfileEditorState, but its document may be null. In that case
     * configuration is null, and null is what ConfigSummary.of receives. The summary it returns is
     * the only format argument of the large-rule-table message.
     */
    private fun largeRuleTableMessage(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val document = (target as ProfileEditorState).document
            val configuration = document?.configuration
            Texts.text(
                StringResources.formatted(
                    R.string.cfg_large_rule_table_message,
                    arrayOf(ConfigSummary.of(configuration)),
                    composer,
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
            )
        }
    }

    private fun unavailableContent(composer: Composer, changedFlags: Int) {
        // This content has no body: running it always fails.
        if (composer.shouldExecute((changedFlags and 3) != 2, changedFlags and 1)) {
            throw NullPointerException()
        }
        composer.skipToGroupEnd()
    }

    /**
     * This body reads the back dispatcher and stores an AppPreferences. It then stores a series of
     * states seeded from those preferences, a BiometricAvailability computed once, a saveable
     * state, and three action and dialog states. All 22 values, with the activity and its
     * aboutState, go to AboutContent. The cast of target happens before the skip test.
     */
    private fun aboutScreen(composer: Composer, changedFlags: Int) {
        val activity = target as AboutActivity
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val owner = BackDispatcherOwnerLocal.current(composer)
            // When no owner is provided, owner is null, and a null backDispatcher is handed to
            // AboutContent as is.
            val backDispatcher = owner?.backDispatcher()
            composer.startReplaceGroup(1211088822)
            var slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                slot = AppPreferences(activity.applicationContext)
                composer.updateRememberedValue(slot)
            }
            // Every seed below is read only when its slot is empty. A preference changed elsewhere
            // after the first composition is not picked up, because the filled slot is reused.
            val preferences = slot as AppPreferences
            slot = GroupTransitions.next(1211091519, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.appListMode())
                composer.updateRememberedValue(slot)
            }
            val appListMode = slot as MutableState<*>
            slot = GroupTransitions.next(1211094594, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.appearance())
                composer.updateRememberedValue(slot)
            }
            val appearance = slot as MutableState<*>
            slot = GroupTransitions.next(1211097925, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val policyGroupDialogVisible = slot as MutableState<*>
            slot = GroupTransitions.next(1211100392, composer, false)
            if (slot === Composer.Empty) {
                // An absent key reads back as the empty string. The elvis fallback keeps the state
                // non-null even if getString returned null.
                val groupName = preferences.preferences.getString("widget_policy_group_name", "")
                slot = StateHelpers.mutable(groupName ?: "")
                composer.updateRememberedValue(slot)
            }
            val widgetPolicyGroupName = slot as MutableState<*>
            slot = GroupTransitions.next(1211104069, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val retentionDialogVisible = slot as MutableState<*>
            slot = GroupTransitions.next(1211106536, composer, false)
            if (slot === Composer.Empty) {
                // The stored count is clamped to 1..200, and an absent key gives 10. For example,
                // a stored 0 becomes 1, a stored 500 becomes 200, and a stored 35 stays 35.
                slot = StateHelpers.mutable(
                    preferences.preferences.getInt("session_retention_count", 10).coerceIn(1, 200)
                )
                composer.updateRememberedValue(slot)
            }
            val sessionRetentionCount = slot as MutableState<*>
            slot = GroupTransitions.next(1211112901, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val biometricPromptVisible = slot as MutableState<*>
            slot = GroupTransitions.next(1211115135, composer, false)
            if (slot === Composer.Empty) {
                val applicationContext = activity.applicationContext
                // The availability is computed once and stored as a plain value, not as a state. A
                // change to enrollment made while this screen stays composed is not reflected. If
                // the manager cannot be created, the error is logged and status 1 is used.
                val biometricManager = BiometricApi29.create(applicationContext.applicationContext)
                val status: Int
                if (biometricManager == null) {
                    Log.e("BiometricManager", "Failure in canAuthenticate(). BiometricManager was null.")
                    status = 1
                } else {
                    // 33023: biometric (strong or weak) or device credential.
                    status = BiometricApi30.canAuthenticate(biometricManager, 33023)
                }
                // Four statuses map directly: 0 gives AVAILABLE, 1 gives HARDWARE_UNAVAILABLE
                // (also the result when the manager is null), 11 gives NOT_ENROLLED, and 12 gives
                // NO_HARDWARE. Any other status maps to UNAVAILABLE.
                slot = when (status) {
                    0 -> BiometricAvailability.AVAILABLE
                    1 -> BiometricAvailability.HARDWARE_UNAVAILABLE
                    11 -> BiometricAvailability.NOT_ENROLLED
                    12 -> BiometricAvailability.NO_HARDWARE
                    else -> BiometricAvailability.UNAVAILABLE
                }
                composer.updateRememberedValue(slot)
            }
            val biometricAvailability = slot as BiometricAvailability
            slot = GroupTransitions.next(1211118177, composer, false)
            if (slot === Composer.Empty) {
                // This boolean and the next four (start_on_boot, restrict_to_wifi,
                // system_proxy_enabled, allow_bypass) all default to false when their key is
                // absent.
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("bio_pass_enabled", false))
                composer.updateRememberedValue(slot)
            }
            val bioPassEnabled = slot as MutableState<*>
            slot = GroupTransitions.next(1211121182, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("start_on_boot", false))
                composer.updateRememberedValue(slot)
            }
            val startOnBoot = slot as MutableState<*>
            slot = GroupTransitions.next(1211124193, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("restrict_to_wifi", false))
                composer.updateRememberedValue(slot)
            }
            val restrictToWifi = slot as MutableState<*>
            slot = GroupTransitions.next(1211127363, composer, false)
            if (slot === Composer.Empty) {
                // The stored name is parsed with ProxyServiceMode.valueOf inside runCatching. A
                // name that matches no constant makes valueOf throw IllegalArgumentException, and
                // getOrDefault then yields DEFAULT_MODE. An absent key reads back DEFAULT_MODE's
                // own name, which parses to the same mode.
                val defaultMode = ProxyServiceModeDefaults.DEFAULT_MODE
                val storedMode = preferences.preferences.getString("proxy_service_mode", defaultMode.name)
                val mode = runCatching {
                    ProxyServiceMode.valueOf(storedMode ?: "SYSTEM_VPN")
                }.getOrDefault(defaultMode)
                slot = StateHelpers.mutable(mode)
                composer.updateRememberedValue(slot)
            }
            val proxyServiceMode = slot as MutableState<*>
            slot = GroupTransitions.next(1211130661, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("system_proxy_enabled", false))
                composer.updateRememberedValue(slot)
            }
            val systemProxyEnabled = slot as MutableState<*>
            slot = GroupTransitions.next(1211133790, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("allow_bypass", false))
                composer.updateRememberedValue(slot)
            }
            val allowBypass = slot as MutableState<*>
            composer.endReplaceGroup()
            // aboutState is read from the activity on every run, not stored in a slot, so
            // AboutContent always gets the activity's current object.
            val aboutState = activity.aboutState
            val inputs = arrayOf<Any?>()
            // The StateInitializer is itself stored in a slot, so the same instance reaches
            // SaveableState.remember on every composition. That call then receives the empty
            // inputs array.
            composer.startReplaceGroup(1211146652)
            slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                slot = StateInitializer(10)
                composer.updateRememberedValue(slot)
            }
            val initializer = slot as Function0<*>
            composer.endReplaceGroup()
            val savedState = SaveableState.remember(inputs, initializer, composer, 48) as MutableState<*>
            composer.startReplaceGroup(1211153462)
            slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                // The pending action starts as null, and the two dialogs that follow start hidden.
                // This second group holds these three slots in this fixed order.
                slot = StateHelpers.mutable(null)
                composer.updateRememberedValue(slot)
            }
            val pendingAction = slot as MutableState<*>
            slot = GroupTransitions.next(1211156197, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val confirmDialogVisible = slot as MutableState<*>
            slot = GroupTransitions.next(1211158469, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val resetDialogVisible = slot as MutableState<*>
            composer.endReplaceGroup()
            ThemeDefaults.themed(
                ComposableLambdas.remember(
                    -1995394697,
                    AboutContent(
                        savedState, activity, preferences, backDispatcher, appearance, proxyServiceMode, appListMode,
                        restrictToWifi, systemProxyEnabled, allowBypass, aboutState, startOnBoot,
                        widgetPolicyGroupName, policyGroupDialogVisible, biometricAvailability,
                        sessionRetentionCount, retentionDialogVisible, bioPassEnabled, biometricPromptVisible,
                        pendingAction, confirmDialogVisible, resetDialogVisible,
                    ),
                    composer,
                ),
                composer,
                6,
            )
        }
    }

    /**
     * Unlike most screen bodies, this one casts target only after the skip test and after its
     * slots are read. It stores an AppPreferences, the list mode and an AppFilterModel in fixed
     * order. All three are built from the context found in the composition rather than from
     * target.
     */
    private fun appListScreen(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The context comes from LocalContext. Only its applicationContext is passed into the
            // objects stored below.
            val context = composer.consume(LocalContext)
            composer.startReplaceGroup(-897531348)
            var slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                slot = AppPreferences(context.applicationContext)
                composer.updateRememberedValue(slot)
            }
            val preferences = slot as AppPreferences
            slot = GroupTransitions.next(-897528461, composer, false)
            if (slot === Composer.Empty) {
                // The mode is stored as a plain AppListMode, not a MutableState. It stays fixed
                // for as long as this slot lives, and a later change in preferences is seen only
                // once the slot is recreated.
                slot = preferences.appListMode()
                composer.updateRememberedValue(slot)
            }
            val appListMode = slot as AppListMode
            slot = GroupTransitions.next(-897526252, composer, false)
            if (slot === Composer.Empty) {
                // The selected packages are read once, together with the catalog. AppFilterModel
                // starts from that snapshot, not from a live view of the preferences.
                val catalog = AppCatalog(context.applicationContext, 0)
                val selectedPackages = preferences.selectedPackages()
                slot = AppFilterModel(catalog, selectedPackages)
                composer.updateRememberedValue(slot)
            }
            val filterModel = slot as AppFilterModel
            composer.endReplaceGroup()
            val owner = BackDispatcherOwnerLocal.current(composer)
            val backDispatcher = owner?.backDispatcher()
            // AppListContent receives the activity, the possibly null back dispatcher, the filter
            // model, the fixed mode, the preferences and 2.
            val activity = target as AppListActivity
            ThemeDefaults.themed(
                ComposableLambdas.remember(
                    1025124755,
                    AppListContent(activity, backDispatcher, filterModel, appListMode, preferences, 2),
                    composer,
                ),
                composer,
                6,
            )
        }
    }

    /**
     * Target must be an AppEntry. Its icon is turned into a bitmap by Bitmaps.fromDrawable on
     * every run that is not skipped, because the result is not stored in a slot. The bitmap is
     * then drawn through Images.image with a sized Modifier.
     */
    private fun appIcon(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val bitmap = Bitmaps.fromDrawable((target as AppEntry).icon, 0, 0, 7)
            Images.image(BitmapImage(bitmap), LayoutModifiers.sized(Modifier, 7), composer, 25008, 232)
        }
    }

    /**
     * Target must be a LabeledOption. Its labelRes is resolved in the composition and shown with
     * default text settings.
     */
    private fun optionLabel(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Texts.text(
                StringResources.string((target as LabeledOption).labelRes, composer), null, 0L, 0L, null, null,
                0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
            )
        }
    }

    /**
     * Target must be a PendingNameDelete. Its name is the only format argument of the
     * delete-references title.
     */
    private fun deleteRefsTitle(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Texts.text(
                StringResources.formatted(
                    R.string.el_delete_refs_title,
                    arrayOf((target as PendingNameDelete).name),
                    composer,
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
            )
        }
    }

    /**
     * The cast of target happens before the skip test, so a target that is not a WebConsoleInfo
     * throws even on a skipped call. Both message fields are read on every run that is not
     * skipped.
     */
    private fun webConsoleMessage(composer: Composer, changedFlags: Int) {
        val info = target as WebConsoleInfo
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The replace group brackets the conditional below, because only one branch reads a
            // string resource in the composition.
            composer.startReplaceGroup(-1644819814)
            val plainMessage = info.plainMessage
            val message = info.message
            // Messages that differ from the plain one get the sign-in note appended.
            val text = if (plainMessage != message) {
                // The result joins three parts: the message, a blank line and the sign-in note.
                // For example, message "A" with note "N" gives "A\n\nN".
                StringJoins.concat(
                    message,
                    "\n\n",
                    StringResources.string(R.string.cp_web_console_signin_note, composer),
                )
            } else {
                // When the two messages are equal, the message is shown unchanged and no resource
                // is read in this branch.
                message
            }
            composer.endReplaceGroup()
            Texts.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    }

    /**
     * Target's nodeCount is the only format argument of the title. For example, a count of 3 is
     * placed into that format string. This text passes different layout arguments from the other
     * titles, so they must not be copied from them.
     */
    private fun tailscaleNodesTitle(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Texts.text(
                StringResources.formatted(
                    R.string.cp_tailscale_nodes_title,
                    arrayOf((target as TailscaleRuntimeStatus).nodeCount),
                    composer,
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 0, 3120, 120830,
            )
        }
    }

    /**
     * The cast of target happens before the skip test. This body stores a coroutine scope and
     * then, in one replace group, the preferences and a series of states. These are the current
     * info for both database types, two URL dialog flags, two importing flags, the pending import
     * type, a status message and two custom URLs. It also builds the import result callback and
     * launcher, and passes all of these to SettingsContent.
     */
    private fun geoIpDatabaseScreen(composer: Composer, changedFlags: Int) {
        val activity = target as GeoIpDatabaseActivity
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val owner = BackDispatcherOwnerLocal.current(composer)
            val backDispatcher = owner?.backDispatcher()
            // The scope is stored in a slot of its own, before the replace group opens. It is
            // created only on the first composition, and the callback below is rebuilt when it
            // changes.
            var slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                slot = StateHelpers.coroutineScope(composer)
                composer.updateRememberedValue(slot)
            }
            val scope = slot as CoroutineScope
            composer.startReplaceGroup(1866969872)
            slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                slot = AppPreferences(activity.applicationContext)
                composer.updateRememberedValue(slot)
            }
            val preferences = slot as AppPreferences
            slot = GroupTransitions.next(1866972552, composer, false)
            if (slot === Composer.Empty) {
                // The database info for each type is read once, when its slot is empty. After
                // that, only code that writes these states can update what the screen shows.
                slot = StateHelpers.mutable(GeoIpDatabases.info(activity.applicationContext, DatabaseType.GEOIP))
                composer.updateRememberedValue(slot)
            }
            val geoipInfo = slot as MutableState<*>
            slot = GroupTransitions.next(1866977960, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(GeoIpDatabases.info(activity.applicationContext, DatabaseType.IPASN))
                composer.updateRememberedValue(slot)
            }
            val ipasnInfo = slot as MutableState<*>
            slot = GroupTransitions.next(1866983391, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val geoipUrlDialog = slot as MutableState<*>
            slot = GroupTransitions.next(1866985567, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val ipasnUrlDialog = slot as MutableState<*>
            slot = GroupTransitions.next(1866987775, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val geoipImporting = slot as MutableState<*>
            slot = GroupTransitions.next(1866989983, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(false)
                composer.updateRememberedValue(slot)
            }
            val ipasnImporting = slot as MutableState<*>
            slot = GroupTransitions.next(1866994398, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(null)
                composer.updateRememberedValue(slot)
            }
            val pendingImportType = slot as MutableState<*>
            slot = GroupTransitions.next(1866999998, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(null)
                composer.updateRememberedValue(slot)
            }
            val statusMessage = slot as MutableState<*>
            slot = GroupTransitions.next(1867003195, composer, false)
            if (slot === Composer.Empty) {
                // An absent custom URL reads back as the empty string. Both URL states always
                // start non-null.
                val url = preferences.preferences.getString("geoip_custom_url", "")
                slot = StateHelpers.mutable(url ?: "")
                composer.updateRememberedValue(slot)
            }
            val geoipUrl = slot as MutableState<*>
            slot = GroupTransitions.next(1867006299, composer, false)
            if (slot === Composer.Empty) {
                val url = preferences.preferences.getString("ipasn_custom_url", "")
                slot = StateHelpers.mutable(url ?: "")
                composer.updateRememberedValue(slot)
            }
            val ipasnUrl = slot as MutableState<*>
            composer.endReplaceGroup()
            // A new ResultContracts is constructed on each run, while the result callback below is
            // stored in a slot.
            val contract = ResultContracts(0)
            composer.startReplaceGroup(1867065582)
            // The eager or, rather than ||, makes both changed calls run on every composition.
            // Each changed call uses a slot, so skipping the second one would shift the slots that
            // follow. If either the scope or the activity differs, the callback is rebuilt.
            val inputsChanged = composer.changedInstance(scope) or composer.changed(activity)
            slot = composer.rememberedValue()
            if (inputsChanged || slot === Composer.Empty) {
                // The callback receives the scope, the pending import type, both importing flags,
                // the activity and both info states.
                val callback = DatabaseImportCallback(
                    scope, pendingImportType, geoipImporting, ipasnImporting, activity, geoipInfo, ipasnInfo,
                )
                composer.updateRememberedValue(callback)
                slot = callback
            }
            val onResult = slot as Function1<*, *>
            composer.endReplaceGroup()
            // The launcher is built from the contract and the stored callback. It is then passed
            // to SettingsContent together with the scope and the states above.
            val launcher = ActivityResults.rememberLauncher(contract, onResult, composer)
            ThemeDefaults.themed(
                ComposableLambdas.remember(
                    160485291,
                    SettingsContent(
                        activity, preferences, scope, launcher, backDispatcher, geoipInfo, geoipUrlDialog,
                        geoipImporting, geoipUrl, ipasnUrlDialog, ipasnInfo, pendingImportType, statusMessage,
                        ipasnImporting, ipasnUrl,
                    ),
                    composer,
                ),
                composer,
                6,
            )
        }
    }

    /**
     * Target must be a RemoveDeviceAction. Its deviceName is the only format argument of the
     * removal message.
     */
    private fun removeDeviceMessage(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Texts.text(
                StringResources.formatted(
                    R.string.lic_device_remove_message,
                    arrayOf((target as RemoveDeviceAction).deviceName),
                    composer,
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
            )
        }
    }

    /**
     * The cast of target happens before the skip test. In one replace group, this body stores the
     * preferences, the activity's enabledState and eleven notification flags, then passes all of
     * them with the activity and back dispatcher to SettingsContent.
     */
    private fun notificationSettingsScreen(composer: Composer, changedFlags: Int) {
        val activity = target as NotificationSettingsActivity
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val owner = BackDispatcherOwnerLocal.current(composer)
            val backDispatcher = owner?.backDispatcher()
            composer.startReplaceGroup(-943484281)
            var slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                slot = AppPreferences(activity.applicationContext)
                composer.updateRememberedValue(slot)
            }
            val preferences = slot as AppPreferences
            slot = GroupTransitions.next(-943481771, composer, false)
            if (slot === Composer.Empty) {
                // The activity's own enabledState object is stored, not a new state. The screen
                // and the activity read and write the same state.
                slot = activity.enabledState
                composer.updateRememberedValue(slot)
            }
            val enabledState = slot as MutableState<*>
            slot = GroupTransitions.next(-943479236, composer, false)
            if (slot === Composer.Empty) {
                // The first seven flags, from notification_shows_traffic through
                // notify_config_update_failed, default to true when their key is absent. The last
                // four, from notify_policy_group_switch through notify_tailscale_events, default
                // to false.
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notification_shows_traffic", true))
                composer.updateRememberedValue(slot)
            }
            val showsTraffic = slot as MutableState<*>
            slot = GroupTransitions.next(-943475525, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notification_shows_policy", true))
                composer.updateRememberedValue(slot)
            }
            val showsPolicy = slot as MutableState<*>
            slot = GroupTransitions.next(-943471845, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notification_shows_errors", true))
                composer.updateRememberedValue(slot)
            }
            val showsErrors = slot as MutableState<*>
            slot = GroupTransitions.next(-943468033, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(
                    preferences.preferences.getBoolean("notify_mass_connection_failure", true)
                )
                composer.updateRememberedValue(slot)
            }
            val notifyMassConnectionFailure = slot as MutableState<*>
            slot = GroupTransitions.next(-943464196, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notify_service_unavailable", true))
                composer.updateRememberedValue(slot)
            }
            val notifyServiceUnavailable = slot as MutableState<*>
            slot = GroupTransitions.next(-943460650, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notify_traffic_surge", true))
                composer.updateRememberedValue(slot)
            }
            val notifyTrafficSurge = slot as MutableState<*>
            slot = GroupTransitions.next(-943457092, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notify_config_update_failed", true))
                composer.updateRememberedValue(slot)
            }
            val notifyConfigUpdateFailed = slot as MutableState<*>
            slot = GroupTransitions.next(-943453381, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notify_policy_group_switch", false))
                composer.updateRememberedValue(slot)
            }
            val notifyPolicyGroupSwitch = slot as MutableState<*>
            slot = GroupTransitions.next(-943449800, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notify_network_changed", false))
                composer.updateRememberedValue(slot)
            }
            val notifyNetworkChanged = slot as MutableState<*>
            slot = GroupTransitions.next(-943446345, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notify_exit_ip_changed", false))
                composer.updateRememberedValue(slot)
            }
            val notifyExitIpChanged = slot as MutableState<*>
            slot = GroupTransitions.next(-943442855, composer, false)
            if (slot === Composer.Empty) {
                slot = StateHelpers.mutable(preferences.preferences.getBoolean("notify_tailscale_events", false))
                composer.updateRememberedValue(slot)
            }
            val notifyTailscaleEvents = slot as MutableState<*>
            composer.endReplaceGroup()
            ThemeDefaults.themed(
                ComposableLambdas.remember(
                    2112926237,
                    SettingsContent(
                        backDispatcher, activity, enabledState, preferences, showsTraffic, showsPolicy, showsErrors,
                        notifyMassConnectionFailure, notifyServiceUnavailable, notifyTrafficSurge,
                        notifyConfigUpdateFailed, notifyPolicyGroupSwitch, notifyNetworkChanged,
                        notifyExitIpChanged, notifyTailscaleEvents,
                    ),
                    composer,
                ),
                composer,
                6,
            )
        }
    }

    /**
     * This body stores no slots. It reads the back dispatcher, casts target after the skip test,
     * and hands the activity, the dispatcher and 1 to UploadContent.
     */
    private fun wifiUploadScreen(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val owner = BackDispatcherOwnerLocal.current(composer)
            val backDispatcher = owner?.backDispatcher()
            val activity = target as WifiUploadActivity
            ThemeDefaults.themed(
                ComposableLambdas.remember(134410653, UploadContent(activity, backDispatcher, 1), composer),
                composer,
                6,
            )
        }
    }

    /**
     * The cast of target happens before the skip test. The stored sessions are loaded once from a
     * SessionStore built on the activity, when the slot is empty.
     */
    private fun sessionListScreen(composer: Composer, changedFlags: Int) {
        val activity = target as SessionListActivity
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            composer.startReplaceGroup(1278751858)
            var slot = composer.rememberedValue()
            if (slot === Composer.Empty) {
                // The loaded list is wrapped in a mutable state, and ScreenContent receives that
                // state, 24 and the activity. Changes to the list after the first composition
                // reach the screen only through writes to this state.
                slot = StateHelpers.mutable(SessionStore(activity).load())
                composer.updateRememberedValue(slot)
            }
            val sessions = slot as MutableState<*>
            composer.endReplaceGroup()
            ThemeDefaults.themed(
                ComposableLambdas.remember(-1366285167, ScreenContent(sessions, 24, activity), composer),
                composer,
                6,
            )
        }
    }

    /**
     * Target must be a SessionRecord. Its timestamp is formatted by DisplayFormat.of, and the
     * result is the only format argument of the delete-session message.
     */
    private fun deleteSessionMessage(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Texts.text(
                StringResources.formatted(
                    R.string.sess_delete_session_message,
                    arrayOf(DisplayFormat.of((target as SessionRecord).timestamp)),
                    composer,
                ),
                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070,
            )
        }
    }

    companion object {
        /**
         * GEOIP returns the geoip_label_geoip string. Any other DatabaseType, not only IPASN,
         * returns geoip_label_ipasn.
         */
        @JvmStatic
        fun labelFor(activity: GeoIpDatabaseActivity, type: DatabaseType): String =
            if (type == DatabaseType.GEOIP) {
                activity.getString(R.string.geoip_label_geoip)
            } else {
                activity.getString(R.string.geoip_label_ipasn)
            }

        /**
         * Returns the state's current value unchanged.
         */
        @JvmStatic
        fun isSet(state: MutableState<Boolean>): Boolean = state.value

        /** Marks the database of [type] as loading and starts its download, unless one is already running. */
        @JvmStatic
        fun toggleAndLoad(
            scope: CoroutineScope,
            geoipLoading: MutableState<Boolean>,
            ipasnLoading: MutableState<Boolean>,
            activity: GeoIpDatabaseActivity,
            resultState: MutableState<*>,
            messageState: MutableState<*>,
            type: DatabaseType,
        ) {
            val geoip = DatabaseType.GEOIP
            // Any type other than GEOIP uses the IPASN flag. If the flag for the type is already
            // true, the call returns without launching, so repeated calls start at most one
            // download per flag.
            if (if (type == geoip) geoipLoading.value else ipasnLoading.value) return
            // The flag is set before the launch. A second call made before the task runs already
            // sees true and returns.
            if (type == geoip) geoipLoading.value = true else ipasnLoading.value = true
            // DatabaseDownloadTask runs in the given scope as the launched block. It receives the
            // type, the activity, the result and message states, both loading flags and a null
            // last argument.
            scope.launch(
                block = DatabaseDownloadTask(type, activity, resultState, messageState, geoipLoading, ipasnLoading, null)
            )
        }
    }
}
