/*
 * Renders the app's home-screen widgets as RemoteViews from a snapshot of the VPN state in
 * VpnController.stateStore and from the "Chute_App_Settings" preferences. updateAllWidgets finds
 * every placed widget of the large and small providers, reads each one's launcher-reported size
 * with getWidgetSize, and passes it to buildWidgetViews. buildWidgetViews picks a full or compact
 * layout and wires taps as PendingIntents to MainActivity or ChuteWidgetActionReceiver. On the
 * large size it fits text with fitTextSize. cyclePolicyGroup advances the stored policy group in
 * ChuteCoreManager and does not redraw anything itself. It and buildWidgetViews run the same
 * one-time legacy-preferences migration, so whichever runs first performs it.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.RemoteViews
import app.callbacks2.VpnController
import app.callbacks2.VpnReady
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import app.chute.core.OutboundMode
import app.config.modes.ModeViews
import app.config.modes.WidgetSize
import app.diagnostics.NetworkUtils
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import com.calreza.chute.widget.ChuteSmallWidgetProvider
import com.calreza.chute.widget.ChuteWidgetActionReceiver
import com.calreza.chute.widget.ChuteWidgetProvider
import java.util.Arrays

/**
 * Builds and updates the home-screen widgets: the policy row, the VPN status
 * with a connect timer, the connect/disconnect switch, and on the large widget
 * a mode row (Direct / Rule / Global). Two sizes are served via
 * [ChuteWidgetProvider] (large) and [ChuteSmallWidgetProvider] (small).
 */
