package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task that passes a captured link callback and a captured link to a
 * {@link KLXHTTPMuxManager} handler selected by {@code kind}.
 */
public final class LinkCallTask implements ci.a_2 {
  public final ci.e_2 function;
  public final KLXHTTPH2Link link;
  public final int kind;

  public LinkCallTask(ci.e_2 function, KLXHTTPH2Link link, int kind) {
    this.kind = kind;
    this.function = function;
    this.link = link;
  }

  @Override
  public final Object invoke() {
    // Kind 0 selects the Locked variant. Every other value calls notifyLinkReady, so kinds above 1
    // behave as kind 1.
    switch (this.kind) {
      case 0:
        return KLXHTTPMuxManager.notifyLinkReadyLocked(function, link);
      default:
        return KLXHTTPMuxManager.notifyLinkReady(function, link);
    }
  }
}
