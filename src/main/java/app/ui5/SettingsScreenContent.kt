/*
 * Builds the settings screen for AboutActivity and picks one of two layouts from the Boolean
 * passed as targetState. When it is true, only a dismiss action and the activity's LanguageSection
 * are emitted. When it is false, five nested containers are started in turn: a full-size
 * background root, a padded column, a top bar row, a header card and a footer column, with the
 * settings groups placed in the column between the card and the footer. The constructor's u0.v0_2
 * fields carry the state, and the groups, the dialogs and the action objects all read the same
 * fields. Each action object is reused across calls unless composer.N() returns the empty marker
 * or a check on its inputs returns true.
 */
package app.ui5

import androidx.compose.foundation.layout.FillElement
import app.components.OverlayHost
import app.ui2.SectionContent
import app.entries.EntryList
import app.entries.ListEntry
import app.sections.AboutSectionContent
import app.settings.SettingsSectionLambda
import app.tunnel.NavigationAction
import app.tunnel.StateAction
import app.update.UpdateInfo
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.ActivityStateAction
import com.CalreZa.KLNEKit.Tunnel.ActivityAction
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import java.util.ArrayList

/**
 * Stores every state field and collaborator as a public JVM field, and invoke reads them on each
 * call. Three u0.v0_2 pairs drive the dialogs: notificationState with visibleState, countState
 * with portInputVisible, and updateState with sheetVisible.
 */
