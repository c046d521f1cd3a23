/*
 * Supplies composable content as a Function2 over the Composer and the changed bitmask, choosing
 * its body by the kind that the secondary constructors set. Both bodies share the MutableState
 * holding the selected licence ids. The device list adds or removes an id on each tap, with at
 * most seats ids held. The confirm body checks whether exactly seats ids are held and builds a
 * callback that hands the current list to onConfirm. Layout nodes are opened through
 * startLayoutNode, and each must be closed with endNode in nesting order.
 */
package app.license

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.theme.AppColors
import app.theme.LocalColors
import app.theme.SettingsText
import app.util2.LicenseComponents
import app.util2.Sizes
import com.calreza.chute.R

/** Composable content for choosing licence seats: kind 0 draws the confirm button, kind 1 the list of devices. */
internal class LicenseSeatsLambda private constructor(
    private val kind: Int,
    private val seats: Int,
    private val list: SeatLimit,
    private val key: MutableState<List<String>>,
    private val arg: Any?,
) : Function2<Composer, Int, Unit> {
    /**
     * Kind 0: the confirm callback travels in arg and is cast back in invoke.
     */
    constructor(seats: Int, onConfirm: Function1<Any?, Any?>, list: SeatLimit,
                key: MutableState<List<String>>) :
        this(0, seats, list, key, onConfirm)
    /**
     * Kind 1: arg holds the map from licence id to display name used as each row's title.
     */
    constructor(seats: Int, list: SeatLimit,
                key: MutableState<List<String>>, names: Map<String, String>) :
        this(1, seats, list, key, names)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        // Only kinds 0 and 1 come from the constructors, so every other value reaches the device
        // list.
        when (kind) {
            0 -> {
                val onConfirm = arg as Function1<Any?, Any?>
                // Nothing changed and the composer may skip: leave the group as it is.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // True only on an exact match: with seats 3, two chosen ids give false.
                    val chosen = key.value.size == seats
                    composer.startReplaceGroup(-784211109)
                    // The click lambda is rebuilt only when onConfirm, the seat list instance or
                    // the state object changes, or on first composition when the slot is Empty;
                    // otherwise the remembered instance is reused.
                    val c = composer.changed(onConfirm) or composer.changedInstance(list) or composer.changed(key)
                    var slot = composer.rememberedValue()
                    if (c || slot == Composer.Companion.Empty) {
                        // Reads key.value at click time, not at composition, so onConfirm receives
                        // the latest selection.
                        slot = {
                            onConfirm(key.value)
                            Unit
                        }
                        composer.updateRememberedValue(slot)
                    }
                    val onClose = slot as () -> Unit
                    composer.endReplaceGroup()
                    r0.t3_2.i(onClose, null, chosen, null, null, null, LicenseComposables.keyReset,
                        composer, 805306368, 506)
                }
            }
            else -> {
                val start = Alignment.Start
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The scroll state is remembered, so the scroll position survives
                    // recomposition.
                    val columnModifier = Modifier.verticalScroll(rememberScrollState(), true)
                    val names = arg as Map<String, String>
                    // Opens the scrolling column; the final endNode after the device loop closes
                    // it.
                    startLayoutNode(composer, columnMeasurePolicy(Arrangement.Top, start, composer, 0), columnModifier)
                    val status: String
                    // Each branch sits in its own replace group, so the slots of the plural and
                    // singular string lookups never collide when seats crosses 1.
                    if (seats > 1) {
                        composer.startReplaceGroup(-1848333562)
                        status = stringResource(R.string.lic_seat_message_many, seats)
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(-1848226705)
                        status = stringResource(R.string.lic_seat_message_one)
                        composer.endReplaceGroup()
                    }
                    SettingsText(status, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
                    Spacer(Modifier.height(4.dp), composer)
                    // Shows the chosen count against the seat total in the theme's secondary text
                    // colour at 13 sp.
                    SettingsText(stringResource(R.string.lic_seat_chosen, key.value.size, seats), null, (composer.consume(LocalColors) as AppColors).secondaryText, (Sizes.sp(13)), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                    Spacer(Modifier.height(8.dp), composer)
                    // Wraps the whole loop in one group, so the number of device rows can change
                    // between compositions.
                    composer.startReplaceGroup(-752339685)
                    list.devices.forEachIndexed { index, d ->
                        val seatTaken = key.value.contains(d.licenseId)
                        val modifier = Modifier.fillMaxWidth(1.0f)
                        composer.startReplaceGroup(2072850068)
                        // Each row remembers its own tap lambda, rebuilt when the state object,
                        // the device or the seat count changes.
                        val c = composer.changed(key) or composer.changed(d) or composer.changed(seats)
                        var slot = composer.rememberedValue()
                        if (c || slot == Composer.Companion.Empty) {
                            // Tapping a chosen device removes its id. An unchosen id is added only
                            // while fewer than seats are held, so with seats 2 and two ids held,
                            // tapping a third device does nothing. A new list is assigned each
                            // time, which is what makes the state report a change.
                            slot = {
                                if (key.value.contains(d.licenseId)) {
                                    key.value = key.value.filterNot { k -> k == d.licenseId }
                                } else if (key.value.size < seats) {
                                    key.value = key.value + d.licenseId
                                }
                            }
                            composer.updateRememberedValue(slot)
                        }
                        val tap = slot as () -> Unit
                        composer.endReplaceGroup()
                        val rowModifier = modifier.clickable(onClick = tap).padding(vertical = 4.dp)
                        // Opens the clickable row; the second endNode after the row's content
                        // closes it.
                        startLayoutNode(composer, rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, composer, 48), rowModifier)
                        r0.q0_2.a(seatTaken, null, null, false, null, composer, 48)
                        Spacer(Modifier.width(8.dp), composer)
                        require(1.0f > 0.0) { "invalid weight; must be greater than zero" }
                        // Weight 1 with fill makes the text column take whatever row width is left
                        // after the leading element and the 8 dp spacer.
                        val element = LayoutWeightElement(1.0f, true)
                        startLayoutNode(composer, columnMeasurePolicy(Arrangement.Top, start, composer, 0), element)
                        // A device id missing from names gets an empty title.
                        SettingsText(names[d.licenseId] ?: "", null, 0L, (Sizes.sp(15)), null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 3072, 3120, 120822)
                        val model = d.deviceModel
                        // Zero or negative timestamps count as unknown, so no last-seen text is
                        // built for them.
                        val seenAt = d.lastSeenAtMillis.takeIf { it > 0L }
                        composer.startReplaceGroup(-1811447891)
                        val lastSeen = if (seenAt != null) LicenseComponents.lastSeenText(seenAt, composer) else null
                        composer.endReplaceGroup()
                        // With model "X" and no last-seen text the detail is just "X"; with both
                        // null it is empty and the detail line is skipped.
                        val detail = listOfNotNull(model, lastSeen).joinToString(" · ")
                        composer.startReplaceGroup(-1811444514)
                        if (detail.isNotBlank()) {
                            LicenseComponents.DetailText(detail, composer, 0)
                        }
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(-1811441925)
                        // Only the first device in list order gets the lic_device_lru label, drawn
                        // in the accent colour.
                        if (index == 0) {
                            SettingsText(stringResource(R.string.lic_device_lru), null, (composer.consume(LocalColors) as AppColors).accent, (Sizes.sp(12)), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)
                        }
                        composer.endReplaceGroup()
                        // The first endNode closes the weighted text column, the second the row.
                        composer.endNode()
                        composer.endNode()
                    }
                    composer.endReplaceGroup()
                    // Closes the scrolling column opened before the status text.
                    composer.endNode()
                }
            }
        }
    }

    /** Opens a layout node with the given measure policy and modifier; the caller closes it with endNode. */
    private fun startLayoutNode(composer: Composer, measurePolicy: MeasurePolicy, modifier: Modifier) {
        // The key hash and composition locals are read before the node starts, so they belong to
        // the enclosing group.
        val keyHash = composer.compoundKeyHash
        val locals = composer.currentCompositionLocalMap
        val materialized = composer.materializeModifier(modifier)
        composer.startReusableNode()
        // On first insertion a new ComposeUiNode is created; on recomposition the existing node is
        // reused.
        if (composer.inserting) {
            composer.createNode(ComposeUiNode.Constructor)
        } else {
            composer.useNode()
        }
        Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        Updater<ComposeUiNode>(composer).set(locals, ComposeUiNode.SetResolvedCompositionLocals)
        // The composite key hash is kept in a slot and pushed to the node only on insertion or
        // when it differs from the remembered value.
        if (composer.inserting || composer.rememberedValue() != keyHash) {
            composer.updateRememberedValue(keyHash)
            composer.apply(keyHash, ComposeUiNode.SetCompositeKeyHash)
        }
        // The materialized modifier is applied last, after the policy, locals and key hash are in
        // place.
        Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
    }
}
