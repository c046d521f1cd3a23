/*
 * Builds the pieces of a settings screen in Compose: bordered section cards, title/subtitle rows,
 * switch rows, selectable option rows, a label box and two Scaffold dialogs, plus helpers for ping
 * text, hit testing and pointer waiting. Every composable follows one protocol: open a restart
 * group, fold per-argument change bits into a dirty word, skip when every slot reports no change,
 * otherwise emit layout nodes, then hand the restart scope its arguments. The section functions
 * feed remembered content into sectionWithContent. proxyNodeItem and describeItem both use
 * formatPing, and all colours come from the ThemeColors read through LocalColorScheme.
 */
package app.ui3

import android.graphics.RectF
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement
import app.background.FormatUtils
import app.border.BorderModifiers
import app.chute.core.PolicyOption
import app.chute.core.TailscaleStatus
import app.collections.ArrayExtensions
import app.collections.CollectionExtensions
import app.compose.Composer
import app.compose.ComposerEmpty
import app.compose.ComposerUtils
import app.compose.MutableState
import app.compose.MutableState2
import app.composite.HashUtils
import app.composition.ComposableLambda
import app.composition.rememberKeyed
import app.draw.ClipModifiers
import app.graphics.ColorConstants
import app.graphics.ColorFactory
import app.input.PointerChange
import app.input.PointerPass
import app.input.PointerScope
import app.layout.Alignment
import app.layout.BoxLayout
import app.layout.BoxMeasurePolicies
import app.layout.ColumnBox
import app.layout.RowMeasurePolicy
import app.layout.SectionCardScope
import app.license.LicenseButtons
import app.modifier.AlignmentConstants
import app.modifier.ModifierCompanion
import app.modifier.ModifierMaterializer
import app.node.ComposeUiNode
import app.node.ComposeUiNode2
import update.UpdateUtils
import app.shape.CornerShapes
import app.support.PreconditionCheck
import app.text.align.TextAlignment
import app.text.spans.FontFamilies
import app.theme.ActionButton
import app.theme.ButtonComponents
import app.theme.LocalColorScheme
import app.theme.SurfaceComponents
import app.theme.ThemeColors
import app.ui.ActionContent
import app.ui.ActionLambda
import app.ui.ActionSlot
import app.ui.ComposableLambdas
import app.ui.ComposeBlock
import app.ui.ComposeContentFunction
import app.ui.ComposeLambdaDispatcher
import app.ui.ComposeLambdaDispatcher2
import app.ui.ContentLambda
import app.ui.ContentWrapper
import app.ui.FilterListAction
import app.ui.HttpApiConsoleAddress
import app.ui.ItemComparator
import app.ui.ItemSelectAction
import app.ui.LicenseTask
import app.ui.ModeSegmentedRow
import app.ui.PoliciesContent
import app.ui.ProxyInfoSection
import app.ui.RouteInvoker
import app.ui.RunnableWrapper
import app.ui.SectionWrapper
import app.ui.ServerSettingsSection
import app.ui.SettingsActionFunction
import app.ui.SettingsContent
import app.ui.SettingsRowRenderer
import app.ui.SortComparator
import app.ui.SubscriptionListContent
import app.ui.SwitchesSectionUpdate
import app.ui.TextContentLambda
import app.ui.UrlLineContent
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import com.calreza.chute.R

/**
 * Emits a row node holding a weighted inner node (title text then subtitle text) followed by a ">"
 * text. onClick is wrapped in a remembered RunnableWrapper, which goes to a_2.e together with the
 * resolved enabled value. Bit 8 of mask marks enabled as omitted, and it is then taken as true.
 * When enabled is false, both text colours are passed through ColorConstants.withAlpha with 0.38.
 */
