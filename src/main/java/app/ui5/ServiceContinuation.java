/*
 * invokeSuspend stores the incoming result in result, sets the top bit of labelIndex, and
 * re-enters owner.emit with a null value and this same object as the continuation.
 */
package app.ui5;

import app.callbacks2.FlowMapper;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation that resumes {@code FlowMapper.emit}. */
public final class ServiceContinuation extends ContinuationImpl {

    public final FlowMapper owner;
    public int labelIndex;
    public Object result;

    public ServiceContinuation(FlowMapper owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Sets bit 31. For example, a label of 1 becomes 0x80000001, which reads as a negative
        // int.
        labelIndex |= 0x80000000;
        return owner.emit(null, this);
    }
}
