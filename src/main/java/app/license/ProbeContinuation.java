/*
 * Suspended progress of ServiceHolder.probe, with extra J$0, source and state slots; on resume it
 * stores the result and calls probe again with itself.
 */
package app.license;

import app.configuration.ServiceHolder;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProbeContinuation extends ContinuationImpl {
    public long J$0;
    public final ServiceHolder owner;
    public ServiceHolder source;
    public LicenseState state;
    public Object result;
    public int label;

    public ProbeContinuation(ServiceHolder serviceHolder, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceHolder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The lower label bits survive; only the sign bit is added.
        this.label |= Integer.MIN_VALUE;
        return this.owner.probe(this);
    }
}