class WidgetRenderer {
    companion object {
        /**
         * Piecewise-linear lookup of [value] from the sorted [fromSizes] table into
         * [toSizes], keeping the sign; beyond the table's end the last ratio is used.
         */
        @JvmStatic
        fun interpolateScale(value: Float, fromSizes: FloatArray, toSizes: FloatArray): Float {
            // The lookup works on the magnitude, and the sign is reapplied at the end. fromSizes
            // must be sorted ascending, non-empty and no longer than toSizes. An empty table makes
            // fromSizes[size - 1] throw.
            val magnitude = Math.abs(value)
            val sign = Math.signum(value)
            // binarySearch returns the index on an exact hit, otherwise -(insertion point) - 1.
            // Example: with fromSizes [10, 20, 30], a value of 15 gives -2, so upper = 1 and lower
            // = 0.
            val index = Arrays.binarySearch(fromSizes, magnitude)
            if (index >= 0) {
                return sign * toSizes[index]
            }
            val upper = -(index + 1)
            val lower = upper - 1
            // lower reaches the last index only when the magnitude exceeds every entry. Example:
            // with fromSizes [10, 20, 30] and toSizes [12, 22, 40], a value of 45 gives index -4
            // and lower 2, so the result is 40 / 30 * 45 = 60. The code multiplies by the signed
            // value, so no extra sign step is applied here.
            if (lower >= fromSizes.size - 1) {
                val lastFrom = fromSizes[fromSizes.size - 1]
                val lastTo = toSizes[fromSizes.size - 1]
                // This avoids dividing by zero when the last table entry is 0.
                if (lastFrom == 0.0f) {
                    return 0.0f
                }
                return lastTo / lastFrom * value
            }
            val fromLow: Float
            val fromHigh: Float
            val toLow: Float
            val toHigh: Float
            // lower == -1 means the magnitude lies below the first entry, so the segment runs from
            // the origin (0, 0). Example: with fromSizes [10, 20] and toSizes [12, 24], a value of
            // -5 gives a fraction of 0.5 and a result of -6.
            if (lower == -1) {
                fromHigh = fromSizes[0]
                toHigh = toSizes[0]
                fromLow = 0.0f
                toLow = 0.0f
            } else {
                fromLow = fromSizes[lower]
                fromHigh = fromSizes[upper]
                toLow = toSizes[lower]
                toHigh = toSizes[upper]
            }
            // Equal neighbouring entries would divide by zero, so the fraction becomes 0 instead.
            // The fraction is also clamped to [0, 1]. Example: with [10, 20, 30] mapped to [12,
            // 22, 40], a value of 25 gives a fraction of 0.5 and a result of 22 + 18 * 0.5 = 31.
            val fraction = if (fromLow == fromHigh) 0.0f else (magnitude - fromLow) / (fromHigh - fromLow)
            return ((toHigh - toLow) * Math.max(0.0f, Math.min(1.0f, fraction)) + toLow) * sign
        }

        /**
         * Builds the RemoteViews for a given widget size. Large ->
         * [R.layout.widget_chute] or [R.layout.widget_chute_compact]; small ->
         * [R.layout.widget_chute_small] or [R.layout.widget_chute_small_compact],
         * the compact variants when the reported height is missing or too low.
         * All layouts share the same view IDs.
         */
        @JvmStatic
        fun buildWidgetViews(context: Context, isLarge: Boolean, sizeDp: WidgetSize): RemoteViews {
            // w is the reported min width in dp. It is 0 when the launcher gave none, and then
            // width fitting is skipped and the mode icons stay visible.
            val w = sizeDp.widthDp
            // The state is read once. The resulting views are a static snapshot, so a later state
            // change shows only after another build, for example through updateAllWidgets.
            val state = VpnController.stateStore.value
            val isRunning = state.status == VpnStatus.RUNNING
            // While starting or stopping, the switch gets no click handler.
            val isTransition = state.status == VpnStatus.STARTING || state.status == VpnStatus.STOPPING

            val appContext = context.applicationContext
            // This is the same file and key set that cyclePolicyGroup reads and writes.
            val appPref = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)

            // One-time copy of the legacy settings into the current preferences file.
            if (!appPref.getBoolean("migrated_from_legacy_settings", false)) {
                val legacyPref = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
                // Only keys that are absent from the current file are copied, so existing values
                // win. Values of unlisted types are dropped, and set elements that are not strings
                // are filtered out.
                if (legacyPref.all.isNotEmpty()) {
                    val editor = appPref.edit()
                    for ((k, v) in legacyPref.all) {
                        if (!appPref.contains(k)) {
                            when (v) {
                                is String -> editor.putString(k, v)
                                is Set<*> -> editor.putStringSet(k, v.filterIsInstance<String>().toSet())
                                is Int -> editor.putInt(k, v)
                                is Long -> editor.putLong(k, v)
                                is Float -> editor.putFloat(k, v)
                                is Boolean -> editor.putBoolean(k, v)
                            }
                        }
                    }
                    editor.putBoolean("migrated_from_legacy_settings", true).apply()
                } else {
                    // The flag is set even when there was nothing to copy, so the legacy file is
                    // inspected at most once.
                    appPref.edit().putBoolean("migrated_from_legacy_settings", true).apply()
                }
            }

            // A blank stored name means no group is chosen. In that case the core is not queried,
            // and the detail line asks the user to choose a group.
            val policyName = appPref.getString("widget_policy_group_name", "").orEmpty()
            val policyGroupLabel = policyName.takeIf { !it.isBlank() }
            // Only a group whose name equals the stored name exactly is accepted. Any other result
            // from getSelectGroups leaves group null.
            val group = policyGroupLabel?.let { name ->
                ChuteCoreManager.getSelectGroups(name).firstOrNull { it.name == name }
            }
            // getOrNull turns an out-of-range selectedIndex, such as -1, into null instead of
            // throwing.
            val currentOpt = group?.options?.getOrNull(group.selectedIndex)
            // The selected option's display name wins. Otherwise the stored group name is used,
            // and a whitespace-only name becomes empty. Example: group "Proxy" with option "HK"
            // shows "HK"; with no usable option it shows "Proxy".
            val policyRowText = (currentOpt?.displayName?.takeIf { !it.isBlank() }) ?: policyName.ifBlank { "" }
            // heightDp is 0 if the launcher didn't report OPTION_APPWIDGET_MAX_HEIGHT;
            // the full layout is only used when heightDp is real and tall enough.
            val fontScale = context.resources.configuration.fontScale
            // Worked thresholds at fontScale 1.0: large needs a height of at least max(76, 85.55)
            // + 80 = 165.55 dp, and small needs 37.8 + 124 = 161.8 dp. At fontScale 0.85 the large
            // threshold bottoms out at 76 + 80 = 156 dp. Example: a small widget reporting 160 dp
            // gets the compact layout.
            val isCompactLayout = sizeDp.heightDp <= 0 || sizeDp.heightDp < if (isLarge) {
                maxOf(76f, fontScale * 71.55f + 14f) + 80f
            } else {
                fontScale * 37.8f + 124f
            }
            val layouts = if (isLarge) {
                if (isCompactLayout) R.layout.widget_chute_compact else R.layout.widget_chute
            } else {
                if (isCompactLayout) R.layout.widget_chute_small_compact else R.layout.widget_chute_small
            }
            // All later calls address view IDs that exist in all four layouts, so they apply
            // whichever layout was chosen.
            val views = RemoteViews(context.packageName, layouts)

            views.setInt(
                android.R.id.background, "setBackgroundResource",
                if (isRunning) R.drawable.widget_bg_on else R.drawable.widget_bg_off
            )

            // Tapping the frame opens the app.
            views.setOnClickPendingIntent(
                android.R.id.background,
                PendingIntent.getActivity(
                    context, 10,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            // Status dot, then either the connect timer (while running) or the status text.
            views.setInt(
                R.id.widget_dot, "setColorFilter",
                if (isRunning) 0xFF4ADE80.toInt() else 0x99FFFFFF.toInt()
            )
            // setChronometer takes its base in the SystemClock.elapsedRealtime timebase, so
            // connectedSince has to be in that timebase for the timer to read correctly.
            val since = state.connectedSince
            // A RUNNING state without connectedSince falls through to the text branch and shows
            // the running status string.
            if (isRunning && since != null) {
                views.setViewVisibility(R.id.widget_status, android.view.View.GONE)
                views.setViewVisibility(R.id.widget_timer, android.view.View.VISIBLE)
                views.setChronometer(
                    R.id.widget_timer, since,
                    context.getString(R.string.widget_timer_format), true
                )
            } else {
                // The timer is stopped and cleared before it is hidden, so a chronometer started
                // by an earlier running render does not keep counting.
                views.setChronometer(R.id.widget_timer, 0L, null, false)
                views.setViewVisibility(R.id.widget_timer, android.view.View.GONE)
                views.setViewVisibility(R.id.widget_status, android.view.View.VISIBLE)
                views.setTextViewText(
                    R.id.widget_status, context.getString(
                        when (state.status) {
                            // The RUNNING case is reached here only when connectedSince is null.
                            VpnStatus.STARTING -> R.string.widget_status_connecting
                            VpnStatus.RUNNING -> R.string.widget_status_running
                            VpnStatus.STOPPING -> R.string.widget_status_disconnecting
                            else -> R.string.widget_status_stopped
                        }
                    )
                )
            }

            // Both the policy row and the server label cycle the policy group.
            views.setTextViewText(
                R.id.widget_server, policyRowText.ifBlank { context.getString(R.string.widget_policy_none) }
            )
            // Both click targets use request code 0x65 with equal intents, so they resolve to one
            // shared PendingIntent. Request codes 0x64 (toggle) and 0x12c-0x12e (modes) stay
            // distinct from it.
            views.setOnClickPendingIntent(
                R.id.widget_policy_row,
                PendingIntent.getBroadcast(
                    context, 0x65,
                    Intent(context, ChuteWidgetActionReceiver::class.java)
                        .setAction("com.calreza.chute.widget.CYCLE_GROUP"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            // This is the same broadcast as the policy row, so either tap cycles the group.
            views.setOnClickPendingIntent(
                R.id.widget_server,
                PendingIntent.getBroadcast(
                    context, 0x65,
                    Intent(context, ChuteWidgetActionReceiver::class.java)
                        .setAction("com.calreza.chute.widget.CYCLE_GROUP"),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            // Power switch background and tint follow the running state.
            views.setInt(
                R.id.widget_switch, "setBackgroundResource",
                if (isRunning) R.drawable.widget_power_on else R.drawable.widget_power_off)
            // The dark tint while running matches the colour used for the selected mode's icon and
            // label.
            views.setInt(
                R.id.widget_switch, "setColorFilter",
                if (isRunning) 0xFF082E52.toInt() else 0xFFFFFFFF.toInt()
            )
            // STARTING is described as "disconnect" and STOPPING as "connect". A tap during either
            // state does nothing, because no handler is attached then.
            views.setContentDescription(
                R.id.widget_switch,
                context.getString(if (isRunning || state.status == VpnStatus.STARTING) R.string.widget_action_disconnect else R.string.widget_action_connect)
            )

            if (!isTransition) {
                // Without VPN permission the switch opens the app; otherwise it broadcasts a toggle.
                val switchDispatcher = if (!isRunning && VpnController.prepareConnection(context) != VpnReady) {
                    // Request code 11 keeps this PendingIntent separate from the frame's code 10.
                    // Both target MainActivity, and Intent flags do not count toward PendingIntent
                    // equality.
                    PendingIntent.getActivity(
                        context,
                        11,
                        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                } else {
                    PendingIntent.getBroadcast(
                        context,
                        0x64,
                        Intent(context, ChuteWidgetActionReceiver::class.java)
                            .setAction("com.calreza.chute.widget.TOGGLE"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
                views.setOnClickPendingIntent(R.id.widget_switch, switchDispatcher)
            }
            // STARTING/STOPPING: no click handler is set on widget_switch.

            // Large widget: detail line, fitted text sizes and the mode row.
            if (isLarge) {
                // The branches are checked in order. A blank policy name shows the choose-group
                // prompt even while the VPN is running.
                val detailText = when {
                    policyRowText.isBlank() -> {
                        context.getString(R.string.widget_detail_choose_group)
                    }

                    isRunning -> {
                        // rxTotal of 0 skips formatBytes and shows "0 B". Otherwise the first two
                        // elements of formatBytes's result are joined with a single space.
                        val downloaded = state.traffic.rxTotal
                        val down = if (downloaded == 0L) {
                            "0 B"
                        } else {
                            NetworkUtils.formatBytes(downloaded, false)
                                .let { "${it[0].trim()} ${it[1]}" }.trim()
                        }
                        context.getString(R.string.widget_detail_download, down)
                    }

                    state.status == VpnStatus.STARTING -> {
                        context.getString(R.string.widget_status_connecting)
                    }

                    else -> {
                        context.getString(R.string.widget_detail_connect)
                    }
                }
                views.setTextViewText(R.id.widget_detail, detailText)

                // Width available for text: the reported cell width minus the
                // layout's horizontal margins; unknown when the launcher reports 0.
                val usableWidthDp = w.takeIf { it > 0 }
                    ?.minus(if (isCompactLayout) 84 else 120)
                // Example: with w = 250, the text gets 130 dp in the full layout and 166 dp in the
                // compact one. With w = 100 the full layout gives -20, no size fits, and
                // fitTextSize returns the last size.
                val serverRowText = policyRowText.ifBlank { context.getString(R.string.widget_policy_none) }
                // Text is measured with sans-serif-medium. The fitted size is right only while the
                // server text view renders with that face.
                val serverTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                val serverMetrics = context.resources.displayMetrics
                val serverPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                serverPaint.typeface = serverTypeface
                views.setTextViewTextSize(
                    R.id.widget_server,
                    TypedValue.COMPLEX_UNIT_SP,
                    fitTextSize(
                        serverRowText, usableWidthDp,
                        if (isCompactLayout) ChuteWidgetProvider.mediumSizes else ChuteWidgetProvider.largeSizes
                    ) { text, sizeSp ->
                        serverPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, serverMetrics)
                        // The candidate sp size is converted to pixels with applyDimension, which
                        // applies font scaling. The measured pixel width is then divided by
                        // density to get dp. Example: at density 2 and fontScale 1, 16 sp becomes
                        // a 32 px text size, and a 200 px measurement is 100 dp.
                        serverPaint.measureText(text) / serverMetrics.density
                    }
                )
                // The detail line is fitted only in the full layout; the compact layout keeps its
                // own text size.
                if (!isCompactLayout) {
                    val detailMetrics = context.resources.displayMetrics
                    val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    detailPaint.typeface = Typeface.DEFAULT
                    views.setTextViewTextSize(
                        R.id.widget_detail,
                        TypedValue.COMPLEX_UNIT_SP,
                        fitTextSize(
                            detailText, usableWidthDp,
                            ChuteWidgetProvider.smallSizes
                        ) { text, sizeSp ->
                            detailPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, detailMetrics)
                            detailPaint.measureText(text) / detailMetrics.density
                        }
                    )
                }

                // Selected outbound mode (default RULE); unrecognized persisted values read as RULE.
                val outboundMode = runCatching {
                    // An unknown stored name makes valueOf throw, and runCatching catches it. A
                    // null string falls back to "RULE" before valueOf is called.
                    OutboundMode.valueOf(appPref.getString("outbound_mode", "RULE") ?: "RULE")
                }.getOrDefault(OutboundMode.RULE)
                // Narrow widgets hide the mode icons.
                val compactSegments = 1 <= sizeDp.widthDp && sizeDp.widthDp < 300
                val modes = listOf(
                    ModeViews(
                        OutboundMode.DIRECT, R.id.widget_mode_direct, R.id.widget_mode_direct_icon,
                        R.id.widget_mode_direct_label, R.drawable.ic_widget_direct,
                        context.getString(R.string.main_mode_direct)
                    ),
                    ModeViews(
                        OutboundMode.RULE, R.id.widget_mode_rule, R.id.widget_mode_rule_icon,
                        R.id.widget_mode_rule_label, R.drawable.ic_widget_rule,
                        context.getString(R.string.main_mode_rule)
                    ),
                    ModeViews(
                        OutboundMode.GLOBAL, R.id.widget_mode_global, R.id.widget_mode_global_icon,
                        R.id.widget_mode_global_label, R.drawable.ic_widget_global,
                        context.getString(R.string.main_mode_global)
                    )
                )
                // Each of the three segments is fully restyled on every render, so a previously
                // selected segment loses its highlight.
                modes.forEach { mode ->
                    val selected = mode.mode == outboundMode
                    // Highlight and check badge for the active mode.
                    views.setInt(
                        mode.segment,
                        "setBackgroundResource",
                        if (selected) R.drawable.widget_mode_selected else R.drawable.widget_mode_unselected
                    )
                    // The selected segment shows the check badge in place of its mode icon.
                    views.setImageViewResource(
                        mode.icon,
                        if (selected) R.drawable.ic_widget_check else mode.iconRes
                    )
                    views.setInt(mode.icon, "setColorFilter", if (selected) 0xFF082E52.toInt() else 0xFFFFFFFF.toInt())
                    views.setViewVisibility(
                        mode.icon,
                        if (compactSegments) android.view.View.GONE else android.view.View.VISIBLE
                    )
                    views.setTextViewTextSize(
                        mode.label,
                        TypedValue.COMPLEX_UNIT_SP,
                        if (isCompactLayout) 13f else 14f
                    )
                    views.setTextColor(
                        mode.label,
                        if (selected) 0xFF082E52.toInt() else 0xFFFFFFFF.toInt()
                    )
                    // The selected segment is announced as selected to screen readers.
                    views.setContentDescription(
                        mode.segment,
                        if (selected) context.getString(R.string.widget_mode_selected, mode.name) else mode.name
                    )
                    // Extras do not count toward PendingIntent equality. The distinct request
                    // codes 0x12c + ordinal (300-302) keep three separate intents, so
                    // FLAG_UPDATE_CURRENT cannot merge them into one carrying the last mode.
                    views.setOnClickPendingIntent(
                        mode.segment,
                        PendingIntent.getBroadcast(
                            context, 0x12c + mode.mode.ordinal,
                            Intent(context, ChuteWidgetActionReceiver::class.java)
                                .setAction("com.calreza.chute.widget.MODE")
                                .putExtra("mode", mode.mode.name),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }
            }
            return views
        }

        /**
         * Advances the widget's policy group to its next option (wrapping) and
         * stores the new index when the core accepts the selection.
         */
        @JvmStatic
        fun cyclePolicyGroup(context: Context) {
            // This runs the same one-time migration as buildWidgetViews, so cycling works even
            // before the first render.
            val appContext = context.applicationContext
            val appPref = appContext.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)

            // One-time copy of the legacy settings into the current preferences file.
            if (!appPref.getBoolean("migrated_from_legacy_settings", false)) {
                val legacyPref = appContext.getSharedPreferences("MN_App_Settings", Context.MODE_PRIVATE)
                if (legacyPref.all.isNotEmpty()) {
                    val editor = appPref.edit()
                    for ((k, v) in legacyPref.all) {
                        if (!appPref.contains(k)) {
                            when (v) {
                                is String -> editor.putString(k, v)
                                is Set<*> -> editor.putStringSet(k, v.filterIsInstance<String>().toSet())
                                is Int -> editor.putInt(k, v)
                                is Long -> editor.putLong(k, v)
                                is Float -> editor.putFloat(k, v)
                                is Boolean -> editor.putBoolean(k, v)
                            }
                        }
                    }
                    editor.putBoolean("migrated_from_legacy_settings", true).apply()
                } else {
                    appPref.edit().putBoolean("migrated_from_legacy_settings", true).apply()
                }
            }

            val policyName = appPref.getString("widget_policy_group_name", "").orEmpty()
            // With no stored group name, an unmatched group or an empty option list, the method
            // returns without changing anything.
            val policyGroupName = policyName.takeIf { !it.isBlank() } ?: return
            val group = ChuteCoreManager.getSelectGroups(policyGroupName).firstOrNull { it.name == policyGroupName } ?: return
            val options = group.options
            if (options.isEmpty()) {
                return
            }
            // The double modulo keeps the index in range even for a negative selectedIndex.
            // Example: size 3 with index 2 gives 0, index -1 gives 0, and index -2 gives 2.
            val next = (((group.selectedIndex + 1) % options.size) + options.size) % options.size
            // The index is stored under a per-group key only when the core accepts it. The widget
            // is not redrawn here, so the caller has to trigger an update.
            val applied = ChuteCoreManager.selectGroupIndex(next, policyGroupName)
            if (applied) {
                appPref.edit().putInt("selected_policy_group_index_" + policyGroupName, next).apply()
            }
        }

        /**
         * First size in [sizesSp] at which [text], plus 2dp of slack, fits in
         * [availWidthDp]; the first size when the width is unknown and the last
         * size when none fits.
         */
        @JvmStatic
        fun fitTextSize(text: String, availWidthDp: Int?, sizesSp: List<Float>, measurer: (String, Float) -> Float): Float {
            // sizesSp must be non-empty, or first() and last() throw. Sizes are tried in list
            // order, so a descending list yields the largest size that fits. Example: for sizes
            // [18, 16, 14] measuring 110, 99 and 85 dp in a 100 dp space, 16 needs 99 + 2 = 101 dp
            // and fails, so 14 is returned.
            if (availWidthDp == null) {
                return sizesSp.first()
            }
            return sizesSp.firstOrNull { s -> measurer(text, s) + 2f <= availWidthDp } ?: sizesSp.last()
        }

        /**
         * Rebuilds and pushes views to every placed widget of both providers. ChuteWidgetProvider
         * is rendered large and ChuteSmallWidgetProvider small. Each widget is built separately so
         * it can use its own reported size.
         */
        @JvmStatic
        fun updateAllWidgets(context: Context) {
            val appContext = context.applicationContext
            // Without an AppWidgetManager there is nothing to update, so the method returns
            // quietly.
            val manager = AppWidgetManager.getInstance(appContext) ?: return
            listOf(
                ChuteWidgetProvider::class.java to true,
                ChuteSmallWidgetProvider::class.java to false
            ).forEach { (providerClass, isLarge) ->
                val ids = runCatching { manager.getAppWidgetIds(ComponentName(appContext, providerClass)) }.getOrNull()
                // If the id lookup throws or returns no ids, that provider is skipped and the
                // other is still processed.
                if (ids != null && ids.isNotEmpty()) {
                    ids.forEach { id ->
                        manager.updateAppWidget(id, buildWidgetViews(appContext, isLarge, getWidgetSize(manager, id)))
                    }
                }
            }
        }

        /**
         * Reads the widget's reported min width and max height from the launcher;
         * zeros when they are unavailable.
         */
        @JvmStatic
        fun getWidgetSize(manager: AppWidgetManager, widgetId: Int): WidgetSize {
            // A missing key reads as 0, and any exception yields (0, 0). buildWidgetViews treats
            // these zeros as unknown: it uses the compact layout, skips width fitting and keeps
            // the mode icons.
            return runCatching {
                val options = manager.getAppWidgetOptions(widgetId)
                WidgetSize(
                    options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 0,
                    options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 0
                )
            }.getOrDefault(WidgetSize(0, 0))
        }
    }
}
