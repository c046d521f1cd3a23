/*
 * Holds a target, an argument and a selector until invoke() runs one static task of
 * KLPolicyTCPSocket or KLTCPSelector; types are not checked at construction, so a mismatched
 * target or argument surfaces as a ClassCastException only when invoke runs.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

import ci.a_2;

import java.nio.channels.SelectableChannel;
import java.util.concurrent.CompletableFuture;

/**
 * Deferred action on a socket or selectable channel, chosen by {@code selector}.
 */
public final class DeferredSocketAction implements a_2 {
    public final Object target;
    public final int selector;
    public final Object argument;

    public DeferredSocketAction(Object target, int selector, Object argument) {
        this.selector = selector;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return KLPolicyTCPSocket.pendingWriteTask((KLPolicyTCPSocket) this.target, (KLPolicyTCPSocket.PendingWrite) this.argument);
            // Any selector other than 0, negative ones included, lands here.
            default:
                return KLTCPSelector.registerTask((SelectableChannel) this.target, (CompletableFuture) this.argument);
        }
    }
}
