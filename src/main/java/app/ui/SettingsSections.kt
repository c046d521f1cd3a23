/*
 * Draws sections of the settings screens, the structured config editor and the dashboard from one
 * class whose invoke takes three untyped arguments and picks a branch by the kind field. Each
 * instance is built with a kind plus payload, callback and extra values whose types depend on that
 * kind, and invoke casts them back on every call, so a mismatched pairing can fail with a
 * ClassCastException at draw time. The three arguments are a scope, the composer and a flags
 * integer; most branches first test the flags and may call composer.T() instead of drawing.
 * Callbacks handed to child rows are reused from the composer while their tested inputs stay
 * unchanged, and are rebuilt and stored otherwise.
 */
package app.ui

import androidx.compose.foundation.layout.LayoutWeightElement
import app.background.FormatUtils
import app.background.SuspendTaskContinuation
import config.AppListMode
import config.ProxyMode
import config.SettingsSnapshot
import app.config.StructuredConfigDraft
import app.dashboard.Connection2
import app.dashboard.DashboardSnapshot
import app.dashboard.StateSetter
import app.proxy.editor.CaToggleLambda
import app.proxy.editor.ConfigSetter
import app.proxy.editor.DraftFieldUpdater
import app.proxy.editor.EditorComposables
import app.proxy.editor.FormComponents
import app.proxy.editor.SectionTypeAction
import spinner.ErrorInfo
import spinner.MessageType
import app.spinner.MessageTypeMapping
import spinner.SpinnerKt
import app.ui3.AppHelpers
import app.ui3.ColorPalette
import app.ui3.DashboardComponents
import app.ui3.FocusNavigation
import app.ui3.PolicyTestUtils
import app.ui3.PolicyUi
import app.ui3.ProxyAuthParser
import app.ui3.SettingsComponents
import app.ui3.TailscaleScreens
import app.ui3.WifiScreens
import app.ui3.isTruthy
import update.UpdateUtils
import com.CalreZa.KLNEKit.AdapterSocket.UDP.EntryIndexAction
import com.CalreZa.KLNEKit.Manager.StringSemantics
import com.calreza.chute.AboutActivity
import com.calreza.chute.R

/**
 * Composable content for settings, editor and dashboard sections; [kind] selects which section is drawn.
 */
