/*
 * Produces a value on demand by a mode number fixed at construction. Most modes forward to a
 * helper, return a constant, or build a new object on each call. Mode 27 probes which address
 * families have a usable source address and caches the latest result in AddressProbe. Modes above
 * 28 yield Unit.
 */
package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import density.RejectionCounterFunction
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.LinkedHashMap
import license.LicenseDefaults
import netmonitor.AddressProbe
import netmonitor.NetworkFlowState
import app.chute.core.NetworkStatusMonitor
import sink.SinkAdapter

// `field` selects which value this supplier produces.
internal class ValueSupplier(
    private val `field`: Int
) : () -> Any? {
  override fun invoke(): Any? = when (`field`) {
    0 -> {
      KLVerify.defaultPublicKey()
    }
    1 -> {
      KLVerify.v3KeyRegistry()
    }
    2 -> {
      KLVerifyState.wallClockMillis()
    }
    3 -> {
      KLVerifyState.monotonicNanos()
    }
    4 -> {
      KLVerifyState.notifyLicenseStateChanged()
    }
    5 -> d1.e_2(LinkedHashMap())
    6 -> null
    7 -> u0.b_2.u("")
    8 -> u0.b_2.u("")
    9 -> u0.b_2.u("")
    // These return new function objects rather than values: a transform that yields Unit, and a
    // supplier of Unit.
    10 -> StringTransform(20)
    11 -> ValueSupplier(13)
    12 -> null
    13 -> Unit
    // Monotonic milliseconds from the nanosecond clock: 2_500_000_000 ns gives 2500.
    14 -> (System.nanoTime() / 1_000_000L)
    15 -> KLTUNManager.isRunning()
    16 -> KLLwIPNative.getLastError()
    // The cast throws if the flow's current value is not a Boolean.
    17 -> (NetworkStatusMonitor.activeFlow.value as Boolean)
    18 -> null
    19 -> null
    20 -> SinkAdapter(LicenseDefaults)
    21 -> {
      val primary = n1.d0_2.e(4284612846L)
      val primaryVariant = n1.d0_2.e(4281794739L)
      val secondary = n1.d0_2.e(4278442694L)
      val secondaryVariant = n1.d0_2.e(4278290310L)
      val surfaceColor = n1.n_2.d_2
      val error = n1.d0_2.e(4289724448L)
      val contentColor = n1.n_2.b
      l0.l_2(
        primary, primaryVariant, secondary, secondaryVariant, surfaceColor, surfaceColor,
        error, surfaceColor, contentColor, contentColor, contentColor, surfaceColor
      )
    }
    22 -> l0.t_2.a
    23 -> RejectionCounterFunction(0)
    24 -> null
    25 -> l0.p0_2()
    26 -> throw NullPointerException()
    27 -> {
      val sourceAddressOf = AddressProbe::connectedSourceAddress
      // A null or non-IPv4 result makes the check false, as does a wildcard, loopback or
      // link-local address.
      val ipv4Address = sourceAddressOf(AddressProbe.ipv4ProbeTarget)
      val ipv4 = ipv4Address is Inet4Address &&
        !ipv4Address.isAnyLocalAddress &&
        !ipv4Address.isLoopbackAddress &&
        !ipv4Address.isLinkLocalAddress
      val ipv6Address = sourceAddressOf(AddressProbe.ipv6ProbeTarget)
      // A usable IPv6 source must be global: unique local addresses (fc00::/7) don't count.
      val ipv6 = ipv6Address is Inet6Address &&
        !ipv6Address.isAnyLocalAddress &&
        !ipv6Address.isLoopbackAddress &&
        !ipv6Address.isLinkLocalAddress &&
        !ipv6Address.isSiteLocalAddress &&
        !ipv6Address.isMulticastAddress &&
        (ipv6Address.address[0].toInt() and 0xfe) != 252
      val availability = KLAddressFamilyAvailability(ipv4, ipv6)
      // The cached availability is replaced only when the new result differs from it.
      if (availability != AddressProbe.lastAvailability) {
        AddressProbe.lastAvailability = availability
        availability.ipv4
        availability.ipv6
      }
      // The fresh result is returned whether or not it changed the cache.
      availability
    }
    28 -> NetworkFlowState()
    else -> Unit
  }
}
