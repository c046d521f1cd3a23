/*
 * A two-argument Kotlin suspend lambda that completes at once with the boolean given as its first
 * argument. invoke casts the arguments, create builds a fresh instance holding that boolean and
 * the caller's continuation, and invokeSuspend rethrows any failure in its result before returning
 * the flag. Both variant values take identical paths; variant only picks the value copied into the
 * new instance.
 */
package app.chute.core;

import kotlin.ResultKt;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Suspend lambda that returns the boolean it was created with.
 */
public final class FlagContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set by create after construction, not by the constructor, and read back by invokeSuspend.
     */
    public boolean flag;
    public final int variant;

    public FlagContinuation(int arity, Continuation completion, int variant) {
        super(arity, completion);
        this.variant = variant;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (variant) {
            case 0:
                FlagContinuation smc = new FlagContinuation(2, continuation, 0);
                // value must be a Boolean; a null or other type fails here on the cast or
                // unboxing.
                smc.flag = ((Boolean) value).booleanValue();
                return smc;
            default:
                FlagContinuation smc2 = new FlagContinuation(2, continuation, 1);
                smc2.flag = ((Boolean) value).booleanValue();
                return smc2;
        }
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        int selected = variant;
        boolean booleanValue = ((Boolean) value).booleanValue();
        Continuation continuation = (Continuation) completion;
        switch (selected) {
            case 0:
                // Runs the fresh instance with Unit as its result, so it finishes without
                // suspending.
                return ((FlagContinuation) create(booleanValue, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((FlagContinuation) create(booleanValue, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (variant) {
            case 0:
                // Throws if result carries a failure, so a failed resume never yields the flag.
                ResultKt.throwOnFailure(result);
                return this.flag;
            default:
                ResultKt.throwOnFailure(result);
                return this.flag;
        }
    }
}
