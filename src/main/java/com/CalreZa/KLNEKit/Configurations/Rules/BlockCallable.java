/*
 * Bundles a boolean and a selector into one Function1, so one class can stand in for three call
 * handlers; invoke passes the stored flag and the incoming call to the handler the selector names.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.jvm.functions.Function1;

// Selects one of several flag-bound call handlers by index.
public final class BlockCallable implements Function1<KLJQRuntime.Call, Object> {
    public final int selector;
    public final boolean flag;

    public BlockCallable(boolean flag, int selector) {
        this.selector = selector;
        this.flag = flag;
    }

    @Override
    public Object invoke(KLJQRuntime.Call call) {
        // Any selector other than 0 or 1, such as 7 or -1, reaches quantifiedCall.
        switch (selector) {
            case 0:
                return KLJQRuntime.quantifiedCheck(flag, call);
            case 1:
                return KLJQRuntime.quantifiedTest(flag, call);
            case 2:
            default:
                return KLJQRuntime.quantifiedCall(flag, call);
        }
    }
}
