/*
 * Holds the saved progress of a suspended LicenseManager2.validate call, with fields that can hold
 * a session, a RenewalTrigger snapshot, a millisecond timestamp and a LicenseManager2 state.
 */
package app.license;

import coroutines.ContinuationBase;

public final class RenewalContinuation extends ContinuationBase {
    public LicenseState2 session;
    public Object _result;
    public int label;
    public LicenseManager2 state;
    public RenewalTrigger snapshot;
    public long timestampMillis;
    public final LicenseManager2 owner;

    public RenewalContinuation(LicenseManager2 licenseManager2, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = licenseManager2;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this._result = result;
        this.label |= Integer.MIN_VALUE;
        // Re-enters validate with null as its first argument and this object as the continuation.
        return this.owner.validate(null, this);
    }
}
