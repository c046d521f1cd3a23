/*
 * Pairs an ElementTracker with a kind-0 BridgeFunction bound to this reader, so every call of that
 * function writes its result into optional.
 */
package app.serial

import app.descriptors.Descriptor
import app.markers.ElementTracker

class AbsentReader(descriptor: Descriptor) {
  var optional: Boolean = false
  val delegate: ElementTracker = ElementTracker(
    descriptor,
    BridgeFunction(
      arity = 2,
      receiver = this,
      owner = AbsentReader::class.java,
      name = "readIfAbsent",
      signature = "readIfAbsent(Lkotlinx/serialization/descriptors/SerialDescriptor;I)Z",
      flags = 0,
      kind = 0
    )
  )
}
