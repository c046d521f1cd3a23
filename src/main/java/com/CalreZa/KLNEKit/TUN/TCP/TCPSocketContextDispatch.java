/*
 * Holds one socket context and a kind. invoke calls KLTUNTCPSocketContext.lambda$0 for kind 0 and
 * lambda$1 for every other kind, passing the context.
 */
package com.CalreZa.KLNEKit.TUN.TCP;

import kotlin.jvm.functions.Function0;

/**
 * Merged lambda dispatch over a KLTUNTCPSocketContext; kind selects the lambda body to run.
 */
public final class TCPSocketContextDispatch implements Function0 {
    public final int kind;
    public final KLTUNTCPSocketContext context;

    /**
     * The context is not checked here; a null reaches the chosen body unchanged when invoke runs.
     */
    public TCPSocketContextDispatch(KLTUNTCPSocketContext context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        int k = this.kind;
        KLTUNTCPSocketContext ctx = this.context;
        switch (k) {
            case 0: return KLTUNTCPSocketContext.lambda$0(ctx);
            default: return KLTUNTCPSocketContext.lambda$1(ctx);
        }
    }
}
