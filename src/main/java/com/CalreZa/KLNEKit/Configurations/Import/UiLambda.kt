/*
 * Packs up to four captured values into generic slots and, on invoke, casts them back according to
 * kind to run one of five bodies: payload-entry mapping, a process-lookup callback, registering a
 * resume observer on a lifecycle owner, handling a device-removal request according to license
 * policy, or filling an item list scope. The second constructor fixes kind to 4 and places its
 * arguments in the slot order the last branch reads. A slot's meaning depends entirely on kind, so
 * each kind must be built with matching slot types, or invoke fails on a cast.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import androidx.lifecycle.v_2
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import app.binding.ComposeContentLambda
import composition.ContentLambda
import effects.VpnPrepareResult
import errors.ExhaustiveError
import indexing.IndexedKeyLambda
import kotlin.jvm.internal.x_2
import license.DeviceAction
import app.license.LicenseManager
import license.LicenseState
import lists.ItemListScope
import app.animation.ListItemLookup
import app.ui2.NoticeType
import rows.ItemRowContent
import app.ui5.RemoveDeviceAction
import app.ui5.ResumeObserver
import selectors.KeySelector
import u0.a1_2
import u0.v0_2
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Single-argument function object; [kind] selects which body runs.
 */
class UiLambda : ci.c_2<Any?, Any?> {
    @JvmField val kind: Int
    @JvmField val first: Any?
    @JvmField val second: Any?
    @JvmField val third: Any?
    @JvmField val fourth: Any?

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Stores onSelect in fourth and the two states in second and third, matching the casts in the
     * else branch; kind 4 reaches that branch because no earlier case matches it.
     */
    constructor(list: List<*>, onSelect: ci.c_2<*, *>, firstState: v0_2<*>, secondState: v0_2<*>) {
        kind = 4
        first = list
        fourth = onSelect
        second = firstState
        third = secondState
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // Every branch casts p1 and the slots without a check; kinds 0 and 1 delegate entirely and
        // return whatever the called method returns.
        return when (kind) {
            0 -> KLProviderPayloadConverter.mapPayloadEntry(
                first as String,
                second as x_2,
                third as ArrayList<String>,
                fourth as ci.c_2<*, *>,
                p1 as String
            )

            1 -> KLProxySocket.handleProcessLookup(
                first as AtomicBoolean,
                second as AtomicReference<*>,
                third as KLProxySocket,
                fourth as ci.a_2<*>,
                p1 as KLLocalProcessLookup.ProcessInfo
            )

            2 -> {
                val owner = first as v_2
                val manager = second as LicenseManager
                val state = third as v0_2<*>
                val counter = fourth as a1_2
                // Observer is attached to the owner's lifecycle; the returned handle undoes it
                val observer = ResumeObserver(manager, state, counter)
                owner.g().a(observer)
                VpnPrepareResult(owner, 10, observer)
            }

            3 -> {
                val licenseState = first as v0_2<*>
                val selectedDevice = second as v0_2<Any?>
                val activity = third as LicenseActivity
                val dialogShown = fourth as v0_2<*>
                val device = p1 as RemoveDeviceAction
                // A null license state or a missing policy falls back to DeviceAction.NONE, so the
                // switch below still runs.
                val value = licenseState.value as LicenseState?
                val action = value?.policy?.action ?: DeviceAction.NONE
                // Ordinals 0 and 1 store the device in selectedDevice, 2 shows an informational
                // notice and 3 marks the dialog as shown; any other ordinal throws
                // ExhaustiveError.
                when (action.ordinal) {
                    0, 1 -> selectedDevice.value = device
                    2 -> {
                        val message = activity.getString(R.string.lic_contact_admin)
                        LicenseActivity.showNotice(activity, message, NoticeType.INFO)
                    }
                    3 -> ComposeContentLambda.setDialogShown(dialogShown, true)
                    else -> throw ExhaustiveError(false, 12)
                }
                nh.x_2.a
            }

            else -> {
                val list = first as List<*>
                val onSelect = fourth as ci.c_2<*, *>
                val firstState = second as v0_2<*>
                val secondState = third as v0_2<*>
                val scope = p1 as ItemListScope
                // The key factory, type lookup and row content are all built over the same list,
                // and its size is passed with them, so the item count matches the list they index.
                val keySelector = KeySelector(20)
                val size = list.size
                val keyFactory = IndexedKeyLambda(keySelector, 8, list)
                val typeLookup = ListItemLookup(list, 11)
                val rowContent = ItemRowContent(list, onSelect, firstState, secondState)
                scope.addItems(size, keyFactory, typeLookup, ContentLambda(-632812321, rowContent, true))
                nh.x_2.a
            }
        }
    }
}
