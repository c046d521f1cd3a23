/*
 * Resume point for a suspend call made through SuspendDispatcher. It keeps the last result and a
 * label, and on resume it stores the result, sets the label's sign bit and calls the dispatcher
 * again with itself.
 */
package app.ui;

import app.coroutines.Continuation;
import continuations.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public final SuspendDispatcher dispatcher;
    public Object result;
    /**
     * The resume path ORs in Integer.MIN_VALUE. For example, a label of 1 becomes negative, while
     * its low bits are kept.
     */
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit tells the dispatcher that it is being resumed.
        this.label |= Integer.MIN_VALUE;
        // Passes null as the first argument and this continuation as the second. The dispatcher's
        // return value becomes the result of the resume.
        return this.dispatcher.invoke(null, this);
    }

    public SuspendContinuation(SuspendDispatcher dispatcher, Continuation continuation) {
        super(continuation);
        this.dispatcher = dispatcher;
    }
}