fun clickableItem(
    title: String,
    subtitle: String,
    onClick: Function0<Unit>,
    enabled: Boolean,
    composer: Composer,
    changed: Int,
    mask: Int
) {
    composer.startRestartGroup(379781731)
    // Each argument owns a three-bit slot above bit 0. A changed value sets the slot's higher bit
    // (4, 32, 256) and an equal one sets its lower bit (2, 16, 128). These are ORed onto the
    // caller's changed bits, so a caller can also mark a slot itself.
    var baseDirty = changed or (if (composer.changed(title)) 4 else 2) or (if (composer.changed(subtitle)) 32 else 16) or (if (composer.changedInstance(onClick)) 256 else 128)
    val enabledDefault = mask and 8
    val dirty: Int
    // An omitted enabled ORs in 0xc00. That value contains the 1024 bit the skip test looks for,
    // so a defaulted argument never blocks skipping.
    if (enabledDefault != 0) {
        dirty = baseDirty or 0xc00
    } else {
        dirty = baseDirty or (if (composer.changedBoolean(enabled)) 2048 else 1024)
    }
    var enabledValue = enabled
    // 0x493 keeps bit 0 plus the low bit of each of the four slots. 1170 is 2+16+128+1024, the
    // value when every argument reports unchanged and bit 0 (forced recompose) is clear. Even
    // then, skipping also needs canSkip to agree.
    if ((dirty and 0x493) == 1170 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        // The default is applied only on the executing path. On a skipped call enabledValue keeps
        // the raw argument, and that raw value is what the restart block below receives.
        if (enabledDefault != 0) {
            enabledValue = true
        }
        val titleColor: Long
        if (enabledValue) {
            // The two branches open replace groups under different keys. Toggling enabled
            // therefore swaps groups instead of reusing the other branch's slots. Each group is
            // closed by end(false) right after its colour is read, so the later nodes sit outside
            // it.
            composer.startReplaceGroup(1617748886)
            titleColor = (composer.consume(LocalColorScheme.key) as ThemeColors).textColor
        } else {
            composer.startReplaceGroup(1617750528)
            titleColor = ColorConstants.withAlpha((composer.consume(LocalColorScheme.key) as ThemeColors).textColor, 0.38F)
        }
        composer.end(false)
        val subtitleColor: Long
        if (enabledValue) {
            composer.startReplaceGroup(1617753181)
            subtitleColor = (composer.consume(LocalColorScheme.key) as ThemeColors).secondaryTextColor
        } else {
            composer.startReplaceGroup(1617755264)
            subtitleColor = ColorConstants.withAlpha((composer.consume(LocalColorScheme.key) as ThemeColors).secondaryTextColor, 0.38F)
        }
        composer.end(false)
        val shaped = ClipModifiers.clip(androidx.compose.foundation.layout.c_2.a, CornerShapes.rounded(12F))
        composer.startReplaceGroup(1617760762)
        // 0x380 isolates onClick's slot, and 256 means it reported a new instance. Example: if
        // changedInstance(onClick) is true, dirty holds 256, the masked value is 256 and invalid
        // becomes 1. The wrapper is then rebuilt; otherwise the stored one is reused, or created
        // when the slot is still EMPTY.
        val invalid = if ((dirty and 0x380) == 256) 1 else 0
        var cached = composer.rememberedValue()
        if (invalid != 0 || cached == ComposerEmpty.EMPTY) {
            cached = RunnableWrapper(0, onClick)
            composer.updateRememberedValue(cached)
        }
        val clickAction = cached as Function0<Unit>
        composer.end(false)
        val rowModifier = androidx.compose.foundation.layout.b_2.k(
            androidx.compose.foundation.a_2.e(shaped, enabledValue, null, null, clickAction, 6), 0.0F, 7F, 1
        )
        val verticalAlignment = AlignmentConstants.CENTER_VERTICALLY
        val rowPolicy = BoxLayout.measurePolicy(Alignment.START, verticalAlignment, composer, 48)
        // The node steps that follow must keep this order: read the key hash and local map,
        // materialize the modifier, open a reusable node (create it when inserting, reuse it
        // otherwise), then push the measure policy, local map, key hash and modifier into it. Each
        // startReusableNode is later matched by one end(true).
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(rowModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SET_MEASURE_POLICY
        ComposerUtils.updateNode(setMeasurePolicy, rowPolicy, composer)
        val setLocalMap = ComposeUiNode.SET_LOCAL_MAP
        ComposerUtils.updateNode(setLocalMap, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        // The key hash is written only on first insertion or when the stored value differs, so an
        // unchanged node is not updated on every recomposition.
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        val setModifier = ComposeUiNode.SET_MODIFIER
        ComposerUtils.updateNode(setModifier, materialized, composer)
        if (!(1.0F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        // The inner node gets weight 1 with fill on, so it is sized from whatever space is left
        // for weighted children in the outer row.
        val element = LayoutWeightElement(1.0F, true)
        // The inner node goes through the same open, create-or-reuse and update sequence as the
        // row. It is closed by the first end(true) after the two texts.
        val columnPolicy = RowMeasurePolicy.measurePolicy(Alignment.TOP, AlignmentConstants.START, composer, 0)
        val hashCode1 = composer.compoundKeyHash.hashCode()
        val columnLocalMap = composer.currentLocalMap()
        val columnModifier = ModifierMaterializer.materialize(element, composer)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(setMeasurePolicy, columnPolicy, composer)
        ComposerUtils.updateNode(setLocalMap, columnLocalMap, composer)
        if (composer.inserting || composer.rememberedValue() != hashCode1) {
            HashUtils.updateKeyHash(hashCode1, composer, hashCode1, setKeyHash)
        }
        ComposerUtils.updateNode(setModifier, columnModifier, composer)
        val titleSize = SpacingKt.sp(13)
        val fontWeight = FontFamilies.Default
        // dirty and 0xe passes title's own slot straight into Text's first slot, so Text can skip
        // work when the title is unchanged.
        ActionButton.Text(title, null, titleColor, titleSize, fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, dirty and 0xe or 0x30c00, 0, 131026)
        // Shifting dirty right by 3 moves subtitle's slot into position 0. A changed subtitle's 32
        // becomes 4, and an unchanged one's 16 becomes 2.
        ActionButton.Text(subtitle, null, subtitleColor, SpacingKt.sp(12), null, null, 0L, null, 0L, 2, false, 2, 0, null, composer, (dirty shr 3) and 0xe or 0xc00, 3120, 120818)
        // Closes the inner weighted node. The ">" text below is therefore added to the outer row
        // as its sibling, not to the inner node.
        composer.end(true)
        ActionButton.Text(">", null, subtitleColor, SpacingKt.sp(14), fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199686, 0, 131026)
        // Closes the outer row node. Removing or reordering either end(true) would attach later
        // nodes to the wrong parent.
        composer.end(true)
    }
    // endRestartGroup returns a scope only when one exists. The block gets the caller's original
    // changed and mask bits rather than the computed dirty word.
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = LicenseTask(changed, mask, onClick, title, subtitle, enabledValue)
    }
}

/**
 * Emits one card node. Its modifier is the base clipped to an 18-unit rounded shape, passed to
 * a_2.b with cardBackground, given a 1-unit border in borderColor at alpha 0.5, and passed to
 * b_2.i with 14. The node's children are the title text, a spacer and then whatever content emits.
 */
fun sectionWithContent(
    text: String,
    content: ComposableLambda,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(1740295426)
    val dirty = changed or (if (composer.changed(text)) 4 else 2)
    // Only text is compared by the composer, so content's slot comes solely from the caller's
    // changed bits. Every caller here passes 48 (32+16), whose 16 bit satisfies the mask. Example:
    // an unchanged text gives 2|48 = 50, and 50 and 0x13 = 18, so the card skips whenever text is
    // unchanged and canSkip holds.
    if ((dirty and 0x13) == 18 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        val fillElement: FillElement = androidx.compose.foundation.layout.c_2.a
        // The same radius is used for the clip and the border shape, so the border outline matches
        // the clipped corners.
        val corner = 18F
        val shaped = ClipModifiers.clip(fillElement, CornerShapes.rounded(corner))
        val colorKey = LocalColorScheme.key
        val cardModifier = androidx.compose.foundation.layout.b_2.i(
            BorderModifiers.border(
                androidx.compose.foundation.a_2.b(shaped, (composer.consume(colorKey) as ThemeColors).cardBackground, ColorFactory.RECTANGLE),
                1F,
                ColorConstants.withAlpha((composer.consume(colorKey) as ThemeColors).borderColor, 0.5F),
                CornerShapes.rounded(corner)
            ),
            14F
        )
        val columnPolicy = RowMeasurePolicy.measurePolicy(Alignment.TOP, AlignmentConstants.START, composer, 0)
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(cardModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(ComposeUiNode.SET_MEASURE_POLICY, columnPolicy, composer)
        ComposerUtils.updateNode(ComposeUiNode.SET_LOCAL_MAP, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        ComposerUtils.updateNode(ComposeUiNode.SET_MODIFIER, materialized, composer)
        ActionButton.Text(text, null, (composer.consume(colorKey) as ThemeColors).textColor, SpacingKt.sp(15), FontFamilies.Default, null, 0L, null, 0L, 0, false, 0, 0, null, composer, dirty and 0xe or 0x30c00, 0, 131026)
        ColumnBox.Spacer(androidx.compose.foundation.layout.c_2.d(ModifierCompanion.INSTANCE, 10F), composer)
        val integer = 54
        // content runs while the card node is still open, so everything it emits becomes children
        // after the spacer. It must leave its own groups and nodes balanced, or the end(true)
        // below would close the wrong node.
        content.invoke(SectionCardScope.INSTANCE, composer, integer)
        composer.end(true)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = SectionWrapper(text, content, changed, 0)
    }
}

/**
 * Builds the switches card. Change bits are computed for all 32 arguments and, when anything
 * changed, every argument goes to a remembered ServerSettingsSection inside sectionWithContent.
 * ServerSettingsSection receives them in an order different from this signature, so adding or
 * moving a parameter means matching positions in three lists: this signature, that constructor
 * call and SwitchesSectionUpdate.
 */
fun switchesSection(
    firstFlag: Boolean,
    secondFlag: Boolean,
    onFirstChange: Function1<Any?, Unit>,
    onSecondChange: Function1<Any?, Unit>,
    thirdFlag: Boolean,
    fourthFlag: Boolean,
    fifthFlag: Boolean,
    sixthFlag: Boolean,
    onThirdChange: Function1<Any?, Unit>,
    seventhFlag: Boolean,
    eighthFlag: Boolean,
    ninthFlag: Boolean,
    tenthFlag: Boolean,
    eleventhFlag: Boolean,
    firstText: String,
    twelfthFlag: Boolean,
    secondText: String,
    thirdText: String,
    consoleAddress: HttpApiConsoleAddress,
    thirteenthFlag: Boolean,
    onFourthChange: Function1<Any?, Unit>,
    onFifthChange: Function1<Any?, Unit>,
    onSixthChange: Function1<Any?, Unit>,
    onSeventhChange: Function1<Any?, Unit>,
    onEighthChange: Function1<Any?, Unit>,
    onNinthChange: Function1<Any?, Unit>,
    onTenthChange: Function1<Any?, Unit>,
    onFirstAction: Function0<Unit>,
    onSecondAction: Function0<Unit>,
    onThirdAction: Function0<Unit>,
    fourteenthFlag: Boolean,
    onFourthAction: Function0<Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(1607683846)
    // One Int has room for ten three-bit slots above bit 0, so the slots spread over four words.
    // dirty covers the first ten arguments, dirty1 the next ten, dirty2 the ten callbacks after
    // those, and dirty3 the last two. Only dirty folds in the caller's changed bits.
    val dirtyLeading = changed or (if (composer.changedBoolean(firstFlag)) 4 else 2) or (if (composer.changedBoolean(secondFlag)) 32 else 16) or (if (composer.changedInstance(onFirstChange)) 256 else 128) or (if (composer.changedInstance(onSecondChange)) 2048 else 1024) or (if (composer.changedBoolean(thirdFlag)) 16384 else 8192)
    val dirtyWithSixth = dirtyLeading or (if (composer.changedBoolean(fourthFlag)) 131072 else 65536)
    val dirtyWithSeventh = dirtyWithSixth or (if (composer.changedBoolean(fifthFlag)) 1048576 else 524288)
    val dirtyWithEighth = dirtyWithSeventh or (if (composer.changedBoolean(sixthFlag)) 8388608 else 4194304)
    val dirtyWithNinth = dirtyWithEighth or (if (composer.changedInstance(onThirdChange)) 67108864 else 33554432)
    val dirty = dirtyWithNinth or (if (composer.changedBoolean(seventhFlag)) 536870912 else 268435456)
    val dirty1 = (if (composer.changedBoolean(eighthFlag)) 4 else 2) or (if (composer.changedBoolean(ninthFlag)) 32 else 16) or (if (composer.changedBoolean(tenthFlag)) 256 else 128) or (if (composer.changedBoolean(eleventhFlag)) 2048 else 1024) or (if (composer.changed(firstText)) 16384 else 8192) or (if (composer.changedBoolean(twelfthFlag)) 131072 else 65536) or (if (composer.changed(secondText)) 1048576 else 524288) or (if (composer.changed(thirdText)) 8388608 else 4194304) or (if (composer.changed(consoleAddress)) 67108864 else 33554432) or (if (composer.changedBoolean(thirteenthFlag)) 536870912 else 268435456)
    val dirty2 = (if (composer.changedInstance(onFourthChange)) 4 else 2) or (if (composer.changedInstance(onFifthChange)) 32 else 16) or (if (composer.changedInstance(onSixthChange)) 256 else 128) or (if (composer.changedInstance(onSeventhChange)) 2048 else 1024) or (if (composer.changedInstance(onEighthChange)) 16384 else 8192) or (if (composer.changedInstance(onNinthChange)) 131072 else 65536) or (if (composer.changedInstance(onTenthChange)) 1048576 else 524288) or (if (composer.changedInstance(onFirstAction)) 8388608 else 4194304) or (if (composer.changedInstance(onSecondAction)) 67108864 else 33554432) or (if (composer.changedInstance(onThirdAction)) 536870912 else 268435456)
    val dirty3 = (if (composer.changedBoolean(fourteenthFlag)) 4 else 2) or (if (composer.changedInstance(onFourthAction)) 32 else 16)
    // 0x12492493 keeps bit 0 plus the low bit of all ten slots. 306783378 is 0x12492492, the value
    // when each of those slots says unchanged. dirty3 holds just two slots and uses the short
    // form: mask 0x13 must equal 18.
    if ((dirty and 0x12492493) == 306783378 && (dirty1 and 0x12492493) == 306783378 && (dirty2 and 0x12492493) == 306783378 && (dirty3 and 0x13) == 18 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        // The title comes from R.string.cp_switches. The 48 passed on sets both low bits of
        // sectionWithContent's content slot, so that card's skip test depends on the title string
        // alone.
        sectionWithContent(
            UpdateUtils.string(R.string.cp_switches, composer),
            rememberKeyed(
                -898211360,
                ServerSettingsSection(thirdFlag, firstFlag, onFirstChange, secondFlag, onSecondChange, fourthFlag, fifthFlag, onThirdChange, sixthFlag, firstText, eleventhFlag, onEighthChange, twelfthFlag, secondText, onNinthChange, thirteenthFlag, onTenthChange, consoleAddress, onThirdAction, thirdText, onSecondAction, fourteenthFlag, onFourthAction, eighthFlag, onFifthChange, seventhFlag, onFourthChange, ninthFlag, onSixthChange, tenthFlag, onSeventhChange, onFirstAction),
                composer
            ),
            composer,
            48
        )
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = SwitchesSectionUpdate(firstFlag, secondFlag, onFirstChange, onSecondChange, thirdFlag, fourthFlag, fifthFlag, sixthFlag, onThirdChange, seventhFlag, eighthFlag, ninthFlag, tenthFlag, eleventhFlag, firstText, twelfthFlag, secondText, thirdText, consoleAddress, thirteenthFlag, onFourthChange, onFifthChange, onSixthChange, onSeventhChange, onEighthChange, onNinthChange, onTenthChange, onFirstAction, onSecondAction, onThirdAction, fourteenthFlag, onFourthAction, changed)
    }
}

/**
 * Builds the local-proxy card titled by R.string.cp_local_proxy, with a remembered
 * ProxyInfoSection built from all four arguments as its content. The dirty word is computed inline
 * and used only for the skip test. Its 1170 is 2+16+128+1024, the value when all four slots are
 * unchanged.
 */
fun localProxySection(
    firstValue: Int,
    secondValue: Int,
    entries: List<*>,
    enabled: Boolean,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(-545365668)
    if ((((if (composer.changedInt(firstValue)) 4 else 2) or changed or (if (composer.changedInt(secondValue)) 32 else 16) or (if (composer.changedInstance(entries)) 256 else 128) or (if (composer.changedBoolean(enabled)) 2048 else 1024)) and 0x493) == 1170 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        sectionWithContent(UpdateUtils.string(R.string.cp_local_proxy, composer), rememberKeyed(-2108114366, ProxyInfoSection(firstValue, secondValue, entries, enabled), composer), composer, 48)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = ContentWrapper(firstValue, secondValue, entries, enabled, changed)
    }
}

/**
 * Passes a remembered ModeSegmentedRow, built from mode and onModeChange, to
 * SurfaceComponents.Surface. The call skips when both slots report unchanged: 2+16 = 18 under mask
 * 0x13.
 */
fun card(
    mode: Int,
    onModeChange: Function1<Any?, Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(-2063057023)
    if ((((if (composer.changedInt(mode)) 4 else 2) or changed or (if (composer.changedInstance(onModeChange)) 32 else 16)) and 0x13) == 18 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        SurfaceComponents.Surface(androidx.compose.foundation.layout.c_2.a, 0.0F, rememberKeyed(1922328598, ModeSegmentedRow(mode, 0, onModeChange), composer), composer, 390)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = ActionContent(mode, changed, 0, onModeChange)
    }
}

/**
 * Emits one box node whose only child is the label text. The node's modifier is the base clipped
 * to a 14-unit rounded shape and passed to a_2.b with labelBackground at alpha 0.5. The text uses
 * secondaryTextColor at 13 sp.
 */
fun titleLabel(
    label: String,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(-427836848)
    val dirty = changed or (if (composer.changed(label)) 4 else 2)
    // With one argument, the test shrinks to mask 3. Bit 1 set and bit 0 clear mean the label is
    // unchanged and nothing forced a recompose.
    if ((dirty and 3) == 2 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        val shaped = ClipModifiers.clip(androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 160F), CornerShapes.rounded(14F))
        val colorKey = LocalColorScheme.key
        val boxModifier = androidx.compose.foundation.a_2.b(shaped, ColorConstants.withAlpha((composer.consume(colorKey) as ThemeColors).labelBackground, 0.5F), ColorFactory.RECTANGLE)
        val boxPolicy = BoxMeasurePolicies.measurePolicy(AlignmentConstants.CENTER, false)
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(boxModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(ComposeUiNode.SET_MEASURE_POLICY, boxPolicy, composer)
        ComposerUtils.updateNode(ComposeUiNode.SET_LOCAL_MAP, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        ComposerUtils.updateNode(ComposeUiNode.SET_MODIFIER, materialized, composer)
        val labelColor = (composer.consume(colorKey) as ThemeColors).secondaryTextColor
        val labelSize = SpacingKt.sp(13)
        ActionButton.Text(label, androidx.compose.foundation.layout.b_2.i(ModifierCompanion.INSTANCE, 18F), labelColor, labelSize, null, null, 0L, TextAlignment(3), 0L, 0, false, 0, 0, null, composer, dirty and 0xe or 0xc30, 0, 130544)
        composer.end(true)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = ContentLambda(label, changed, 2)
    }
}

/**
 * Builds the policy-groups card titled by R.string.cp_policy_groups. groups and onGroupClick go
 * into a remembered ComposeBlock as the card's content. The restart block receives the same pair
 * through ComposeLambdaDispatcher.
 */
fun policyGroupsSection(
    groups: List<*>,
    onGroupClick: Function1<Any?, Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(1302771319)
    if ((((if (composer.changedInstance(groups)) 4 else 2) or changed or (if (composer.changedInstance(onGroupClick)) 32 else 16)) and 0x13) == 18 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        sectionWithContent(UpdateUtils.string(R.string.cp_policy_groups, composer), rememberKeyed(1267066321, ComposeBlock(groups, 3, onGroupClick), composer), composer, 48)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = ComposeLambdaDispatcher(changed, 5, groups, onGroupClick)
    }
}

/**
 * Emits a row with a weighted inner node holding displayName and, when formatPing returns text, a
 * ping line. When option.selected is true, the row also gets a trailing cp_selected text. The
 * row's background value is accentColor at alpha 0.12 when selected and ColorConstants.TRANSPARENT
 * otherwise.
 */
fun proxyNodeItem(
    option: PolicyOption,
    onSelect: Function1<Any?, Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(-506332013)
    val dirty = changed or (if (composer.changed(option)) 4 else 2) or (if (composer.changedInstance(onSelect)) 32 else 16)
    if ((dirty and 0x13) == 18 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        val shaped = ClipModifiers.clip(androidx.compose.foundation.layout.c_2.a, CornerShapes.rounded(14F))
        composer.startReplaceGroup(369618109)
        val background = if (option.selected) ColorConstants.withAlpha((composer.consume(LocalColorScheme.key) as ThemeColors).accentColor, 0.12F) else ColorConstants.TRANSPARENT
        composer.end(false)
        val backgroundModifier = androidx.compose.foundation.a_2.b(shaped, background, ColorFactory.RECTANGLE)
        composer.startReplaceGroup(369621936)
        // ItemSelectAction is built from both onSelect and option. It is therefore rebuilt when
        // either option's slot reads 4 or onSelect's slot reads 32; the two tests are ORed, so one
        // change is enough.
        val invalid = (if ((dirty and 0xe) == 4) 1 else 0) or (if ((dirty and 0x70) == 32) 1 else 0)
        var cached = composer.rememberedValue()
        if (invalid != 0 || cached == ComposerEmpty.EMPTY) {
            cached = ItemSelectAction(onSelect, option, 0)
            composer.updateRememberedValue(cached)
        }
        val selectAction = cached as Function0<Unit>
        composer.end(false)
        val rowModifier = androidx.compose.foundation.layout.b_2.j(androidx.compose.foundation.a_2.e(backgroundModifier, false, null, null, selectAction, 7), 12F, 10F)
        val verticalAlignment = AlignmentConstants.CENTER_VERTICALLY
        val rowPolicy = BoxLayout.measurePolicy(Alignment.START, verticalAlignment, composer, 48)
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(rowModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SET_MEASURE_POLICY
        ComposerUtils.updateNode(setMeasurePolicy, rowPolicy, composer)
        val setLocalMap = ComposeUiNode.SET_LOCAL_MAP
        ComposerUtils.updateNode(setLocalMap, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        val setModifier = ComposeUiNode.SET_MODIFIER
        ComposerUtils.updateNode(setModifier, materialized, composer)
        if (!(1.0F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        val element = LayoutWeightElement(1.0F, true)
        val columnPolicy = RowMeasurePolicy.measurePolicy(Alignment.TOP, AlignmentConstants.START, composer, 0)
        val hashCode1 = composer.compoundKeyHash.hashCode()
        val columnLocalMap = composer.currentLocalMap()
        val columnModifier = ModifierMaterializer.materialize(element, composer)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(setMeasurePolicy, columnPolicy, composer)
        ComposerUtils.updateNode(setLocalMap, columnLocalMap, composer)
        if (composer.inserting || composer.rememberedValue() != hashCode1) {
            HashUtils.updateKeyHash(hashCode1, composer, hashCode1, setKeyHash)
        }
        ComposerUtils.updateNode(setModifier, columnModifier, composer)
        val name = option.displayName()
        val colorKey = LocalColorScheme.key
        val nameColor = (composer.consume(colorKey) as ThemeColors).textColor
        val fontWeight = FontFamilies.Default
        ActionButton.Text(name, null, nameColor, 0L, fontWeight, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 196608, 3120, 120794)
        // Groups use groupDelay and other options use delay. A null delay makes pingText null, and
        // then no ping line is emitted.
        val pingText = formatPing(if (option.isGroup()) option.groupDelay else option.delay, composer)
        // The replace group opens and closes whether or not the ping line is drawn. This keeps the
        // slots of the sibling groups that follow at the same place in both cases.
        composer.startReplaceGroup(272738978)
        if (pingText != null) {
            ActionButton.Text(pingText, null, (composer.consume(colorKey) as ThemeColors).secondaryTextColor, SpacingKt.sp(12), null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 3072, 3120, 120818)
        }
        composer.end(false)
        // This end(true) closes the weighted inner node. The selected label below becomes a child
        // of the row, and the final end(true) closes the row.
        composer.end(true)
        composer.startReplaceGroup(-743399411)
        if (option.selected) {
            ActionButton.Text(UpdateUtils.string(R.string.cp_selected, composer), null, (composer.consume(colorKey) as ThemeColors).accentColor, SpacingKt.sp(12), fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)
        }
        composer.end(false)
        composer.end(true)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = SettingsActionFunction(option, onSelect, changed, 0)
    }
}

/**
 * Opens a ButtonComponents.Scaffold dialog that searches and lists items. The caller's changed
 * bits come first in the parameter list, but the slots are still assigned in this order: title,
 * items, onDismiss, onAction, onSelect.
 */
fun searchableList(
    changed: Int,
    onDismiss: Function0<Unit>,
    onAction: Function0<Unit>,
    onSelect: Function1<Any?, Unit>,
    title: String,
    items: List<*>,
    composer: Composer
) {
    composer.startRestartGroup(1766362235)
    val dirty = changed or (if (composer.changed(title)) 4 else 2) or (if (composer.changedInstance(items)) 32 else 16) or (if (composer.changedInstance(onDismiss)) 256 else 128) or (if (composer.changedInstance(onAction)) 2048 else 1024) or (if (composer.changedInstance(onSelect)) 16384 else 8192)
    // 9362 is 2+16+128+1024+8192, the value when all five slots report unchanged and bit 0 is
    // clear.
    if ((dirty and 0x2493) == 9362 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        composer.startReplaceGroup(1572443674)
        // The query state is recreated as an empty string when title's slot says changed or items
        // differs from the value stored for this check. The tests are ORed, so either change alone
        // clears the search text.
        val queryInvalid = ((dirty and 0xe) == 4) or composer.changed(items)
        var cachedQuery = composer.rememberedValue()
        val emptyMarker = ComposerEmpty.EMPTY
        if (queryInvalid || cachedQuery == emptyMarker) {
            cachedQuery = ComposerUtils.mutableStateOf("")
            composer.updateRememberedValue(cachedQuery)
        }
        // The same MutableState2 object goes to both FilterListAction and PoliciesContent. Both
        // therefore read one shared query.
        val query = cachedQuery as MutableState2
        composer.end(false)
        composer.startReplaceGroup(1572446109)
        // items is compared again in a new group. Each changed call reads and records its own
        // slot, so the result from the query group does not carry over here.
        val itemsChanged = composer.changed(items)
        var cachedSorted = composer.rememberedValue()
        if (itemsChanged || cachedSorted == emptyMarker) {
            val comparator = ItemComparator(0)
            // Sorting runs only when items changes or nothing is cached yet. SortComparator(3,
            // comparator) wraps ItemComparator(0), and the sorted list feeds only the filter step.
            cachedSorted = CollectionExtensions.sortedWith(items, SortComparator(3, comparator))
            composer.updateRememberedValue(cachedSorted)
        }
        val sortedItems = cachedSorted as List<*>
        composer.end(false)
        composer.startReplaceGroup(1572452924)
        val sortedChanged = composer.changed(sortedItems)
        var cachedFiltered = composer.rememberedValue()
        if (sortedChanged || cachedFiltered == emptyMarker) {
            // The filter is created through ComposerUtils.derivedStateOf and replaced only when
            // sortedItems is a different object. The query goes in as the state object, not as its
            // current text. These three groups must stay in this order, because the filter reads
            // both the query state and the sorted list.
            cachedFiltered = ComposerUtils.derivedStateOf(FilterListAction(query, sortedItems, 0))
            composer.updateRememberedValue(cachedFiltered)
        }
        val filtered = cachedFiltered as MutableState
        composer.end(false)
        // The action content and PoliciesContent get the unsorted items, next to the filtered
        // state. Scaffold's first slot gets onDismiss's slot: dirty shr 6 moves bits 7 to 9 down
        // to 1 to 3, so a changed onDismiss (256) arrives as 4.
        ButtonComponents.Scaffold(
            onDismiss,
            ComposableLambdas.listDialogButton,
            null,
            rememberKeyed(2038649157, ComposeContentFunction(items, onAction, onDismiss), composer),
            rememberKeyed(-1829763641, TextContentLambda(title, 4), composer),
            rememberKeyed(530997256, PoliciesContent(query, items, filtered, onSelect, 0), composer),
            null, 0L, 0L, 0L, 0L, 0.0F, null, composer,
            (dirty shr 6) and 0xe or 0x1b0c30,
            16276
        )
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = SubscriptionListContent(title, items, onDismiss, onAction, onSelect, changed)
    }
}

/**
 * Emits a row with a weighted inner node for title and subtitle, then a trailing label. When
 * enabled, the label is R.string.cp_change in accentColor. Otherwise it is R.string.cp_unavailable
 * in textColor at alpha 0.38. enabled also goes to a_2.e together with the cached click wrapper.
 */
fun actionRow(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: Function0<Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(24402729)
    val dirty = changed or (if (composer.changed(title)) 4 else 2) or (if (composer.changed(subtitle)) 32 else 16) or (if (composer.changedBoolean(enabled)) 256 else 128) or (if (composer.changedInstance(onClick)) 2048 else 1024)
    if ((dirty and 0x493) == 1170 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        val shaped = ClipModifiers.clip(androidx.compose.foundation.layout.c_2.a, CornerShapes.rounded(12F))
        composer.startReplaceGroup(249498324)
        // onClick is the fourth argument, so its slot spans 0x1c00, and 2048 marks a new instance.
        // Changes to title, subtitle or enabled never rebuild the wrapper.
        val invalid = if ((dirty and 0x1c00) == 2048) 1 else 0
        var cached = composer.rememberedValue()
        if (invalid != 0 || cached == ComposerEmpty.EMPTY) {
            cached = RunnableWrapper(2, onClick)
            composer.updateRememberedValue(cached)
        }
        val clickAction = cached as Function0<Unit>
        composer.end(false)
        val rowModifier = androidx.compose.foundation.layout.b_2.k(androidx.compose.foundation.a_2.e(shaped, enabled, null, null, clickAction, 6), 0.0F, 8F, 1)
        val verticalAlignment = AlignmentConstants.CENTER_VERTICALLY
        val rowPolicy = BoxLayout.measurePolicy(Alignment.START, verticalAlignment, composer, 48)
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(rowModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SET_MEASURE_POLICY
        ComposerUtils.updateNode(setMeasurePolicy, rowPolicy, composer)
        val setLocalMap = ComposeUiNode.SET_LOCAL_MAP
        ComposerUtils.updateNode(setLocalMap, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        val setModifier = ComposeUiNode.SET_MODIFIER
        ComposerUtils.updateNode(setModifier, materialized, composer)
        if (!(1.0F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        val element = LayoutWeightElement(1.0F, true)
        val columnPolicy = RowMeasurePolicy.measurePolicy(Alignment.TOP, AlignmentConstants.START, composer, 0)
        val hashCode1 = composer.compoundKeyHash.hashCode()
        val columnLocalMap = composer.currentLocalMap()
        val columnModifier = ModifierMaterializer.materialize(element, composer)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(setMeasurePolicy, columnPolicy, composer)
        ComposerUtils.updateNode(setLocalMap, columnLocalMap, composer)
        if (composer.inserting || composer.rememberedValue() != hashCode1) {
            HashUtils.updateKeyHash(hashCode1, composer, hashCode1, setKeyHash)
        }
        ComposerUtils.updateNode(setModifier, columnModifier, composer)
        val colorKey = LocalColorScheme.key
        val titleColor = (composer.consume(colorKey) as ThemeColors).textColor
        val titleSize = SpacingKt.sp(13)
        val fontWeight = FontFamilies.Default
        ActionButton.Text(title, null, titleColor, titleSize, fontWeight, null, 0L, null, 0L, 2, false, 1, 0, null, composer, dirty and 0xe or 0x30c00, 3120, 120786)
        ActionButton.Text(subtitle, null, (composer.consume(colorKey) as ThemeColors).secondaryTextColor, SpacingKt.sp(12), null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, (dirty shr 3) and 0xe or 0xc00, 3120, 120818)
        composer.end(true)
        // Each branch picks its own group key together with its string resource, and both go to
        // FormatUtils.stringResource. The enabled and disabled labels are therefore kept under
        // different keys.
        val groupKey: Int
        val labelRes: Int
        if (enabled) {
            groupKey = -932111384
            labelRes = R.string.cp_change
        } else {
            groupKey = -932110099
            labelRes = R.string.cp_unavailable
        }
        val actionLabel = FormatUtils.stringResource(composer, groupKey, labelRes, composer, false)
        val actionColor: Long
        if (enabled) {
            composer.startReplaceGroup(-932106931)
            actionColor = (composer.consume(colorKey) as ThemeColors).accentColor
        } else {
            composer.startReplaceGroup(-932105351)
            actionColor = ColorConstants.withAlpha((composer.consume(colorKey) as ThemeColors).textColor, 0.38F)
        }
        // The colour group closes before the label is drawn, so the Text call itself sits outside
        // both branch groups.
        composer.end(false)
        ActionButton.Text(actionLabel, null, actionColor, SpacingKt.sp(12), fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)
        composer.end(true)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = SettingsRowRenderer(changed, 1, onClick, title, subtitle, enabled)
    }
}

/**
 * Emits a row holding a weighted inner node and then a call to androidx.compose.material3.a_2.a
 * with checked, onCheckedChange and the resolved enabled value. The inner node holds a line with
 * the title and an optional badge, then the subtitle. Bit 0x10 of defaults omits showBadge, which
 * becomes false. Bit 0x20 omits enabled, which becomes true.
 */
fun switchRow(
    changed: Int,
    defaults: Int,
    onCheckedChange: Function1<Any?, Unit>,
    title: String,
    subtitle: String,
    composer: Composer,
    checked: Boolean,
    showBadge: Boolean,
    enabled: Boolean
) {
    composer.startRestartGroup(-308633400)
    val baseDirty = changed or (if (composer.changed(title)) 4 else 2) or (if (composer.changed(subtitle)) 32 else 16) or (if (composer.changedBoolean(checked)) 256 else 128) or (if (composer.changedInstance(onCheckedChange)) 2048 else 1024)
    // An omitted argument ORs in 0x6000 or 0x30000. These contain the 8192 and 65536 bits the skip
    // test needs, so defaults never block skipping.
    val badgeDefault = defaults and 0x10
    val partialDirty: Int
    if (badgeDefault != 0) {
        partialDirty = baseDirty or 0x6000
    } else {
        partialDirty = baseDirty or (if (composer.changedBoolean(showBadge)) 16384 else 8192)
    }
    val enabledDefault = defaults and 0x20
    val dirty: Int
    if (enabledDefault != 0) {
        dirty = partialDirty or 0x30000
    } else {
        dirty = partialDirty or (if (composer.changedBoolean(enabled)) 131072 else 65536)
    }
    var showBadgeValue = showBadge
    var enabledValue = enabled
    // 0x12493 keeps bit 0 plus the low bit of all six slots. 74898 is 2+16+128+1024+8192+65536,
    // the value when all six slots are unchanged.
    if ((dirty and 0x12493) == 74898 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        // Defaults are resolved only when the body runs. A skipped call leaves the raw arguments
        // in place, and the restart block receives those.
        if (badgeDefault != 0) {
            showBadgeValue = false
        }
        enabledValue = if (enabledDefault != 0) true else enabledValue
        val rowModifier = androidx.compose.foundation.layout.b_2.k(androidx.compose.foundation.layout.c_2.a, 0.0F, 7F, 1)
        val verticalAlignment = AlignmentConstants.CENTER_VERTICALLY
        val horizontalArrangement = Alignment.START
        val rowPolicy = BoxLayout.measurePolicy(horizontalArrangement, verticalAlignment, composer, 48)
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(rowModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SET_MEASURE_POLICY
        ComposerUtils.updateNode(setMeasurePolicy, rowPolicy, composer)
        val setLocalMap = ComposeUiNode.SET_LOCAL_MAP
        ComposerUtils.updateNode(setLocalMap, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        val setModifier = ComposeUiNode.SET_MODIFIER
        ComposerUtils.updateNode(setModifier, materialized, composer)
        if (!(1.0F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        val element = LayoutWeightElement(1.0F, true)
        val columnPolicy = RowMeasurePolicy.measurePolicy(Alignment.TOP, AlignmentConstants.START, composer, 0)
        val hashCode1 = composer.compoundKeyHash.hashCode()
        val columnLocalMap = composer.currentLocalMap()
        val columnModifier = ModifierMaterializer.materialize(element, composer)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(setMeasurePolicy, columnPolicy, composer)
        ComposerUtils.updateNode(setLocalMap, columnLocalMap, composer)
        if (composer.inserting || composer.rememberedValue() != hashCode1) {
            HashUtils.updateKeyHash(hashCode1, composer, hashCode1, setKeyHash)
        }
        ComposerUtils.updateNode(setModifier, columnModifier, composer)
        // A third nested node, with an empty modifier and no weight, holds the title and the
        // optional badge on one line inside the weighted node.
        val titleRowPolicy = BoxLayout.measurePolicy(horizontalArrangement, verticalAlignment, composer, 48)
        val hashCode2 = composer.compoundKeyHash.hashCode()
        val titleRowLocalMap = composer.currentLocalMap()
        val emptyModifier = ModifierCompanion.INSTANCE
        val titleRowModifier = ModifierMaterializer.materialize(emptyModifier, composer)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(setMeasurePolicy, titleRowPolicy, composer)
        ComposerUtils.updateNode(setLocalMap, titleRowLocalMap, composer)
        if (composer.inserting || composer.rememberedValue() != hashCode2) {
            HashUtils.updateKeyHash(hashCode2, composer, hashCode2, setKeyHash)
        }
        ComposerUtils.updateNode(setModifier, titleRowModifier, composer)
        val colorKey = LocalColorScheme.key
        val titleColor = (composer.consume(colorKey) as ThemeColors).textColor
        val titleSize = SpacingKt.sp(13)
        val fontWeight = FontFamilies.Default
        val weight = 1.0F
        if (!(1.0F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        // The title takes weight 1 with fill off. It may therefore measure narrower than the space
        // its weight grants.
        ActionButton.Text(title, LayoutWeightElement(if (1.0F > Float.MAX_VALUE) Float.MAX_VALUE else weight, false), titleColor, titleSize, fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, dirty and 0xe or 0x30c00, 0, 131024)
        composer.startReplaceGroup(1009748540)
        // The badge's replace group exists whether or not the badge is shown. Toggling showBadge
        // therefore does not shift the slots of the subtitle that follows.
        if (showBadgeValue) {
            LicenseButtons.Badge(LicenseButtons.badgeStyle(SpacingKt.sp(13), composer), androidx.compose.foundation.layout.b_2.m(emptyModifier, 6F, 0.0F, 8F, 0.0F, 10), composer, 48, 0)
        }
        composer.end(false)
        // This end(true) closes the title line. The subtitle is then added to the weighted node,
        // and the next end(true) closes that node before the a_2.a call joins the row.
        composer.end(true)
        val subtitleColor = (composer.consume(colorKey) as ThemeColors).secondaryTextColor
        val subtitleSize = SpacingKt.sp(12)
        val shifted = dirty shr 3
        ActionButton.Text(subtitle, null, subtitleColor, subtitleSize, null, null, 0L, null, 0L, 2, false, 3, 0, null, composer, (shifted and 0xe) or 0xc00, 3120, 120818)
        composer.end(true)
        // dirty shr 6 brings checked's and onCheckedChange's slots (bits 7 to 12) down to bits 1
        // to 6, and 0x7e keeps only those bits for the callee.
        androidx.compose.material3.a_2.a(checked, onCheckedChange, null, enabledValue, null, composer, ((dirty shr 6) and 0x7e) or (shifted and 0xe000), 108)
        composer.end(true)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        // The restart block gets the resolved showBadge and enabled values together with the raw
        // changed and defaults bits.
        scope.block = SettingsContent(changed, defaults, onCheckedChange, title, subtitle, checked, showBadgeValue, enabledValue)
    }
}

/**
 * Opens a ButtonComponents.Scaffold dialog for status. ActionSlot wraps onDismiss, RouteInvoker
 * gets status, and ComposeLambdaDispatcher2 gets status and onSelect; each is remembered under its
 * own key. (dirty shr 3) and 0xe moves onDismiss's slot (32 or 16) into position 0 (4 or 2).
 */
fun groupTabs(
    status: TailscaleStatus,
    onDismiss: Function0<Unit>,
    onSelect: Function1<Any?, Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(829777290)
    val dirty = changed or (if (composer.changedInstance(status)) 4 else 2) or (if (composer.changedInstance(onDismiss)) 32 else 16) or (if (composer.changedInstance(onSelect)) 256 else 128)
    // 146 is 2+16+128, the value when all three slots are unchanged under mask 0x93.
    if ((dirty and 0x93) == 146 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        ButtonComponents.Scaffold(
            onDismiss,
            ComposableLambdas.tailscaleDialogButton,
            null,
            rememberKeyed(1808392064, ActionSlot(11, onDismiss), composer),
            rememberKeyed(1267962558, RouteInvoker(5, status), composer),
            rememberKeyed(-1149735843, ComposeLambdaDispatcher2(status, 9, onSelect), composer),
            null, 0L, 0L, 0L, 0L, 0.0F, null, composer,
            (dirty shr 3) and 0xe or 0x1b0c30,
            16276
        )
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = ActionLambda(status, onDismiss, onSelect, changed, 5)
    }
}

/**
 * Emits the same row shape as proxyNodeItem, but from plain title, subtitle and selected values.
 * When selected, the background value is accentColor at alpha 0.12 and a trailing cp_selected text
 * is added; otherwise the background is TRANSPARENT. a_2.e always gets false here, whereas
 * actionRow passes enabled.
 */
fun serverRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: Function0<Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(2049961005)
    val dirty = changed or (if (composer.changed(title)) 4 else 2) or (if (composer.changed(subtitle)) 32 else 16) or (if (composer.changedBoolean(selected)) 256 else 128) or (if (composer.changedInstance(onClick)) 2048 else 1024)
    if ((dirty and 0x493) == 1170 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        val shaped = ClipModifiers.clip(androidx.compose.foundation.layout.c_2.a, CornerShapes.rounded(14F))
        composer.startReplaceGroup(-1458850897)
        val background = if (selected) ColorConstants.withAlpha((composer.consume(LocalColorScheme.key) as ThemeColors).accentColor, 0.12F) else ColorConstants.TRANSPARENT
        composer.end(false)
        val backgroundModifier = androidx.compose.foundation.a_2.b(shaped, background, ColorFactory.RECTANGLE)
        composer.startReplaceGroup(-1458847294)
        // The wrapper depends only on onClick (the fourth slot, 2048 under 0x1c00). selected
        // changes only the background value and the trailing label.
        val invalid = if ((dirty and 0x1c00) == 2048) 1 else 0
        var cached = composer.rememberedValue()
        if (invalid != 0 || cached == ComposerEmpty.EMPTY) {
            cached = RunnableWrapper(1, onClick)
            composer.updateRememberedValue(cached)
        }
        val clickAction = cached as Function0<Unit>
        composer.end(false)
        val rowModifier = androidx.compose.foundation.layout.b_2.j(androidx.compose.foundation.a_2.e(backgroundModifier, false, null, null, clickAction, 7), 12F, 10F)
        val verticalAlignment = AlignmentConstants.CENTER_VERTICALLY
        val rowPolicy = BoxLayout.measurePolicy(Alignment.START, verticalAlignment, composer, 48)
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(rowModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SET_MEASURE_POLICY
        ComposerUtils.updateNode(setMeasurePolicy, rowPolicy, composer)
        val setLocalMap = ComposeUiNode.SET_LOCAL_MAP
        ComposerUtils.updateNode(setLocalMap, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        val setModifier = ComposeUiNode.SET_MODIFIER
        ComposerUtils.updateNode(setModifier, materialized, composer)
        if (!(1.0F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        val element = LayoutWeightElement(1.0F, true)
        val columnPolicy = RowMeasurePolicy.measurePolicy(Alignment.TOP, AlignmentConstants.START, composer, 0)
        val hashCode1 = composer.compoundKeyHash.hashCode()
        val columnLocalMap = composer.currentLocalMap()
        val columnModifier = ModifierMaterializer.materialize(element, composer)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(setMeasurePolicy, columnPolicy, composer)
        ComposerUtils.updateNode(setLocalMap, columnLocalMap, composer)
        if (composer.inserting || composer.rememberedValue() != hashCode1) {
            HashUtils.updateKeyHash(hashCode1, composer, hashCode1, setKeyHash)
        }
        ComposerUtils.updateNode(setModifier, columnModifier, composer)
        val colorKey = LocalColorScheme.key
        val titleColor = (composer.consume(colorKey) as ThemeColors).textColor
        val fontWeight = FontFamilies.Default
        ActionButton.Text(title, null, titleColor, 0L, fontWeight, null, 0L, null, 0L, 2, false, 1, 0, null, composer, dirty and 0xe or 0x30000, 3120, 120794)
        ActionButton.Text(subtitle, null, (composer.consume(colorKey) as ThemeColors).secondaryTextColor, SpacingKt.sp(12), null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, (dirty shr 3) and 0xe or 0xc00, 3120, 120818)
        composer.end(true)
        composer.startReplaceGroup(-2056897825)
        if (selected) {
            ActionButton.Text(UpdateUtils.string(R.string.cp_selected, composer), null, (composer.consume(colorKey) as ThemeColors).accentColor, SpacingKt.sp(12), fontWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026)
        }
        composer.end(false)
        composer.end(true)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        // serverRow and actionRow both register SettingsRowRenderer. They differ by the second
        // argument, 0 here and 1 there, and selected sits where actionRow passes enabled.
        scope.block = SettingsRowRenderer(changed, 0, onClick, title, subtitle, selected)
    }
}

/**
 * Builds the card titled by R.string.cp_tailscale, with a remembered ComposeBlock built from
 * status and onClick as its content. The call skips when both slots read unchanged, 18 under 0x13.
 */
fun tailscaleSection(
    status: TailscaleStatus,
    onClick: Function0<Unit>,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(1553958841)
    if ((((if (composer.changedInstance(status)) 4 else 2) or changed or (if (composer.changedInstance(onClick)) 32 else 16)) and 0x13) == 18 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        sectionWithContent(UpdateUtils.string(R.string.cp_tailscale, composer), rememberKeyed(1207485203, ComposeBlock(status, 5, onClick), composer), composer, 48)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = ComposeLambdaDispatcher(changed, 4, status, onClick)
    }
}

/**
 * Emits a row with label and value texts weighted 1 and 1.6, both with fill. Weighted space
 * therefore splits 1:1.6. For example, 260 units give the label 100 and the value 160.
 */
fun urlLine(
    label: String,
    value: String,
    composer: Composer,
    changed: Int
) {
    composer.startRestartGroup(-1737100246)
    val dirty = changed or (if (composer.changed(label)) 4 else 2) or (if (composer.changed(value)) 32 else 16)
    if ((dirty and 0x13) == 18 && composer.canSkip()) {
        composer.skipToGroupEnd()
    } else {
        val rowModifier = androidx.compose.foundation.layout.b_2.k(androidx.compose.foundation.layout.c_2.a, 0.0F, 6F, 1)
        val verticalAlignment = AlignmentConstants.CENTER_VERTICALLY
        val rowPolicy = BoxLayout.measurePolicy(Alignment.START, verticalAlignment, composer, 48)
        val hashCode = composer.compoundKeyHash.hashCode()
        val localMap = composer.currentLocalMap()
        val materialized = ModifierMaterializer.materialize(rowModifier, composer)
        ComposeUiNode2.Companion.javaClass
        val nodeFactory = ComposeUiNode.CONSTRUCTOR
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeFactory)
        } else {
            composer.useNode()
        }
        ComposerUtils.updateNode(ComposeUiNode.SET_MEASURE_POLICY, rowPolicy, composer)
        ComposerUtils.updateNode(ComposeUiNode.SET_LOCAL_MAP, localMap, composer)
        val setKeyHash = ComposeUiNode.SET_COMPOSITE_KEY_HASH
        if (composer.inserting || composer.rememberedValue() != hashCode) {
            HashUtils.updateKeyHash(hashCode, composer, hashCode, setKeyHash)
        }
        ComposerUtils.updateNode(ComposeUiNode.SET_MODIFIER, materialized, composer)
        val colorKey = LocalColorScheme.key
        val labelColor = (composer.consume(colorKey) as ThemeColors).secondaryTextColor
        val labelSize = SpacingKt.sp(13)
        val labelWeight = 1.0F
        if (!(1.0F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        // label's slot passes straight through as dirty and 0xe. The label uses secondaryTextColor
        // at 13 sp.
        ActionButton.Text(label, LayoutWeightElement(if (1.0F > Float.MAX_VALUE) Float.MAX_VALUE else labelWeight, true), labelColor, labelSize, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, dirty and 0xe or 0xc00, 0, 131056)
        val valueColor = (composer.consume(colorKey) as ThemeColors).textColor
        val valueSize = SpacingKt.sp(13)
        val fontWeight = FontFamilies.Default
        if (!(1.6F > 0.0F)) {
            PreconditionCheck.throwIllegalArgument("invalid weight; must be greater than zero")
        }
        // (dirty shr 3) and 0xe moves value's slot into Text's first slot. The value uses
        // textColor with FontFamilies.Default and TextAlignment(6).
        ActionButton.Text(value, LayoutWeightElement(if (1.6F > Float.MAX_VALUE) Float.MAX_VALUE else 1.6F, true), valueColor, valueSize, fontWeight, null, 0L, TextAlignment(6), 0L, 0, false, 0, 0, null, composer, (dirty shr 3) and 0xe or 0x30c00, 0, 130512)
        composer.end(true)
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = UrlLineContent(label, value, changed, 0)
    }
}

// Waits for an event whose changes are all fresh, unconsumed presses and returns its first change.
suspend fun awaitPressedChange(scope: PointerScope): PointerChange {
    // Suspends for one event at a time on PointerPass.Main and loops until one qualifies. Events
    // whose flags share no bit with 0x42 are passed over without looking at their changes.
    while (true) {
        val event = scope.awaitPointerEvent(PointerPass.Main)
        val flags = event.flags
        val changes = event.changes
        if ((flags and 0x42) != 0) {
            var allNewlyPressed = true
            for (index in 0 until changes.size) {
                val change = changes[index]
                // A single consumed change, one already down before this event, or one that is not
                // down now disqualifies the whole event. Example: a second finger landing while
                // the first is held fails, because the held change has wasPressed set.
                if (change.isConsumed() || change.wasPressed || !change.pressed) {
                    allNewlyPressed = false
                    break
                }
            }
            if (allNewlyPressed) {
                // Only the first change is returned, even though every change in the event passed
                // the test.
                return changes[0]
            }
        }
    }
}

/**
 * For groups, returns displayName and the formatted ping joined by " · ". filterNotNull drops a
 * null ping, so only the name remains. Other options return name, not displayName. Example: a
 * group with groupDelay 0.12 yields displayName, then " · ", then cp_ping_ms formatted with 120.
 */
fun describeItem(option: PolicyOption, composer: Composer): String {
    // The replace group wraps both branches. formatPing's own group then exists only on the group
    // path, without moving the slots of groups around this call.
    composer.startReplaceGroup(1525859916)
    val description: String
    if (option.isGroup()) {
        description = CollectionExtensions.joinToString(ArrayExtensions.filterNotNull(arrayOf(option.displayName(), formatPing(if (option.isGroup()) option.groupDelay else option.delay, composer))), " · ", null, null, null, 62)
    } else {
        description = option.name
    }
    composer.end(false)
    return description
}

// True when the point lies inside the rectangle grown by slop on every side.
fun containsWithSlop(rect: RectF, x: Float, y: Float, slop: Float): Boolean {
    // Edges count as inside. Example: with left 10, right 20 and slop 4, x from 6 to 24 is
    // accepted and 5.9 is rejected. A negative slop shrinks the accepted area instead of growing
    // it.
    return x >= rect.left - slop && x <= rect.right + slop && y >= rect.top - slop && y <= rect.bottom + slop
}

// Delay is given in seconds; a negative value means the check timed out.
fun formatPing(delay: Float?, composer: Composer): String? {
    // A null delay returns null with no string lookup. Zero and positive values become whole
    // milliseconds. Any negative value gives the cp_ping_timeout string.
    composer.startReplaceGroup(1938879008)
    val text: String?
    if (delay == null) {
        text = null
    } else {
        val floatValue = delay.toFloat()
        if (floatValue >= 0.0F) {
            composer.startReplaceGroup(-1650547668)
            // Multiplying by 1000 and calling toInt truncates toward zero. 0.2349 gives 234, and
            // 0.0004 gives 0, which still uses the cp_ping_ms string.
            text = UpdateUtils.formatted(R.string.cp_ping_ms, arrayOf<Any?>((floatValue * 1000).toInt()), composer)
            composer.end(false)
        } else {
            // The timeout text goes through FormatUtils.stringResource under its own group key,
            // the same helper actionRow uses for its label.
            text = FormatUtils.stringResource(composer, -1650545700, R.string.cp_ping_timeout, composer, false)
        }
    }
    // The outer group closes after every branch, so it stays balanced whether delay was null,
    // non-negative or negative.
    composer.end(false)
    return text
}