class SettingsSections private constructor(
    val kind: Int,
    val payload: Any?,
    val callback: Any?,
    val extra: Any?,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Stores the arguments under the same field names as the primary constructor; kind alone
     * decides which branch invoke takes, and the other three are cast to the types that branch
     * expects.
     */
    constructor(payload: Any?, callback: Function1<*, *>, extra: Any?, kind: Int) : this(kind, payload, callback, extra)

    /**
     * Takes extra before callback in its parameter list but assigns both to the same fields as the
     * constructor above, so callers must keep this argument order for the values to land in the
     * right field.
     */
    constructor(payload: Any?, extra: Any?, callback: Any?, kind: Int) : this(kind, payload, callback, extra)

    /**
     * Fixes kind at 7, the advanced editor branch of invoke: entries become payload and feed the
     * front proxy choices, onChange becomes callback and draft is kept in extra. For example
     * SettingsSections(draft, listOf("a"), f) draws with kind 7, payload listOf("a"), callback f
     * and extra draft.
     */
    constructor(draft: StructuredConfigDraft, entries: List<String>, onChange: (StructuredConfigDraft) -> Unit) : this(7, entries, onChange, draft)

    /**
     * Dispatches on kind: 0 to 9 and the else case are drawn inline, while 10 to 14 go to the
     * private helpers below. p1 is a scope whose type depends on the branch, p2 is cast to the
     * composer and p3 to the flags integer; every branch returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val callbackValue = callback
        val payloadValue = payload
        val extraValue = extra
        // Every cached-callback step below compares the object from composer.N() with this marker;
        // a match means nothing has been stored yet, so a new callback is built and passed to
        // composer.k0.
        val empty = u0.l_2.a
        when (kind) {
    // Kind 0 draws one selectable row per option for the app list mode; kinds 1 and 2 repeat the
    // same shape for ProxyMode and SettingsSnapshot values.
    0 -> {
            val changedBit = 4
            val rowScope = p1 as r0.t4_2
            val composer = p2 as u0.p_2
            var flags = (p3 as Number).toInt()
            // When the bits masked by 6 are clear, bit 4 or bit 2 is added from
            // composer.f(rowScope): for flags 0 with f returning true the result is 4, with f
            // returning false it is 2.
            if ((flags and 6) == 0) {
                flags = flags or (if (!composer.f(rowScope)) 2 else changedBit)
            }
            // Drawing is skipped only when flags masked with 0x13 equals 18 and composer.C() is
            // true; with flags 2 the masked value is 2, so the options are drawn.
            if ((flags and 0x13) == 18 && composer.C()) {
                composer.T()
            } else {
                // payload must be a list of oh.i items, extra the current mode and callback a
                // handler for that mode; a payload that is not a List throws here.
                val options = payloadValue as List<*>
                val selected = extraValue as AppListMode
                val onSelect = callbackValue as (AppListMode) -> Unit
                val iterator = options.iterator()
                var index = 0
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val nextIndex = index + 1
                    // index overflow guard
                    if (index < 0) {
                        ph.n_2.n()
                    }
                    val option = item as oh.i
                    // An option counts as selected when its a field equals extra, so if two
                    // options carry the same value both rows show as selected.
                    val isSelected = selected == option.a
                    composer.Z(179951061)
                    // The click action is rebuilt when onSelect or the option changed, or when
                    // nothing is stored yet; otherwise the stored HolderAction from composer.N()
                    // is reused, so the row keeps the same callback object across calls.
                    val changed = composer.f(onSelect) or composer.f(option)
                    var onClick = composer.N()
                    if (changed || onClick == empty) {
                        // HolderAction receives 0 here, 1 in kind 1 and 2 in kind 2, each time
                        // with the same onSelect and option arguments.
                        onClick = HolderAction(onSelect, option, 0)
                        composer.k0(onClick)
                    }
                    val onClickAction = onClick as () -> Unit
                    composer.p(false)
                    // Each row gets its index and the list size through r0.f4_2.c and its content
                    // from ContentRenderer(option, 0); flags and 0xe passes on only the bits
                    // derived for rowScope.
                    r0.j4_2.a(rowScope, isSelected, onClickAction, r0.f4_2.c(index, options.size, composer), null, false, null, null, null, c1.k_2.d(-885333249, ContentRenderer(option, 0), composer), composer, flags and 0xe, 504)
                    index = nextIndex
                }
            }
            return Unit
        }
    // Same row loop as kind 0 but over ProxyMode values; apart from the group keys, the tag 1
    // given to HolderAction and ContentRenderer is the only difference.
    1 -> {
            val changedBit = 4
            val rowScope = p1 as r0.t4_2
            val composer = p2 as u0.p_2
            var flags = (p3 as Number).toInt()
            if ((flags and 6) == 0) {
                flags = flags or (if (!composer.f(rowScope)) 2 else changedBit)
            }
            if ((flags and 0x13) == 18 && composer.C()) {
                composer.T()
            } else {
                val options = payloadValue as List<*>
                val selected = extraValue as ProxyMode
                val onSelect = callbackValue as (ProxyMode) -> Unit
                val iterator = options.iterator()
                var index = 0
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val nextIndex = index + 1
                    // index overflow guard
                    if (index < 0) {
                        ph.n_2.n()
                    }
                    val option = item as oh.i
                    val isSelected = selected == option.a
                    composer.Z(-2077718929)
                    val changed = composer.f(onSelect) or composer.f(option)
                    var onClick = composer.N()
                    if (changed || onClick == empty) {
                        onClick = HolderAction(onSelect, option, 1)
                        composer.k0(onClick)
                    }
                    val onClickAction = onClick as () -> Unit
                    composer.p(false)
                    r0.j4_2.a(rowScope, isSelected, onClickAction, r0.f4_2.c(index, options.size, composer), null, false, null, null, null, c1.k_2.d(797287871, ContentRenderer(option, 1), composer), composer, flags and 0xe, 504)
                    index = nextIndex
                }
            }
            return Unit
        }
    // Same row loop again, here matching SettingsSnapshot values against option.a and using the
    // tag 2.
    2 -> {
            val changedBit = 4
            val rowScope = p1 as r0.t4_2
            val composer = p2 as u0.p_2
            var flags = (p3 as Number).toInt()
            if ((flags and 6) == 0) {
                flags = flags or (if (!composer.f(rowScope)) 2 else changedBit)
            }
            if ((flags and 0x13) == 18 && composer.C()) {
                composer.T()
            } else {
                val options = payloadValue as List<*>
                val selected = extraValue as SettingsSnapshot
                val onSelect = callbackValue as (SettingsSnapshot) -> Unit
                val iterator = options.iterator()
                var index = 0
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val nextIndex = index + 1
                    // index overflow guard
                    if (index < 0) {
                        ph.n_2.n()
                    }
                    val option = item as oh.i
                    val isSelected = selected == option.a
                    composer.Z(-1086966151)
                    val changed = composer.f(onSelect) or composer.f(option)
                    var onClick = composer.N()
                    if (changed || onClick == empty) {
                        onClick = HolderAction(onSelect, option, 2)
                        composer.k0(onClick)
                    }
                    val onClickAction = onClick as () -> Unit
                    composer.p(false)
                    r0.j4_2.a(rowScope, isSelected, onClickAction, r0.f4_2.c(index, options.size, composer), null, false, null, null, null, c1.k_2.d(-779981031, ContentRenderer(option, 2), composer), composer, flags and 0xe, 504)
                    index = nextIndex
                }
            }
            return Unit
        }
    // Kind 3 draws two settings items: one for notifications and one showing the widget group name
    // held in extra, which must be a String.
    3 -> {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val groupState: u0.i2 = extraValue as u0.v0_2
            val activity = payloadValue as AboutActivity
            // This branch tests the bits masked by 0x11 against 16 instead of the 0x13 and 18
            // pair, because it never adds scope bits to flags.
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val notificationsLabel = UpdateUtils.getStringRes(R.string.set_notifications, composer)
                composer.Z(1029292092)
                val activityChanged = composer.h(activity)
                var onNotifications = composer.N()
                // composer.h(activity) decides whether a new GeoipDownloadCallback is built around
                // the activity; the 21 passed with it is the same on every build.
                if (activityChanged || onNotifications == empty) {
                    onNotifications = GeoipDownloadCallback(activity, 21)
                    composer.k0(onNotifications)
                }
                val onNotificationsClick = onNotifications as () -> Unit
                composer.p(false)
                SettingsComponents.settingsItem(notificationsLabel, true, true, null, onNotificationsClick, composer, 432, 8)
                val widgetGroupLabel: String
                // li.m_2.I decides on the stored group name: when it returns true the none text
                // from FormatUtils.groupedString is shown, otherwise the value format string gets
                // the name as its only argument.
                if (li.m_2.I(groupState.value as String)) {
                    widgetGroupLabel = FormatUtils.groupedString(composer, 1029296620, R.string.set_widget_group_none, composer, false)
                } else {
                    composer.Z(1029298308)
                    widgetGroupLabel = UpdateUtils.getFormattedString(R.string.set_widget_group_value, arrayOf<Any?>(groupState.value as String), composer)
                    composer.p(false)
                }
                composer.Z(1029303134)
                val dialogState = callbackValue as u0.v0_2
                var onWidgetGroup = composer.N()
                // No input is tested here, so the BooleanStateSetter is built once, on the first
                // call that finds nothing stored, and keeps the dialog state from that call.
                if (onWidgetGroup == empty) {
                    onWidgetGroup = BooleanStateSetter(dialogState, 8)
                    composer.k0(onWidgetGroup)
                }
                val onWidgetGroupClick = onWidgetGroup as () -> Unit
                composer.p(false)
                // The two items differ in their third argument, true for notifications and false
                // for the widget group, and in the two trailing integer arguments.
                SettingsComponents.settingsItem(widgetGroupLabel, true, false, null, onWidgetGroupClick, composer, 24624, 12)
            }
            return Unit
        }
    // Kind 4 draws the edit actions for the text passed as p1: the title comes from payload, an
    // optional item index from callback and a state holder from extra.
    4 -> {
            val edited = p1 as String
            val composer = p2 as u0.p_2
            var flags = (p3 as Number).toInt()
            val itemIndex = callbackValue as Int?
            val state = extraValue as u0.v0_2
            if ((flags and 6) == 0) {
                // Here the changed bit comes from composer.f(edited): 4 when it returns true, 2
                // when false, and only when flags had neither bit masked by 6 set.
                flags = flags or (if (composer.f(edited)) 4 else 2)
            }
            if ((flags and 0x13) == 18 && composer.C()) {
                composer.T()
            } else {
                // canSave is the negation of li.m_2.I(edited) and is passed first to
                // PolicyTestUtils.editActions.
                val canSave = !li.m_2.I(edited)
                val title = payloadValue as String
                composer.Z(-1785863679)
                // Reads back the bit set above: for flags 0 and a changed text the masked value is
                // 4, so editedChanged is 1 and the primary action is rebuilt around the new text.
                val editedChanged = if ((flags and 0xe) == 4) 1 else 0
                var primary = composer.N()
                if (editedChanged != 0 || primary == empty) {
                    primary = ConfigValueGetter(edited, 0)
                    composer.k0(primary)
                }
                val primaryAction = primary as () -> Unit
                composer.p(false)
                composer.Z(-1785861018)
                // The secondary action depends on the state holder and the index, which may be
                // null because callback is cast to Int?.
                val changed = composer.f(state) or composer.f(itemIndex)
                var secondary = composer.N()
                if (changed || secondary == empty) {
                    secondary = ValueInvoker(itemIndex, state, 1)
                    composer.k0(secondary)
                }
                val secondaryAction = secondary as () -> Unit
                composer.p(false)
                // editActions receives canSave, the title, the action built around the edited text
                // and the one built around the index and state, in that order.
                PolicyTestUtils.editActions(canSave, title, primaryAction, secondaryAction, composer, 0)
            }
            return Unit
        }
    // Kind 5 draws one value row for the nullable text in payload, with a click action that also
    // carries the platform service from extra and the completion callback.
    5 -> {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val onDone = callbackValue as () -> Unit
            val platformService = extraValue as f2.i1_2
            val text = payloadValue as String?
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                // Null text is shown as "--", but StorageWriteAction still receives the original
                // text, null included.
                val shownText = text ?: "--"
                composer.Z(-1915908364)
                // composer.h is used for the platform service while composer.f covers the text and
                // onDone; any of the three reporting a change rebuilds the action.
                val changed = composer.f(text) or composer.h(platformService) or composer.f(onDone)
                var onClick = composer.N()
                if (changed || onClick == empty) {
                    onClick = StorageWriteAction(text, platformService, onDone)
                    composer.k0(onClick)
                }
                val onClickAction = onClick as () -> Unit
                composer.p(false)
                WifiScreens.valueRow(shownText, onClickAction, composer, 0)
            }
            return Unit
        }
    // Kind 6 draws an overlay for the message held in payload: a full-size tinted box that takes
    // clicks, with either a loading line or a card holding an icon and text inside.
    6 -> {
            val visibilityScope = p1 as s.r_2
            val composer = p2 as u0.p_2
            (p3 as Number).toInt()
            val onDismiss = extraValue as () -> Unit
            val messageState = payloadValue as u0.i2
            val fillSize = androidx.compose.foundation.layout.c_2.b
            val scrimColor = n1.d0_2.c(1426063360)
            val shape = n1.d0_2.a
            // The background uses the fixed color from n1.d0_2.c and the shape n1.d0_2.a over the
            // full-size modifier.
            val backgroundModifier = androidx.compose.foundation.a_2.b(fillSize, scrimColor, shape)
            composer.Z(829016509)
            var interaction = composer.N()
            // The interaction source is created once and stored; no input is tested, so later
            // calls reuse the same x.i object.
            if (interaction == empty) {
                interaction = x.i()
                composer.k0(interaction)
            }
            val interactionSource = interaction as x.i
            composer.p(false)
            composer.Z(829018911)
            // The click action is rebuilt when the message state or onDismiss changes, and
            // LookupInvoker receives both.
            val clickChanged = composer.f(messageState) or composer.f(onDismiss)
            var onScrim = composer.N()
            if (clickChanged || onScrim == empty) {
                onScrim = LookupInvoker(messageState, onDismiss)
                composer.k0(onScrim)
            }
            val onScrimClick = onScrim as () -> Unit
            composer.p(false)
            // The clickable element wraps the background modifier, so the tint and the click
            // handling cover the same area.
            val clickableModifier = androidx.compose.foundation.a_2.d(backgroundModifier, interactionSource, null, false, null, onScrimClick, 28)
            val center = g1.c_2.e
            val onFinished = callbackValue as () -> Unit
            // The overlay box and the card both use the alignment g1.c_2.e with false as the
            // second argument of z.o_2.d.
            val boxPolicy = z.o_2.d(center, false)
            // This block and its copies below follow one sequence: composer.d0(), then
            // composer.k(nodeFactory) when composer.R is true or composer.n0() otherwise, then
            // u0.b_2.x for the measure policy and the local map, q3.j.w only when composer.R is
            // true or composer.N() differs from the hash, and u0.b_2.x for the modifier last.
            // Every copy keeps this order.
            val hashCode = composer.S.hashCode()
            val localMap = composer.l()
            val boxModifier = g1.a_2.c(clickableModifier, composer)
            val nodeFactory = e2.j.b
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            val setMeasurePolicy = e2.j.f
            u0.b_2.x(setMeasurePolicy, boxPolicy, composer)
            val setLocalMap = e2.j.e
            u0.b_2.x(setLocalMap, localMap, composer)
            val setHash = e2.j.g
            if (composer.R || composer.N() != hashCode) {
                q3.j.w(hashCode, composer, hashCode, setHash)
            }
            val setModifier = e2.j.d
            u0.b_2.x(setModifier, boxModifier, composer)
            composer.Z(920244624)
            // While the state value is null nothing is drawn inside the box; the tinted box and
            // its click action still stay in place.
            if (messageState.value != null) {
                val value = messageState.value as ErrorInfo?
                if (value != null) {
                    val message = value.message
                    val type = value.type
                    val loading = MessageType.LOADING
                    val modifier = g1.o_2.a
                    // A LOADING message is drawn as a loading line with horizontal padding 40 and
                    // no card or icon; it still reaches the duration check below.
                    if (type == loading) {
                        composer.Z(1527744472)
                        AppHelpers.loadingMessage(message, androidx.compose.foundation.layout.b_2.k(modifier, 40f, 0.0f, 2), false, composer, 48, 4)
                        composer.p(false)
                    } else {
                        composer.Z(1528047373)
                        val horizontalPadding = 40f
                        val paddedModifier = androidx.compose.foundation.layout.b_2.m(modifier, horizontalPadding, 0.0f, horizontalPadding, 0.0f, 10)
                        val cornerRadius = 20f
                        // The card background is clipped to a rounded shape of radius 20 and
                        // filled with n1.n_2.b.
                        val cardModifier = androidx.compose.foundation.a_2.b(b6.u_2.b(paddedModifier, f0.e_2.a(cornerRadius)), n1.n_2.b, shape)
                        val cardPolicy = z.o_2.d(center, false)
                        val cardHash = composer.S.hashCode()
                        val cardLocalMap = composer.l()
                        val cardMaterialized = g1.a_2.c(cardModifier, composer)
                        composer.d0()
                        if (composer.R) {
                            composer.k(nodeFactory)
                        } else {
                            composer.n0()
                        }
                        u0.b_2.x(setMeasurePolicy, cardPolicy, composer)
                        u0.b_2.x(setLocalMap, cardLocalMap, composer)
                        if (composer.R || composer.N() != cardHash) {
                            q3.j.w(cardHash, composer, cardHash, setHash)
                        }
                        u0.b_2.x(setModifier, cardMaterialized, composer)
                        // The content column is 150 by 150, inset by the same 20 used as the
                        // corner radius, and places its children with g1.c_2.p.
                        val contentSize = 150f
                        val contentModifier = androidx.compose.foundation.layout.b_2.i(androidx.compose.foundation.layout.c_2.a(modifier, contentSize, contentSize), cornerRadius)
                        val centerHorizontally = g1.c_2.p
                        val columnPolicy = z.r_2.a(z.k_2.g, centerHorizontally, composer, 54)
                        val columnHash = composer.S.hashCode()
                        val columnLocalMap = composer.l()
                        val columnMaterialized = g1.a_2.c(contentModifier, composer)
                        composer.d0()
                        if (composer.R) {
                            composer.k(nodeFactory)
                        } else {
                            composer.n0()
                        }
                        u0.b_2.x(setMeasurePolicy, columnPolicy, composer)
                        u0.b_2.x(setLocalMap, columnLocalMap, composer)
                        if (composer.R || composer.N() != columnHash) {
                            q3.j.w(columnHash, composer, columnHash, setHash)
                        }
                        u0.b_2.x(setModifier, columnMaterialized, composer)
                        // branch index of the message type, -1 when it is missing
                        val branch = if (type == null) -1 else MessageTypeMapping.`$SwitchMap$cg$d`[type.ordinal]
                        // Mapped values pick the icon: -1 (no type) and 1 draw none, 2 draws
                        // icon_info, 3 icon_success and 4 icon_failure. Each icon is
                        // SpinnerKt.SpinnerSize in both directions and labeled with
                        // main_state_icon.
                        if (branch != -1) {
                            if (branch != 1) {
                                if (branch != 2) {
                                    if (branch != 3) {
                                        if (branch != 4) {
                                            composer.Z(346391256)
                                            composer.p(false)
                                            // A type mapped to any value other than -1 or 1 to 4
                                            // ends here; its group is closed before b7.f0_2 is
                                            // thrown.
                                            throw b7.f0_2(false, 10)
                                        }
                                        composer.Z(-2145919272)
                                        val icon = bk.d.b(R.drawable.icon_failure, 0, composer)
                                        val iconLabel = UpdateUtils.getStringRes(R.string.main_state_icon, composer)
                                        val iconSize = SpinnerKt.SpinnerSize
                                        q6.w0_2.a(icon, iconLabel, androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.n(modifier, iconSize), iconSize), null, null, 0.0f, composer, 384, 120)
                                        composer.p(false)
                                    } else {
                                        composer.Z(-2146305160)
                                        val icon = bk.d.b(R.drawable.icon_success, 0, composer)
                                        val iconLabel = UpdateUtils.getStringRes(R.string.main_state_icon, composer)
                                        val iconSize = SpinnerKt.SpinnerSize
                                        q6.w0_2.a(icon, iconLabel, androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.n(modifier, iconSize), iconSize), null, null, 0.0f, composer, 384, 120)
                                        composer.p(false)
                                    }
                                } else {
                                    composer.Z(-2146691141)
                                    val icon = bk.d.b(R.drawable.icon_info, 0, composer)
                                    val iconLabel = UpdateUtils.getStringRes(R.string.main_state_icon, composer)
                                    val iconSize = SpinnerKt.SpinnerSize
                                    q6.w0_2.a(icon, iconLabel, androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.n(modifier, iconSize), iconSize), null, null, 0.0f, composer, 384, 120)
                                    composer.p(false)
                                }
                            } else {
                                composer.Z(346391990)
                                composer.p(false)
                            }
                        } else {
                            composer.Z(346430902)
                            composer.p(false)
                        }
                        // The message text follows the icon in n1.n_2.d_2 color for every mapped
                        // value, including those that draw no icon.
                        r0.v5_2.b(message, null, n1.n_2.d_2, 0L, null, null, 0L, a3.k_2(3), 0L, 0, false, 0, 0, null, composer, 384, 0, 130554)
                        // The two true closes match the two nodes opened for the card and the
                        // column; the false close ends the group opened for the non-loading case.
                        composer.p(true)
                        composer.p(true)
                        composer.p(false)
                    }
                    composer.Z(920318457)
                    // messages with a finite duration are dismissed by an effect
                    if (value.duration != Float.POSITIVE_INFINITY) {
                        // The effect key is value.key, falling back to the message text, so two
                        // messages with the same text and no key share the same key.
                        var effectKey = value.key
                        if (effectKey == null) {
                            effectKey = message
                        }
                        composer.Z(-1751757734)
                        // The SuspendTask4 effect is rebuilt when the message value or onFinished
                        // changes, and it is built from both of them.
                        val effectChanged = composer.h(value) or composer.f(onFinished)
                        var effect = composer.N()
                        if (effectChanged || effect == empty) {
                            effect = SuspendTask4(value, onFinished, null, 5)
                            composer.k0(effect)
                        }
                        val effectBlock = effect as Function2<Any?, Any?, Any?>
                        composer.p(false)
                        u0.b_2.f(effectBlock, effectKey, composer)
                    }
                    composer.p(false)
                }
            }
            // These closes end the group opened before the null check and then the overlay box
            // node itself.
            composer.p(false)
            composer.p(true)
            return Unit
        }
    // Kind 7 draws the advanced section of the structured config editor; entries from payload feed
    // the front proxy choices and every row writes back through onChange.
    7 -> {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val onChange = callbackValue as (StructuredConfigDraft) -> Unit
            val draft = extraValue as StructuredConfigDraft
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val noneLabel = UpdateUtils.getStringRes(R.string.el_none, composer)
                // frontProxy is li.m_2.l0 of the draft value turned into a String; when that
                // string is empty the none label is shown instead.
                val frontProxy = li.m_2.l0(draft.frontProxy).toString()
                val frontProxyLabel = UpdateUtils.getStringRes(R.string.ef_adv_front_proxy, composer)
                val shownFrontProxy = if (frontProxy.length == 0) noneLabel else frontProxy
                // The choices join the none option, the payload entries and the current front
                // proxy when it is non-empty, then pass through ph.m_2.F. For a draft value "x"
                // and entries ["a"], the inputs are the none option, "a" and "x"; for an empty
                // value only the first two.
                val options = ph.m_2.F(ph.m_2.Z(ph.m_2.Z(PolicyUi.optionList(noneLabel), payloadValue as List<*>), ph.n_2.j(if (frontProxy.length > 0) frontProxy else null)))
                composer.Z(1426130826)
                val frontChanged = composer.f(onChange) or composer.h(draft) or composer.f(noneLabel)
                var onFront = composer.N()
                if (frontChanged || onFront == empty) {
                    // EntryCallback also receives the none label, so the handler has the same
                    // label text that the choice list and the shown value use.
                    onFront = EntryCallback(onChange, draft, noneLabel)
                    composer.k0(onFront)
                }
                val onFrontProxy = onFront as (String) -> Unit
                composer.p(false)
                FormComponents.comboField(frontProxyLabel, shownFrontProxy, options, null, onFrontProxy, composer, 0, 8)
                // A description line follows the combo in the theme color read from r0.a1_2.a,
                // field s, at font size 11.
                r0.v5_2.b(UpdateUtils.getStringRes(R.string.ef_adv_front_proxy_desc, composer), null, (composer.j(r0.a1_2.a) as r0.y0_2).s, ColorPalette.fontSize(11), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                val skipProxyLabel = UpdateUtils.getStringRes(R.string.ef_adv_skip_proxy, composer)
                val skipProxy = draft.skipProxy
                composer.Z(1426143402)
                val skipChanged = composer.f(onChange) or composer.h(draft)
                var onSkip = composer.N()
                if (skipChanged || onSkip == empty) {
                    // CaToggleLambda is built with 0 to 4 for the five rows in order, each with
                    // the same onChange and draft; rows 0 to 2 are cast to String handlers for
                    // text fields and rows 3 and 4 to Boolean handlers for switches.
                    onSkip = CaToggleLambda(0, onChange, draft)
                    composer.k0(onSkip)
                }
                val onSkipProxy = onSkip as (String) -> Unit
                composer.p(false)
                FormComponents.textField(skipProxyLabel, skipProxy, false, onSkipProxy, composer, 0, 4)
                val hijackDnsLabel = UpdateUtils.getStringRes(R.string.ef_adv_hijack_dns, composer)
                val hijackDns = draft.hijackDns
                composer.Z(1426147626)
                val hijackChanged = composer.f(onChange) or composer.h(draft)
                var onHijack = composer.N()
                if (hijackChanged || onHijack == empty) {
                    onHijack = CaToggleLambda(1, onChange, draft)
                    composer.k0(onHijack)
                }
                val onHijackDns = onHijack as (String) -> Unit
                composer.p(false)
                FormComponents.textField(hijackDnsLabel, hijackDns, false, onHijackDns, composer, 0, 4)
                val alwaysRealIpLabel = UpdateUtils.getStringRes(R.string.ef_adv_always_real_ip, composer)
                val alwaysRealIp = draft.alwaysRealIp
                composer.Z(1426152110)
                val realIpChanged = composer.f(onChange) or composer.h(draft)
                var onRealIp = composer.N()
                if (realIpChanged || onRealIp == empty) {
                    onRealIp = CaToggleLambda(2, onChange, draft)
                    composer.k0(onRealIp)
                }
                val onAlwaysRealIp = onRealIp as (String) -> Unit
                composer.p(false)
                FormComponents.textField(alwaysRealIpLabel, alwaysRealIp, false, onAlwaysRealIp, composer, 0, 4)
                val rejectErrorPageLabel = UpdateUtils.getStringRes(R.string.ef_adv_reject_error_page, composer)
                val rejectErrorPage = draft.rejectErrorPage
                composer.Z(1426157015)
                val rejectChanged = composer.f(onChange) or composer.h(draft)
                var onReject = composer.N()
                if (rejectChanged || onReject == empty) {
                    onReject = CaToggleLambda(3, onChange, draft)
                    composer.k0(onReject)
                }
                val onRejectErrorPage = onReject as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(rejectErrorPageLabel, rejectErrorPage, false, onRejectErrorPage, composer, 0, 4)
                val excludeSimpleLabel = UpdateUtils.getStringRes(R.string.ef_adv_exclude_simple_hostnames, composer)
                val excludeSimple = draft.excludeSimpleHostnames
                composer.Z(1426162423)
                val excludeChanged = composer.f(onChange) or composer.h(draft)
                var onExclude = composer.N()
                if (excludeChanged || onExclude == empty) {
                    onExclude = CaToggleLambda(4, onChange, draft)
                    composer.k0(onExclude)
                }
                val onExcludeSimple = onExclude as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(excludeSimpleLabel, excludeSimple, false, onExcludeSimple, composer, 0, 4)
            }
            return Unit
        }
    // Kind 8 draws the general section: log level, IPv6 and a navigation row for proxy auth.
    // Unlike kind 7, the draft is in payload here and extra holds the click action of the
    // navigation row.
    8 -> {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val onChange = callbackValue as (StructuredConfigDraft) -> Unit
            val draft = payloadValue as StructuredConfigDraft
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val logLevelLabel = UpdateUtils.getStringRes(R.string.ef_general_log_level, composer)
                val logLevel = draft.logLevel
                // The level choices are eight fixed strings; the draft's logLevel is passed as the
                // current value as is, without being checked against them.
                val levels = ph.n_2.i(arrayOf("none", "fatal", "warning", "notify", "info", "verbose", "developer", "developing"))
                composer.Z(-268793329)
                val levelChanged = composer.f(onChange) or composer.h(draft)
                var onLevel = composer.N()
                if (levelChanged || onLevel == empty) {
                    // DraftFieldUpdater is given 17 and 18 here, 19 to 23 in kind 9 and 28 and 29
                    // in the Tailscale helper; each number appears once in this class and always
                    // comes with onChange and draft.
                    onLevel = DraftFieldUpdater(17, onChange, draft)
                    composer.k0(onLevel)
                }
                val onLogLevel = onLevel as (String) -> Unit
                composer.p(false)
                FormComponents.selectField(logLevelLabel, logLevel, levels, null, onLogLevel, composer, 384, 8)
                val ipv6Label = UpdateUtils.getStringRes(R.string.ef_general_ipv6_support, composer)
                val ipv6 = draft.ipv6
                composer.Z(-268788106)
                val ipv6Changed = composer.f(onChange) or composer.h(draft)
                var onIpv6 = composer.N()
                if (ipv6Changed || onIpv6 == empty) {
                    onIpv6 = DraftFieldUpdater(18, onChange, draft)
                    composer.k0(onIpv6)
                }
                val onIpv6Toggle = onIpv6 as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(ipv6Label, ipv6, false, onIpv6Toggle, composer, 0, 4)
                val formatArgs = arrayOfNulls<Any>(1)
                // The count comes from parsing draft.proxyAuth with ProxyAuthParser; it both picks
                // the plural form and fills the only format argument, so an empty list gives the
                // plural text for 0.
                val entryCount = ProxyAuthParser.parse(draft.proxyAuth).size
                val proxyAuthLabel = UpdateUtils.getStringRes(R.string.ef_general_proxy_auth, composer)
                formatArgs[0] = entryCount
                // formatArgs.copyOf(1) hands getQuantityString a fresh one-element array holding
                // the count.
                FormComponents.navigationRow(proxyAuthLabel, c7.o_2.e(composer).getQuantityString(R.plurals.ef_count_entry, entryCount, *formatArgs.copyOf(1)), UpdateUtils.getStringRes(R.string.ef_general_proxy_auth_detail, composer), false, false, extraValue as () -> Unit, composer, 0, 24)
            }
            return Unit
        }
    // Kind 9 draws the listener section: HTTP and SOCKS switches with their ports and the allow
    // Wi-Fi switch, all editing the draft in payload, with an optional lock reason in extra.
    9 -> {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val lockReason = extraValue as String?
            val onChange = callbackValue as (StructuredConfigDraft) -> Unit
            val draft = payloadValue as StructuredConfigDraft
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val httpDefaultLabel = UpdateUtils.getStringRes(R.string.ef_general_http_default_on, composer)
                // FormComponents.isOn turns the raw draft values into the switch states for HTTP
                // and SOCKS, while allowWifi is passed directly.
                val httpOn = FormComponents.isOn(draft.httpEnabled)
                // A non-null lockReason locks the three switches through their third argument, but
                // the port fields always get false and stay editable; the reason itself is drawn
                // at the end at font size 12.
                val httpLocked = lockReason != null
                composer.Z(-268767340)
                val httpChanged = composer.f(onChange) or composer.h(draft)
                var onHttp = composer.N()
                if (httpChanged || onHttp == empty) {
                    onHttp = DraftFieldUpdater(19, onChange, draft)
                    composer.k0(onHttp)
                }
                val onHttpToggle = onHttp as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(httpDefaultLabel, httpOn, httpLocked, onHttpToggle, composer, 0, 0)
                val httpPortLabel = UpdateUtils.getStringRes(R.string.ef_general_http_port, composer)
                val httpPort = draft.httpPort
                composer.Z(-268761055)
                val httpPortChanged = composer.f(onChange) or composer.h(draft)
                var onHttpPort = composer.N()
                if (httpPortChanged || onHttpPort == empty) {
                    onHttpPort = DraftFieldUpdater(20, onChange, draft)
                    composer.k0(onHttpPort)
                }
                val onHttpPortChange = onHttpPort as (String) -> Unit
                composer.p(false)
                FormComponents.textField(httpPortLabel, httpPort, false, onHttpPortChange, composer, 0, 4)
                val socksDefaultLabel = UpdateUtils.getStringRes(R.string.ef_general_socks_default_on, composer)
                val socksOn = FormComponents.isOn(draft.socksEnabled)
                val socksLocked = lockReason != null
                composer.Z(-268754443)
                val socksChanged = composer.f(onChange) or composer.h(draft)
                var onSocks = composer.N()
                if (socksChanged || onSocks == empty) {
                    onSocks = DraftFieldUpdater(21, onChange, draft)
                    composer.k0(onSocks)
                }
                val onSocksToggle = onSocks as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(socksDefaultLabel, socksOn, socksLocked, onSocksToggle, composer, 0, 0)
                val socksPortLabel = UpdateUtils.getStringRes(R.string.ef_general_socks_port, composer)
                val socksPort = draft.socksPort
                composer.Z(-268748062)
                val socksPortChanged = composer.f(onChange) or composer.h(draft)
                var onSocksPort = composer.N()
                if (socksPortChanged || onSocksPort == empty) {
                    onSocksPort = DraftFieldUpdater(22, onChange, draft)
                    composer.k0(onSocksPort)
                }
                val onSocksPortChange = onSocksPort as (String) -> Unit
                composer.p(false)
                FormComponents.textField(socksPortLabel, socksPort, false, onSocksPortChange, composer, 0, 4)
                val allowWifiLabel = UpdateUtils.getStringRes(R.string.ef_general_allow_wifi, composer)
                val allowWifi = draft.allowWifi
                val wifiLocked = lockReason != null
                composer.Z(-268737222)
                val wifiChanged = composer.f(onChange) or composer.h(draft)
                var onWifi = composer.N()
                if (wifiChanged || onWifi == empty) {
                    onWifi = DraftFieldUpdater(23, onChange, draft)
                    composer.k0(onWifi)
                }
                val onWifiToggle = onWifi as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(allowWifiLabel, allowWifi, wifiLocked, onWifiToggle, composer, 0, 0)
                if (lockReason != null) {
                    r0.v5_2.b(lockReason, null, (composer.j(r0.a1_2.a) as r0.y0_2).s, ColorPalette.fontSize(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                }
            }
            return Unit
        }
    // Kinds 10 to 14 are drawn by the helpers below, which read the fields directly instead of the
    // local copies made above.
    10 -> return renderTailscaleSection(p1, p2, p3)
    11 -> return renderEntryList(p1, p2, p3)
    12 -> return renderReportList(p1, p2, p3)
    13 -> return renderAnimatedPanel(p1, p2, p3)
    14 -> return renderDnsCacheSection(p1, p2, p3)
    else -> {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val filtered = extraValue as List<*>
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                composer.Z(-1584166397)
                var limit = composer.N()
                if (limit == empty) {
                    // The row limit starts at 80 and lives in a state stored once, so it survives
                    // later calls and is not reset by this code.
                    limit = u0.b_2.t(80)
                    composer.k0(limit)
                }
                val limitState = limit as u0.v0_2
                composer.p(false)
                // The all-connections check comes first: with no connections the plain empty hint
                // is shown even though filtered is empty too, and the filter hint appears only
                // when connections exist but none are in filtered.
                if ((payloadValue as List<*>).isEmpty()) {
                    composer.Z(-1864454995)
                    DashboardComponents.emptyHint(UpdateUtils.getStringRes(R.string.dash_empty_udp_recent, composer), composer, 0)
                    composer.p(false)
                } else if (filtered.isEmpty()) {
                    composer.Z(-1864338931)
                    DashboardComponents.emptyHint(UpdateUtils.getStringRes(R.string.dash_empty_udp_filter, composer), composer, 0)
                    composer.p(false)
                } else {
                    composer.Z(-1864243606)
                    composer.Z(-1584156363)
                    // shown is computed by ph.m_2.i0 from filtered and the current limit, and
                    // every entry in it is drawn by connectionRow with the same handler.
                    val shown = ph.m_2.i0(filtered, (limitState.value as Number).toInt())
                    val onConnection = callbackValue as (Connection2) -> Unit
                    // shown is cast to Iterable<Connection2>, so the list in extra must hold
                    // Connection2 items.
                    for (connection in shown as Iterable<Connection2>) {
                        DashboardComponents.connectionRow(connection, onConnection, composer, 8)
                    }
                    composer.p(false)
                    // The extra button appears only while filtered has more entries than the
                    // limit: 200 entries with limit 80 show it, exactly 80 entries do not.
                    if (filtered.size > (limitState.value as Number).toInt()) {
                        composer.Z(-1584151911)
                        var showMore = composer.N()
                        if (showMore == empty) {
                            // StateSetter is built once over the same limitState, and ComposeBlock
                            // receives filtered, 16 and limitState for the button content.
                            showMore = StateSetter(limitState, 0)
                            composer.k0(showMore)
                        }
                        val onShowMore = showMore as () -> Unit
                        composer.p(false)
                        r0.s3_2.i(onShowMore, null, false, null, null, null, c1.k_2.d(1872320692, ComposeBlock(filtered, 16, limitState), composer), composer, 805306374, 510)
                    }
                    composer.p(false)
                }
            }
            return Unit
        }
}
    }

    /**
     * Draws the Tailscale options: the text values come from the payload map, the two switches
     * from isTruthy on the draft, and every row writes back through onChange together with the
     * draft.
     */
    private fun renderTailscaleSection(p1: Any?, p2: Any?, p3: Any?): Any? {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            // payload must be a Map here; values are looked up by their plain option names such as
            // "hostname" and "exit-dns".
            val options = payload as Map<*, *>
            val onChange = callback as (StructuredConfigDraft) -> Unit
            val draft = extra as StructuredConfigDraft
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val hostnameLabel = UpdateUtils.getStringRes(R.string.el_hostname, composer)
                // Missing or null values fall back to an empty string so the text fields always
                // get a String; a value of another type makes the cast throw.
                val hostnameValue = options["hostname"] as String?
                val hostname = hostnameValue ?: ""
                composer.Z(-1083690928)
                val hostnameChanged = composer.f(onChange) or composer.h(draft)
                var onHostname = composer.N()
                val empty = u0.l_2.a
                // empty is declared again here because the marker in invoke is a local of that
                // method.
                if (hostnameChanged || onHostname == empty) {
                    onHostname = DraftFieldUpdater(28, onChange, draft)
                    composer.k0(onHostname)
                }
                val onHostnameChange = onHostname as (String) -> Unit
                composer.p(false)
                FormComponents.textField(hostnameLabel, hostname, false, onHostnameChange, composer, 0, 4)
                val exitNodeLabel = UpdateUtils.getStringRes(R.string.ef_tailscale_exit_node, composer)
                // exit-node uses the same empty-string fallback as hostname, written as an
                // explicit null check.
                var exitNode = options["exit-node"] as String?
                if (exitNode == null) {
                    exitNode = ""
                }
                composer.Z(-1083684719)
                val exitNodeChanged = composer.f(onChange) or composer.h(draft)
                var onExitNode = composer.N()
                if (exitNodeChanged || onExitNode == empty) {
                    onExitNode = DraftFieldUpdater(29, onChange, draft)
                    composer.k0(onExitNode)
                }
                val onExitNodeChange = onExitNode as (String) -> Unit
                composer.p(false)
                FormComponents.textField(exitNodeLabel, exitNode, false, onExitNodeChange, composer, 0, 4)
                val acceptRoutesLabel = UpdateUtils.getStringRes(R.string.ef_tailscale_accept_routes, composer)
                // The switch states are read with isTruthy from the draft itself, not from the
                // options map used for the text fields.
                val acceptRoutes = isTruthy("accept-routes", draft)
                composer.Z(-1083678133)
                val acceptChanged = composer.f(onChange) or composer.h(draft)
                var onAccept = composer.N()
                if (acceptChanged || onAccept == empty) {
                    // ConfigSetter takes 0 and 1 for the two switches and 2 for exit DNS, whose
                    // handler is cast to a String callback instead.
                    onAccept = ConfigSetter(0, onChange, draft)
                    composer.k0(onAccept)
                }
                val onAcceptRoutes = onAccept as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(acceptRoutesLabel, acceptRoutes, false, onAcceptRoutes, composer, 0, 4)
                val forceDerpLabel = UpdateUtils.getStringRes(R.string.ef_tailscale_force_derp, composer)
                val forceDerp = isTruthy("force-derp", draft)
                composer.Z(-1083670936)
                val derpChanged = composer.f(onChange) or composer.h(draft)
                var onDerp = composer.N()
                if (derpChanged || onDerp == empty) {
                    onDerp = ConfigSetter(1, onChange, draft)
                    composer.k0(onDerp)
                }
                val onForceDerp = onDerp as (Boolean) -> Unit
                composer.p(false)
                FormComponents.switchRow(forceDerpLabel, forceDerp, false, onForceDerp, composer, 0, 4)
                val exitDnsLabel = UpdateUtils.getStringRes(R.string.ef_tailscale_exit_dns, composer)
                val exitDnsValue = options["exit-dns"] as String?
                val exitDns = exitDnsValue ?: ""
                composer.Z(-1083664048)
                val exitDnsChanged = composer.f(onChange) or composer.h(draft)
                var onExitDns = composer.N()
                if (exitDnsChanged || onExitDns == empty) {
                    onExitDns = ConfigSetter(2, onChange, draft)
                    composer.k0(onExitDns)
                }
                val onExitDnsChange = onExitDns as (String) -> Unit
                composer.p(false)
                FormComponents.textField(exitDnsLabel, exitDns, false, onExitDnsChange, composer, 0, 4)
                // A hint text ends the section after all five rows.
                TailscaleScreens.hintText(UpdateUtils.getStringRes(R.string.ef_tailscale_options_hint, composer), composer, 0)
            }
            return Unit
        }

    /**
     * Draws one row with a button per string in payload, plus a note when the list is empty;
     * callback takes the edited list and extra holds the draft.
     */
    private fun renderEntryList(p1: Any?, p2: Any?, p3: Any?): Any? {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val entries = payload as ArrayList<*>
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                composer.Z(1667194404)
                // The empty note is drawn in its own group before the loop, which then draws
                // nothing for an empty list.
                if (entries.isEmpty()) {
                    r0.v5_2.b(UpdateUtils.getStringRes(R.string.ef_wg_empty, composer), null, (composer.j(r0.a1_2.a) as r0.y0_2).s, ColorPalette.fontSize(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                }
                composer.p(false)
                val onChange = callback as (List<String>) -> Unit
                val draft = extra as StructuredConfigDraft
                val size = entries.size
                var index = 0
                var position = 0
                // position walks the ArrayList by index and index counts rows; both start at 0 and
                // rise together, so index is the position of the current entry.
                while (position < size) {
                    val item = entries[position]
                    position++
                    val nextIndex = index + 1
                    // index overflow guard
                    if (index < 0) {
                        ph.n_2.n()
                    }
                    // Every entry must be a String; the cast throws for any other item.
                    val entry = item as String
                    // lines starting with "[" are section headers
                    val isHeader = li.t_2.o(li.m_2.l0(entry).toString(), "[", false)
                    val fillWidth = androidx.compose.foundation.layout.c_2.a
                    val centerVertically = g1.c_2.l
                    val rowPolicy = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
                    val hashCode = composer.S.hashCode()
                    val localMap = composer.l()
                    val rowModifier = g1.a_2.c(fillWidth, composer)
                    val nodeFactory = e2.j.b
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.x(e2.j.f, rowPolicy, composer)
                    u0.b_2.x(e2.j.e, localMap, composer)
                    val setHash = e2.j.g
                    if (composer.R || composer.N() != hashCode) {
                        q3.j.w(hashCode, composer, hashCode, setHash)
                    }
                    u0.b_2.x(e2.j.d, rowModifier, composer)
                    val textColor: Long
                    // Headers use color field a, weight t2.k_2.f and size 13; other entries use
                    // color field q, weight t2.k_2.c and size 12.
                    if (isHeader) {
                        composer.Z(1857473604)
                        textColor = (composer.j(r0.a1_2.a) as r0.y0_2).a
                    } else {
                        composer.Z(1857474854)
                        textColor = (composer.j(r0.a1_2.a) as r0.y0_2).q
                    }
                    composer.p(false)
                    val fontWeight = if (isHeader) t2.k_2.f else t2.k_2.c
                    if (!(1.0f > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    // LayoutWeightElement(1.0f, true) gives the text weight 1 with fill, so it
                    // takes the row width not used by the button after it.
                    r0.v5_2.b(entry, LayoutWeightElement(1.0f, true), textColor, if (isHeader) ColorPalette.fontSize(13) else ColorPalette.fontSize(12), fontWeight, null, 0L, null, 0L, 2, false, 2, 0, null, composer, 0, 3120, 120784)
                    composer.Z(1857487262)
                    // The index is one of the four tested inputs, so each EntryIndexAction is tied
                    // to the entry's position as well as to the list, the draft and onChange.
                    val changed = composer.f(onChange) or composer.h(draft) or composer.h(entries) or composer.d(index)
                    var onEntry = composer.N()
                    if (changed || onEntry == u0.l_2.a) {
                        onEntry = EntryIndexAction(onChange, draft, entries, index)
                        composer.k0(onEntry)
                    }
                    val onEntryClick = onEntry as () -> Unit
                    composer.p(false)
                    r0.s3_2.i(onEntryClick, null, false, null, null, null, EditorComposables.entryButtonContent, composer, 805306368, 510)
                    composer.p(true)
                    index = nextIndex
                }
            }
            return Unit
        }

    /**
     * Draws the reports in payload inside the padding passed as p1; extra holds the selected id
     * and callback the select handler.
     */
    private fun renderReportList(p1: Any?, p2: Any?, p3: Any?): Any? {
            val padding = p1 as z.y0_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            val onSelect = callback as (String) -> Unit
            val selectedId = extra as String
            val reports = payload as List<*>
            // The flags update and the skip test are merged into one expression: bit 4 or 2 comes
            // from composer.f(padding) only when the bits masked by 6 are clear, and drawing is
            // skipped for a masked 0x13 value of 18 when composer.C() is true.
            if (((if ((flags and 6) == 0) flags or (if (composer.f(padding)) 4 else 2) else flags) and 0x13) == 18 && composer.C()) {
                composer.T()
            } else {
                composer.Z(-1565555682)
                // An empty list shows the cfg_error_report_empty text in a full-size box inside
                // the padding instead of the list.
                if (reports.isEmpty()) {
                    val boxModifier = androidx.compose.foundation.layout.b_2.h(androidx.compose.foundation.layout.c_2.b, padding)
                    val boxPolicy = z.o_2.d(g1.c_2.e, false)
                    val hashCode = composer.S.hashCode()
                    val localMap = composer.l()
                    val materialized = g1.a_2.c(boxModifier, composer)
                    val nodeFactory = e2.j.b
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.x(e2.j.f, boxPolicy, composer)
                    u0.b_2.x(e2.j.e, localMap, composer)
                    val setHash = e2.j.g
                    if (composer.R || composer.N() != hashCode) {
                        q3.j.w(hashCode, composer, hashCode, setHash)
                    }
                    u0.b_2.x(e2.j.d, materialized, composer)
                    r0.v5_2.b(UpdateUtils.getStringRes(R.string.cfg_error_report_empty, composer), null, (composer.j(r0.a1_2.a) as r0.y0_2).s, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131066)
                    composer.p(true)
                    composer.p(false)
                } else {
                    // The group opened before the empty check is closed in both branches: after
                    // the box in the empty case, and before the list here.
                    composer.p(false)
                    val listModifier = androidx.compose.foundation.layout.b_2.h(androidx.compose.foundation.layout.c_2.b, padding)
                    val arrangement = z.k_2.a
                    val spacing = z.h_2(8f)
                    val inset = 12f
                    // The list gets an inset of 12 on every side and a spacing of 8 between items.
                    val contentPadding = z.z0_2(inset, inset, inset, inset)
                    composer.Z(-1565534819)
                    val changed = composer.f(selectedId) or composer.h(reports) or composer.f(onSelect)
                    var content = composer.N()
                    if (changed || content == u0.l_2.a) {
                        // EntryCallback here receives the reports, the selected id and onSelect,
                        // and is rebuilt when any of the three changes.
                        content = EntryCallback(reports, selectedId, onSelect)
                        composer.k0(content)
                    }
                    val listContent = content as Function1<Any?, Unit>
                    composer.p(false)
                    // FocusNavigation.lazyList receives the modifier, the content padding, the
                    // spacing and the item builder.
                    FocusNavigation.lazyList(listModifier, null, contentPadding, spacing, null, null, false, null, listContent, composer, 24960, 490)
                }
            }
            return Unit
        }

    /**
     * Wraps the content lambda from p1 in a box that animates alpha from 0 and scale from 0.8,
     * with a semantics label from callback; extra holds the host state handed to the
     * end-of-animation action.
     */
    private fun renderAnimatedPanel(p1: Any?, p2: Any?, p3: Any?): Any? {
            val content = p1 as Function2<u0.p_2, Int, Unit>
            val composer = p2 as u0.p_2
            var flags = (p3 as Number).toInt()
            val label = callback as String
            val hostState = extra as l0.z_2
            if ((flags and 6) == 0) {
                flags = flags or (if (composer.h(content)) 4 else 2)
            }
            // composer.Q gets flags and 1 plus whether the masked 0x13 value differs from 18; when
            // it returns false only composer.T() runs.
            if (composer.Q(flags and 1, (flags and 0x13) != 18)) {
                val items = payload as ArrayList<*>
                // Only non-null entries of payload are counted; nulls are dropped from
                // visibleItems.
                val visibleItems = ArrayList<Any?>(items.size)
                val size = items.size
                for (i in 0 until size) {
                    val item = items[i]
                    if (item != null) {
                        visibleItems.add(item)
                    }
                }
                // start delayed when more than one item is visible
                val delay: Int = if (visibleItems.size != 1) 75 else 0
                val alphaEasing = t.x_2.d
                // Alpha and scale use specs built the same way from 150 and this delay, differing
                // only in easing, so both start together.
                val alphaSpec = t.l1_2(150, delay, alphaEasing)
                val dismissChanged = composer.h(null) or composer.h(hostState)
                var dismiss = composer.N()
                val empty = u0.l_2.a
                if (dismissChanged || dismiss == empty) {
                    // e1.x_2(5, hostState) is rebuilt when hostState changes and is passed as
                    // onAnimationEnd into the alpha effect only; the scale effect gets no end
                    // action.
                    dismiss = e1.x_2(5, hostState)
                    composer.k0(dismiss)
                }
                val onAnimationEnd = dismiss as () -> Unit
                var alpha = composer.N()
                if (alpha == empty) {
                    alpha = t.d.a(0.0f)
                    composer.k0(alpha)
                }
                val alphaAnim = alpha as t.c_2
                // The effect key is the constant true, so it is the same on every call; the
                // effects themselves are rebuilt only when their tested inputs change.
                val effectKey = true
                val alphaChanged = composer.h(alphaAnim) or composer.g(true) or composer.h(alphaSpec) or composer.f(onAnimationEnd)
                val cachedAlphaEffect = composer.N()
                val alphaAnimatable: t.c_2
                val alphaEffect: Any?
                if (!alphaChanged && cachedAlphaEffect != empty) {
                    alphaAnimatable = alphaAnim
                    alphaEffect = cachedAlphaEffect
                } else {
                    alphaAnimatable = alphaAnim
                    alphaEffect = SuspendTaskContinuation(alphaAnimatable, alphaSpec, onAnimationEnd, null, 24)
                    composer.k0(alphaEffect)
                }
                u0.b_2.f(alphaEffect as Function2<Any?, Any?, Any?>, effectKey, composer)
                val alphaState = alphaAnimatable.c
                val scaleEasing = t.x_2.a
                val scaleSpec = t.l1_2(150, delay, scaleEasing)
                var scale = composer.N()
                if (scale == empty) {
                    scale = t.d.a(0.8f)
                    composer.k0(scale)
                }
                val scaleAnimatable = scale as t.c_2
                val scaleChanged = composer.h(scaleAnimatable) or composer.g(true) or composer.h(scaleSpec)
                var scaleEffect = composer.N()
                if (scaleChanged || scaleEffect == empty) {
                    scaleEffect = SuspendTask4(scaleAnimatable, scaleSpec, null, 24)
                    composer.k0(scaleEffect)
                }
                u0.b_2.f(scaleEffect as Function2<Any?, Any?, Any?>, effectKey, composer)
                val scaleState = scaleAnimatable.c
                // Both scale axes read the same animated value, and alpha is read from its own
                // animatable; all three feed the graphics layer on each call.
                val scaleX = (scaleState.b.value as Number).toFloat()
                val scaleY = (scaleState.b.value as Number).toFloat()
                val alphaValue = (alphaState.b.value as Number).toFloat()
                val layerModifier = androidx.compose.ui.graphics.a_2.b(g1.o_2.a, scaleX, scaleY, alphaValue, 0.0f, null, false, 131064)
                val semanticsChanged = composer.g(true) or composer.f(label) or composer.h(null)
                var semantics = composer.N()
                if (semanticsChanged || semantics == empty) {
                    // StringSemantics gets the label and 7 and is rebuilt only when the label
                    // changes.
                    semantics = StringSemantics(label, 7)
                    composer.k0(semantics)
                }
                val semanticsModifier = m2.k_2.a(layerModifier, false, semantics as Function1<Any?, Unit>)
                val boxPolicy = z.o_2.d(g1.c_2.a, false)
                val hashCode = composer.S.hashCode()
                val localMap = composer.l()
                val materialized = g1.a_2.c(semanticsModifier, composer)
                val nodeFactory = e2.j.b
                composer.d0()
                if (composer.R) {
                    composer.k(nodeFactory)
                } else {
                    composer.n0()
                }
                u0.b_2.x(e2.j.f, boxPolicy, composer)
                u0.b_2.x(e2.j.e, localMap, composer)
                val setHash = e2.j.g
                if (composer.R || composer.N() != hashCode) {
                    q3.j.w(hashCode, composer, hashCode, setHash)
                }
                u0.b_2.x(e2.j.d, materialized, composer)
                // The content is drawn inside the box with flags masked by 0xe, the bits derived
                // from composer.h(content) above.
                content.invoke(composer, flags and 0xe)
                composer.p(true)
            } else {
                composer.T()
            }
            return Unit
        }

    /**
     * Draws the DNS cache entries of the snapshot in payload, with the dash_empty_dns_cache text
     * for an empty cache.
     */
    private fun renderDnsCacheSection(p1: Any?, p2: Any?, p3: Any?): Any? {
            val scope = p1 as z.t_2
            val composer = p2 as u0.p_2
            val flags = (p3 as Number).toInt()
            if ((flags and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val entries = (payload as DashboardSnapshot).dnsCache
                val emptyText = UpdateUtils.getStringRes(R.string.dash_empty_dns_cache, composer)
                composer.Z(-1775055879)
                val selectionState = extra as u0.v0_2
                var onItem = composer.N()
                if (onItem == u0.l_2.a) {
                    // SectionTypeAction wraps the selection state from extra with 5 and is built
                    // once, since only the empty marker is tested; callback is passed separately
                    // as a String handler.
                    onItem = SectionTypeAction(selectionState, 5)
                    composer.k0(onItem)
                }
                val onItemClick = onItem as Function1<Any?, Unit>
                composer.p(false)
                DashboardComponents.dnsCacheList(entries, emptyText, onItemClick, callback as (String) -> Unit, composer, 384, 0)
            }
            return Unit
        }
}
