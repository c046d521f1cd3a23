/*
 * Wraps a stored Function0 as a java.lang.Runnable that hands it to one of five static helpers
 * chosen by selector, for APIs that accept only Runnable.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;

public final class RunnableDispatcher implements Runnable {
    public final int selector;
    public final Function0 task;

    // selector picks which captured lambda body run() executes with task.
    public RunnableDispatcher(int selector, Function0 task) {
        this.selector = selector;
        this.task = task;
    }

    @Override
    public void run() {
        // Each case returns right after its call, so only one helper runs each time run() is
        // called.
        switch (selector) {
            case 0:
                KLAddressFamilyHealth.j(task);
                return;
            case 1:
                KLGRPCSocket.b(task);
                return;
            case 2:
                KLMonoTimer.c(task);
                return;
            case 3:
                KLXHTTPUploader.c(task);
                return;
            // Selector 4, and any unmatched value, goes to the KLuTLSSocket companion helper.
            default:
                KLuTLSSocket.Companion.a(task);
        }
    }
}