class SettingsScreenContent(
    @JvmField val dismissState: u0.v0_2,
    @JvmField val activity: AboutActivity,
    @JvmField val securityFlags: zf.e_2,
    @JvmField val navigator: b.h0_2,
    @JvmField val toggleState: u0.v0_2,
    @JvmField val routingState: u0.v0_2,
    @JvmField val vpnRouting: u0.v0_2,
    @JvmField val routingOptionState: u0.v0_2,
    @JvmField val routingTargetState: u0.v0_2,
    @JvmField val routingExtraState: u0.v0_2,
    @JvmField val systemState: u0.v0_2,
    @JvmField val systemOptionState: u0.v0_2,
    @JvmField val notificationState: u0.v0_2,
    @JvmField val visibleState: u0.v0_2,
    @JvmField val dataSecurityHandler: xf.b_2,
    @JvmField val countState: u0.v0_2,
    @JvmField val portInputVisible: u0.v0_2,
    @JvmField val dataSecurityState: u0.v0_2,
    @JvmField val diagnoseState: u0.v0_2,
    @JvmField val updateState: u0.v0_2,
    @JvmField val aboutStatus: u0.v0_2,
    @JvmField val sheetVisible: u0.v0_2,
) : ci.g_2<Any?, Any?, Any?, Any?, Any?> {
    /**
     * scope and changed are never read, so the output depends only on targetState and the stored
     * fields.
     */
    override fun invoke(
        scope: Any?,
        targetState: Any?,
        composer: Any?,
        changed: Any?
    ): Any? {
        // The cast throws for null or any non-Boolean value, so callers must pass true or false.
        val showTarget = targetState as Boolean
        val composer = composer as u0.p_2
        // Every composer.N() result below is compared by identity with this marker, and a match
        // makes the block build a fresh action and pass it to k0.
        val empty = u0.l_2.a
        if (showTarget) {
            composer.Z(1877347890)
            composer.Z(-1324912643)
            // A new StateAction is built only when composer.f(dismissState) returns true or the
            // value from N() is the empty marker; otherwise the earlier object is reused as the
            // same instance.
            val dismissChanged = composer.f(dismissState)
            var dismissValue = composer.N()
            if (dismissChanged || dismissValue === empty) {
                dismissValue = StateAction(dismissState, 15)
                composer.k0(dismissValue)
            }
            val onDismiss = dismissValue as ci.a_2
            composer.p(false)
            // Receives the dismiss action with the fixed arguments 0, 1 and false, while the
            // language section below gets a second StateAction over the same dismissState with a
            // different trailing number.
            b9.o7_2.a(0, 1, onDismiss, composer, false)
            composer.Z(-1324909891)
            val languageChanged = composer.f(dismissState)
            var languageValue = composer.N()
            if (languageChanged || languageValue === empty) {
                languageValue = StateAction(dismissState, 17)
                composer.k0(languageValue)
            }
            val onLanguage = languageValue as ci.a_2
            composer.p(false)
            // The true branch shows only the activity's own LanguageSection and none of the page
            // built in the else branch.
            activity.LanguageSection(onLanguage, composer, 0)
            composer.p(false)
        } else {
            composer.Z(1878354305)
            // The same fill element is the base of both the root background and the column below.
            val fillMaxSize: FillElement = androidx.compose.foundation.layout.d.c
            val backgroundColor = r0.t3_2.l(composer).n
            val rectangleShape: h9.b0_2 = n1.d0_2.a
            val rootModifier = androidx.compose.foundation.a_2.b(fillMaxSize, backgroundColor, rectangleShape)
            val rootPolicy = z.o_2.d(g1.c_2.a, false)
            // A hash of composer.S is taken before each container starts, and q.f0_2.v is called
            // only when composer.R holds or composer.N() differs from that hash; every container
            // repeats this check.
            val rootHash = java.lang.Long.hashCode(composer.S)
            val rootLocals = composer.l()
            val rootMaterialized = g1.a_2.c(rootModifier, composer)
            val nodeFactory = e2.j.b
            // Whether composer.R holds decides between passing nodeFactory to k and calling n0,
            // and this d0/R/k/n0 sequence is repeated for all five containers.
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            // The four e2.j setters are read once here and reused by every later container, always
            // applied as policy, locals, hash and then modifier.
            val setMeasurePolicy = e2.j.f
            u0.b_2.z(setMeasurePolicy, rootPolicy, composer)
            val setLocals = e2.j.e
            u0.b_2.z(setLocals, rootLocals, composer)
            val setHash = e2.j.g
            if (composer.R || composer.N() != rootHash) {
                q.f0_2.v(rootHash, composer, rootHash, setHash)
            }
            val setModifier = e2.j.d
            u0.b_2.z(setModifier, rootMaterialized, composer)

            // Scrollable column holding the whole settings page
            val columnBase = z.d.n(fillMaxSize)
            // A side padding of 8 is applied to both sides of the column and again to the left and
            // right of the footer.
            val horizontalPadding = 8f
            val columnModifier = b9.w_2.c(
                androidx.compose.foundation.layout.c_2.l(columnBase, horizontalPadding, 0.0f, 2),
                b9.w_2.b(composer),
                true
            )
            // The footer column reuses this vertical arrangement.
            val verticalArrangement = z.k_2.c
            val columnPolicy = z.q_2.a(verticalArrangement, g1.c_2.n, composer, 0)
            val columnHash = java.lang.Long.hashCode(composer.S)
            val columnLocals = composer.l()
            val columnMaterialized = g1.a_2.c(columnModifier, composer)
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(setMeasurePolicy, columnPolicy, composer)
            u0.b_2.z(setLocals, columnLocals, composer)
            if (composer.R || composer.N() != columnHash) {
                q.f0_2.v(columnHash, composer, columnHash, setHash)
            }
            u0.b_2.z(setModifier, columnMaterialized, composer)

            // Top bar row with back button and title
            val modifier = g1.o_2.a
            // Full width at fraction 1.0 with a fixed height of 56 for the row holding the back
            // button and title.
            val topBarModifier = androidx.compose.foundation.layout.d.e(
                androidx.compose.foundation.layout.d.c(modifier, 1.0f), 56f
            )
            val centerVertically: g1.i = g1.c_2.l
            val topBarPolicy = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
            val topBarHash = java.lang.Long.hashCode(composer.S)
            val topBarLocals = composer.l()
            val topBarMaterialized = g1.a_2.c(topBarModifier, composer)
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(setMeasurePolicy, topBarPolicy, composer)
            u0.b_2.z(setLocals, topBarLocals, composer)
            if (composer.R || composer.N() != topBarHash) {
                q.f0_2.v(topBarHash, composer, topBarHash, setHash)
            }
            u0.b_2.z(setModifier, topBarMaterialized, composer)
            composer.Z(1028943050)
            // This action depends on composer.h(navigator) instead of an f check, and a new
            // NavigationAction is built only when that returns true or N() gives the empty marker.
            val backChanged = composer.h(navigator)
            var backValue = composer.N()
            if (backChanged || backValue === empty) {
                backValue = NavigationAction(navigator, 3)
                composer.k0(backValue)
            }
            val onBack = backValue as ci.a_2
            composer.p(false)
            r0.t3_2.f(onBack, null, false, null, SettingsSingletons.backIcon, composer, 196608)
            // The title is 24 in size with titleWeight, and the app name in the header card reuses
            // that weight.
            val title = b9.r_2.b(R.string.set_title, composer)
            val titleColor = r0.t3_2.l(composer).o
            val titleSize = b9.a7_2.f(24)
            val titleWeight = t2.k_2.f
            r0.x5_2.b(
                title, androidx.compose.foundation.layout.c_2.n(modifier, 4f, 0.0f, 0.0f, 0.0f, 14), titleColor,
                titleSize, titleWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199728, 0, 131024
            )
            // Comes right after the top bar's button and title and before the first 12-unit
            // spacer.
            composer.p(true)
            // The gap of 12 is used three times: after the top bar, between the version line and
            // the tagline, and after the header card.
            val spacing = 12f
            z.d.d(androidx.compose.foundation.layout.d.e(modifier, spacing), composer)

            // App header card
            val cardBackground = androidx.compose.foundation.a_2.b(
                b9.n_2.a(androidx.compose.foundation.layout.d.c(modifier, 1.0f), f0.e_2.a(30)),
                r0.t3_2.l(composer).p,
                rectangleShape
            )
            // Card padding is 20 on the left and right, 26 on top and 24 at the bottom.
            val cardSidePadding = 20f
            val cardModifier = androidx.compose.foundation.layout.c_2.m(
                cardBackground, cardSidePadding, 26f, cardSidePadding, 24f
            )
            val centerHorizontally: g1.h_2 = g1.c_2.p
            val cardPolicy = z.q_2.a(z.k_2.e, centerHorizontally, composer, 54)
            val cardHash = java.lang.Long.hashCode(composer.S)
            val cardLocals = composer.l()
            val cardMaterialized = g1.a_2.c(cardModifier, composer)
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(setMeasurePolicy, cardPolicy, composer)
            u0.b_2.z(setLocals, cardLocals, composer)
            if (composer.R || composer.N() != cardHash) {
                q.f0_2.v(cardHash, composer, cardHash, setHash)
            }
            u0.b_2.z(setModifier, cardMaterialized, composer)
            val icon = b9.p_2.c(R.drawable.playstore_icon, 0, composer)
            val iconDescription = b9.r_2.b(R.string.set_app_icon, composer)
            val iconSizeModifier = androidx.compose.foundation.layout.d.k(modifier, 96f)
            // The icon is 96 square with this 28 radius, and the footer later reuses the same 28
            // as its bottom padding.
            val cornerRadius = 28f
            b9.v_2.b(
                icon, iconDescription, b9.n_2.a(iconSizeModifier, f0.e_2.a(cornerRadius)), null, c2.i.a, 0.0f,
                null, composer, 24576, 104
            )
            z.d.d(androidx.compose.foundation.layout.d.e(modifier, 16f), composer)
            r0.x5_2.b(
                b9.r_2.b(R.string.set_app_name_beta, composer), null, r0.t3_2.l(composer).q_3, b9.a7_2.f(24),
                titleWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026
            )
            z.d.d(androidx.compose.foundation.layout.d.e(modifier, 6f), composer)
            r0.x5_2.b(
                "0.6.0 Build 95", null, r0.t3_2.l(composer).s, b9.a7_2.f(13), null, null, 0L, null, 0L, 0, false,
                0, 0, null, composer, 3072, 0, 131058
            )
            z.d.d(androidx.compose.foundation.layout.d.e(modifier, spacing), composer)
            r0.x5_2.b(
                b9.r_2.b(R.string.set_app_tagline, composer), null, r0.t3_2.l(composer).s, b9.a7_2.f(13), null,
                null, 0L, a3.k_2(3), 0L, 0, false, 0, 0, null, composer, 3072, 0, 130546
            )
            // Follows the icon, name, version line and tagline, the four children of the header
            // card.
            composer.p(true)
            z.d.d(androidx.compose.foundation.layout.d.e(modifier, spacing), composer)

            // Settings groups
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_license, composer), null,
                c1.k_2.d(-863404837, BlockCallable(activity, 1), composer), composer, 384, 2
            )
            // SettingsGroupContent2 serves two groups: kind 0 gets dismissState and toggleState
            // here, kind 1 gets systemState and systemOptionState below, and both get
            // securityFlags.
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_general, composer), null,
                c1.k_2.d(
                    1115800068,
                    SettingsGroupContent2(0, activity, dismissState, toggleState, securityFlags),
                    composer
                ),
                composer, 384, 2
            )
            // All five routing fields go to this one group together with securityFlags.
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_vpn_routing, composer), null,
                c1.k_2.d(
                    -1549201373,
                    SectionLambda(
                        activity, securityFlags, routingState, vpnRouting, routingOptionState,
                        routingTargetState, routingExtraState
                    ),
                    composer
                ),
                composer, 384, 2
            )
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_system_integration, composer), null,
                c1.k_2.d(
                    80764482,
                    SettingsGroupContent2(1, activity, systemState, systemOptionState, securityFlags),
                    composer
                ),
                composer, 384, 2
            )
            // notificationState and visibleState here are the same pair that later gates and fills
            // the list dialog.
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_notifications_widgets, composer), null,
                c1.k_2.d(1710730337, SectionContent(activity, notificationState, visibleState, 15), composer),
                composer, 384, 2
            )
            // countState and portInputVisible passed here are read again by the port input dialog
            // further down.
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_data_security, composer), null,
                c1.k_2.d(
                    -954271104,
                    SettingsSectionLambda(
                        activity, dataSecurityHandler, securityFlags, countState, portInputVisible,
                        dataSecurityState
                    ),
                    composer
                ),
                composer, 384, 2
            )
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_maintenance, composer), null,
                c1.k_2.d(675694751, BlockCallable(activity, 2), composer), composer, 384, 2
            )
            // diagnoseState is shared with the diagnose dialog built after the footer.
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_diagnose, composer), null,
                c1.k_2.d(-1989306690, InternalWriteTask(activity, diagnoseState, 1), composer), composer, 384, 2
            )
            composer.Z(1707086445)
            composer.p(false)
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_help, composer), null,
                c1.k_2.d(-359340835, BlockCallable(activity, 0), composer), composer, 384, 2
            )
            // updateState and sheetVisible go to the about section and are also the two fields the
            // update dialog checks before it is shown.
            b9.z_2.d(
                b9.r_2.b(R.string.set_group_about, composer), null,
                c1.k_2.d(
                    1270625020,
                    AboutSectionContent(activity, updateState, aboutStatus, sheetVisible),
                    composer
                ),
                composer, 384, 2
            )

            // Footer
            val footerModifier = androidx.compose.foundation.layout.c_2.m(
                androidx.compose.foundation.layout.d.c(modifier, 1.0f), horizontalPadding, 18f, horizontalPadding,
                cornerRadius
            )
            // The footer modifier gives full width, 8 on the sides, 18 on top and 28 at the
            // bottom, and this policy centres the footer texts horizontally.
            val footerPolicy = z.q_2.a(verticalArrangement, centerHorizontally, composer, 48)
            val footerHash = java.lang.Long.hashCode(composer.S)
            val footerLocals = composer.l()
            val footerMaterialized = g1.a_2.c(footerModifier, composer)
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            u0.b_2.z(setMeasurePolicy, footerPolicy, composer)
            u0.b_2.z(setLocals, footerLocals, composer)
            if (composer.R || composer.N() != footerHash) {
                q.f0_2.v(footerHash, composer, footerHash, setHash)
            }
            u0.b_2.z(setModifier, footerMaterialized, composer)
            val poweredBy = b9.r_2.b(R.string.set_footer_powered, composer)
            val footerColor = r0.t3_2.l(composer).s
            val footerSize = b9.a7_2.f(12)
            // Both footer texts use size 12, the theme's s colour and a3.k_2(3), the same as the
            // tagline.
            val footerAlign = a3.k_2(3)
            r0.x5_2.b(
                poweredBy, null, footerColor, footerSize, null, null, 0L, footerAlign, 0L, 0, false, 0, 0, null,
                composer, 3072, 0, 130546
            )
            z.d.d(androidx.compose.foundation.layout.d.e(modifier, 5f), composer)
            r0.x5_2.b(
                b9.r_2.b(R.string.set_footer_copyright, composer), null, r0.t3_2.l(composer).s, b9.a7_2.f(12),
                null, null, 0L, a3.k_2(3), 0L, 0, false, 0, 0, null, composer, 3072, 0, 130546
            )
            // The first call follows the footer's texts and the second follows the column's
            // children, so the dialogs below come after the column.
            composer.p(true)
            composer.p(true)

            // Update dialog, only while an update is set and the sheet is visible
            composer.Z(-867105645)
            // The dialog needs both conditions. For example, with an update set but sheetVisible
            // false, update is cleared to null and nothing is built.
            var update = updateState.value as UpdateInfo?
            var onSkip: ci.a_2? = null
            if (update == null || !(sheetVisible.value as Boolean)) {
                update = null
            }
            if (update != null) {
                composer.Z(1707308637)
                // The code uses or instead of ||, so both h(activity) and f(update) run on every
                // call, and the confirm action is rebuilt when either returns true.
                val confirmChanged = composer.h(activity) or composer.f(update)
                var confirmValue = composer.N()
                if (confirmChanged || confirmValue === empty) {
                    confirmValue = ActivityAction(activity, update, sheetVisible, 16)
                    composer.k0(confirmValue)
                }
                val onConfirm = confirmValue as ci.a_2
                composer.p(false)
                composer.Z(-867086701)
                // For a mandatory update this block is skipped and onSkip stays null. Otherwise
                // the skip action also receives updateState, which the confirm action does not.
                if (!update.mandatory) {
                    composer.Z(1707319652)
                    val skipChanged = composer.h(activity) or composer.f(update)
                    var skipValue = composer.N()
                    if (skipChanged || skipValue === empty) {
                        val skipAction = ActivityStateAction(activity, update, sheetVisible, updateState, 17)
                        composer.k0(skipAction)
                        skipValue = skipAction
                    }
                    onSkip = skipValue as ci.a_2
                    composer.p(false)
                }
                // The close action captures only sheetVisible, so it is built only when the empty
                // marker comes back and never because of a check on inputs.
                var closeValue = q.f0_2.j(1707330331, composer, false)
                if (closeValue === empty) {
                    closeValue = StateAction(sheetVisible, 18)
                    composer.k0(closeValue)
                }
                val onClose = closeValue as ci.a_2
                composer.p(false)
                // onSkip may be null here, while the confirm and close actions always hold
                // objects.
                b9.g8_2.q(update, onConfirm, onSkip, onClose, composer, 197040)
            }
            // The Boolean from vj.d.f with visibleState gates this dialog, and the same call with
            // diagnoseState and portInputVisible gates the next two, so any combination of the
            // three can appear in one call.
            if (vj.d.f(composer, false, -867066925, visibleState) as Boolean) {
                // The labels keep the order of the parsed entries. For example, three entries give
                // a three-item labels list, and the raw string is also passed on as the current
                // value.
                val entries = EntryList.parse(notificationState.value as String)
                val labels = ArrayList<Any?>(oh.o_2.n(entries, 10))
                val size = entries.size
                var index = 0
                // Each entry is read once by index and cast to ListEntry, so an element of any
                // other type would throw here.
                while (index < size) {
                    val entry = entries.get(index)
                    index++
                    labels.add((entry as ListEntry).label)
                }
                val currentValue = notificationState.value as String
                composer.Z(-867058175)
                var closeValue = composer.N()
                // No input check guards this action, because it captures only visibleState.
                if (closeValue === empty) {
                    closeValue = StateAction(visibleState, 13)
                    composer.k0(closeValue)
                }
                val onClose = closeValue as ci.a_2
                composer.p(false)
                composer.Z(-867055503)
                // Uses or, so both checks run. DetailEntry kind 0 binds notificationState and
                // visibleState, the pair behind this list.
                val selectChanged = composer.h(securityFlags) or composer.h(activity)
                var selectValue = composer.N()
                if (selectChanged || selectValue === empty) {
                    val entry = DetailEntry(0, activity, notificationState, visibleState, securityFlags)
                    composer.k0(entry)
                    selectValue = entry
                }
                val onSelect = selectValue as ci.c_2
                composer.p(false)
                activity.ListSection(384, onClose, onSelect, currentValue, labels, composer)
            }
            if (vj.d.f(composer, false, -867042452, diagnoseState) as Boolean) {
                composer.Z(-867039036)
                var closeValue = composer.N()
                if (closeValue === empty) {
                    closeValue = StateAction(diagnoseState, 14)
                    composer.k0(closeValue)
                }
                val onClose = closeValue as ci.a_2
                composer.p(false)
                composer.Z(-867036424)
                // Only h(activity) is checked, so a change to diagnoseState's value never causes
                // the OptionStringAppender to be rebuilt.
                val confirmChanged = composer.h(activity)
                var confirmValue = composer.N()
                if (confirmChanged || confirmValue === empty) {
                    confirmValue = OptionStringAppender(activity, diagnoseState, 1)
                    composer.k0(confirmValue)
                }
                val onConfirm = confirmValue as ci.a_2
                composer.p(false)
                activity.TopBar(onClose, onConfirm, composer, 6)
            }
            if (vj.d.f(composer, false, -867028834, portInputVisible) as Boolean) {
                // countState may hold any Number, and toInt truncates it. For example, 1080.9
                // becomes 1080, and a Long above Int.MAX_VALUE keeps only its low 32 bits.
                val port = (countState.value as Number).toInt()
                composer.Z(-867023610)
                var closeValue = composer.N()
                if (closeValue === empty) {
                    closeValue = StateAction(portInputVisible, 16)
                    composer.k0(closeValue)
                }
                val onClose = closeValue as ci.a_2
                composer.p(false)
                composer.Z(-867020822)
                // DetailEntry kind 1 binds countState and portInputVisible, the same pair read for
                // this dialog.
                val submitChanged = composer.h(securityFlags) or composer.h(activity)
                var submitValue = composer.N()
                if (submitChanged || submitValue === empty) {
                    val entry = DetailEntry(1, activity, countState, portInputVisible, securityFlags)
                    composer.k0(entry)
                    submitValue = entry
                }
                val onSubmit = submitValue as ci.c_2
                composer.p(false)
                activity.PortInput(port, onClose, onSubmit, composer, 48)
            }
            composer.p(false)
            // The overlay host is emitted on every pass through this branch, whichever dialogs
            // were shown, using the activity's overlayState.
            val overlay = activity.overlayState
            composer.Z(-867001159)
            val hostChanged = composer.h(activity)
            var hostValue = composer.N()
            // InfoBannerContent depends only on h(activity) and the empty-marker test.
            if (hostChanged || hostValue === empty) {
                hostValue = InfoBannerContent(activity, 0)
                composer.k0(hostValue)
            }
            val onHost = hostValue as ci.a_2
            composer.p(false)
            OverlayHost.show(overlay, onHost, null, SettingsSingletons.overlayContent, composer, 3072, 4)
            // The true call follows the root's children, and the false call closes this branch, as
            // the true branch ends with its own p(false).
            composer.p(true)
            composer.p(false)
        }
        // Both branches return Unit, so no result reaches the caller.
        return Unit
    }
}
