/*
 * Runs a stored Function1 with a stored int when invoked without arguments. Modes 0 and 1 call the
 * callback directly and return Unit. Every other mode returns what the static applyCallback helper
 * returns for the same pair.
 */
package app.ui;

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleMagicSock;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Invokes a callback with a fixed int argument.
 */
public final class DeferredCallback implements Function0 {

    public final int mode;
    public final Function1 callback;
    public final int argument;

    public DeferredCallback(int value, int mode, Function1 callback) {
        this.mode = mode;
        this.callback = callback;
        this.argument = value;
    }

    @Override
    public final Object invoke() {

        switch (this.mode) {

            case 0:
                // The int is boxed to Integer, and the callback's own return value is discarded in
                // favour of Unit.
                this.callback.invoke(argument);
                return Unit.INSTANCE;
            case 1:
                this.callback.invoke(argument);
                return Unit.INSTANCE;
            case 2:
            // Mode 2 and any unlisted mode, including negatives, take this branch.
            default:
                Function1 target = this.callback;
                int value = argument;
                return KLTailscaleMagicSock.applyCallback(target, value);

        }

    }
}
