/*
 * Carries the suspended state of SocketSession.connect for one session, which the constructor
 * fixes. Resuming stores the result, sets the sign bit of label, and calls session.connect with a
 * null first argument and this object. pendingValue, handle and waiter are not touched here.
 */
package net.valroza;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectContinuation extends ContinuationImpl {
    public Object result;
    public final SocketSession session;

    public Object pendingValue;

    public SocketHandle handle;

    public vi.c_2 waiter;

    public int label;

    public ConnectContinuation(SocketSession session, Continuation continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.session.connect(null, this);
    }
}
