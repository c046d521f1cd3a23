/*
 * A two-argument function object whose behaviour is chosen by kind: the constructor hands arity,
 * flags, owner, receiver, name and signature to the superclass, and invoke casts both arguments
 * and the stored receiver to the types the selected branch expects. Kind 0 computes the
 * AbsentReader flag, 1 starts a tunnel manager, 2 moves focus through a ViewHost, 3 checks a
 * license record against a signature, and 4 reacts to a focus state change on a FocusController.
 * Every other kind reports an event. A kind paired with the wrong receiver or argument types fails
 * with ClassCastException inside invoke.
 */
package app.serial

import app.callbacks.ChuteTask
import app.coroutines.CoroutineBuilders
import app.descriptors.Descriptor
import app.events.EventReporter
import app.focus.FocusDirection
import app.focus.FocusState
import app.focus.VpnState
import app.geometry.Bounds
import app.interaction.FocusGained
import app.interaction.FocusLost
import app.license.LicenseRecordCodec
import app.nodes.NodeUtils
import app.platform.ViewHost
import app.scroll.PinHandle
import app.scroll.ShapeTokens
import app.ui.FocusController
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Core.KLTUNRuntimeConfig
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter

class BridgeFunction(
  arity: Int,
  receiver: Any?,
  owner: Class<*>,
  name: String,
  signature: String,
  flags: Int,
  val kind: Int
) : kotlin.jvm.internal.k_2(arity, flags, owner, receiver, name, signature), (Any?, Any?) -> Any? {
  override fun invoke(p1: Any?, p2: Any?): Any? {
    when (kind) {
      0 -> {
        val descriptor = p1 as Descriptor
        val index = (p2 as Number).toInt()
        val receiver = this.receiver as AbsentReader
        // True only for an element that is not marked optional and whose descriptor is nullable; a
        // nullable element with a default gives false. The value is stored on the reader and also
        // returned.
        receiver.optional = !descriptor.isElementOptional(index) && descriptor.elementDescriptor(index).isNullable()
        return receiver.optional
      }
      // Returns Unit only after startBlocking has returned.
      1 -> {
        val observer = p1 as KLTUNPlatformAdapter
        val config = p2 as KLTUNRuntimeConfig
        (this.receiver as KLTUNManager).startBlocking(observer, config)
        return Unit
      }
      2 -> {
        val state = p1 as FocusDirection
        val action = p2 as Bounds
        // The result of moveFocus is returned unchanged.
        return ViewHost.moveFocus(this.receiver as ViewHost, state, action)
      }
      3 -> {
        val base64 = p1 as String
        val signature = p2 as String
        val receiver = this.receiver as LicenseRecordCodec
        // Locking on the codec makes the session read and the HMAC check serialize with any other
        // code synchronized on the same instance.
        return synchronized(receiver) {
          when {
            // A blank signature is rejected at once, without consulting the session or verifyHmac.
            signature.isBlank() -> false
            else -> {
              val session = receiver.session
              when {
                // Fast path: if the cached session's "record_hmac" equals the signature and
                // re-serializing its record reproduces base64 exactly, the answer is true without
                // recomputing. The same signature with a changed record falls through to
                // verifyHmac.
                session != null && session.entries["record_hmac"] == signature &&
                  LicenseRecordCodec.serialize(session.record) == base64 -> true
                else -> receiver.verifyHmac(base64, signature)
              }
            }
          }
        }
      }
      4 -> {
        val previousState = p1 as FocusState
        val currentState = p2 as FocusState
        val controller = receiver as FocusController
        // Nothing happens unless the controller is attached and the active flag actually differs
        // between the previous and current state.
        if (controller.attached) {
          val isSwitchedOn = (currentState as VpnState).isActive()
          if (isSwitchedOn != (previousState as VpnState).isActive()) {
            controller.onFocusChanged?.invoke(isSwitchedOn)
            if (isSwitchedOn) {
              CoroutineBuilders.launch(controller.coroutineScope(), null, null, ChuteTask(controller, null, 14), 3)
              val newTorService = kotlin.jvm.internal.z_2(0)
              NodeUtils.observeReads(controller, ShapeTokens(newTorService, 24, controller))
              // Whatever observeReads leaves in newTorService.a is taken as an optional PinHandle,
              // acquired when present and stored, replacing pinHandle even when it is null.
              val pinned = newTorService.a as PinHandle?
              pinned?.acquire()
              controller.pinHandle = pinned
              val coordinates = controller.coordinates
              // The position observer is told only when coordinates exist and their node is still
              // attached.
              if (coordinates != null && coordinates.node().isAttached) {
                controller.positionObserver()?.onPositioned(controller.coordinates)
              }
            } else {
              // The held handle is released before the field is cleared.
              controller.pinHandle?.release()
              controller.pinHandle = null
              controller.positionObserver()?.onPositioned(null)
            }
            // Semantics are invalidated on every switch, in either direction.
            NodeUtils.invalidateSemantics(controller)
            val tunnelIntent = controller.interactionSource
            if (tunnelIntent != null) {
              if (isSwitchedOn) {
                // An outstanding FocusGained is closed with FocusLost before a new one is emitted.
                // The new one is stored so the next switch can close it, keeping at most one gain
                // open.
                controller.focusInteraction?.let {
                  controller.emit(tunnelIntent, FocusLost(it))
                  controller.focusInteraction = null
                }
                val disallowedNetworkIntent = FocusGained()
                controller.emit(tunnelIntent, disallowedNetworkIntent)
                controller.focusInteraction = disallowedNetworkIntent
              } else {
                // Switching off only closes the outstanding gain, if any.
                controller.focusInteraction?.let {
                  controller.emit(tunnelIntent, FocusLost(it))
                  controller.focusInteraction = null
                }
              }
            }
          }
        }
        return Unit
      }
      else -> {
        // Covers every kind other than 0 to 4, including negative values.
        val packageName = p1 as String
        val allowedAddresses = p2 as Map<*, *>
        EventReporter.report(packageName, allowedAddresses)
        return Unit
      }
    }
  }
}
