/*
 * Holds the saved progress of a suspended LicenseManager2.renew call, with slots for a
 * LicenseManager2 state and a millisecond value.
 */
package app.license;

import coroutines.ContinuationBase;

public final class DelayContinuation extends ContinuationBase {
    public LicenseManager2 state;
    public long timeoutMillis;
    public Object _result;
    public int label;
    public final LicenseManager2 owner;

    public DelayContinuation(LicenseManager2 licenseManager2, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = licenseManager2;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this._result = result;
        this.label |= Integer.MIN_VALUE;
        // Re-enters renew with 0L for its long argument and with this object as the continuation.
        return this.owner.renew(0L, this);
    }
}
