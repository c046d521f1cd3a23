/*
 * Lets KLOuterTLSAlertFilter reach the static outer-suffix lookup through its Judge interface,
 * holding no state and forwarding the list unchanged.
 */
package com.CalreZa.KLNEKit.Network;

import java.util.List;

/** Adapts {@link KLEXTLSSocket#nullOuterSuffix} to {@code KLOuterTLSAlertFilter.Judge}. */
public final class OuterSuffixFilterJudge implements KLOuterTLSAlertFilter.Judge {
  @Override
  public final Integer outerSuffix(List list) {
    return KLEXTLSSocket.nullOuterSuffix(list);
  }
}
