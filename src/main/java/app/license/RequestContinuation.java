/*
 * Holds the saved progress of a suspended LicenseClient.revokeAll call; resuming stores the value,
 * sets the sign bit of label and re-enters revokeAll with itself.
 */
package app.license;

import coroutines.ContinuationBase;

public final class RequestContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public final LicenseClient owner;

    public RequestContinuation(LicenseClient licenseClient, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = licenseClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.revokeAll(null, this);
    }
}
