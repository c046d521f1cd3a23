/*
 * Carries the suspended state of CoroutineUtils.awaitCompletion. On resumption, invokeSuspend
 * stores the incoming result, sets the top bit of label, and calls awaitCompletion again with a
 * null first argument and this object.
 */
package net.valroza;

import app.ui3.CoroutineUtils;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CloseContinuation extends ContinuationImpl {
    public Object result;

    public SocketConnection connection;

    public int label;

    public CloseContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Integer.MIN_VALUE is only the sign bit, so the low bits survive; for example, label 1
        // becomes -2147483647.
        this.label |= Integer.MIN_VALUE;
        return CoroutineUtils.awaitCompletion(null, this);
    }
}
