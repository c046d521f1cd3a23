/*
 * Holds the saved progress of a suspended LicenseClient.revokeKey call; invokeSuspend records the
 * resumed value, sets the sign bit of label and calls revokeKey again with itself.
 */
package app.license;

import coroutines.ContinuationBase;

public final class RefreshContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public final LicenseClient owner;

    public RefreshContinuation(LicenseClient licenseClient, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = licenseClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.revokeKey(null, null, this);
    }
}
