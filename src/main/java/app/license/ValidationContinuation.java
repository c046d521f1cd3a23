/*
 * Holds the saved progress of a suspended LicenseClient.verifyCode call, with a LicenseClient
 * state slot; resuming re-enters verifyCode with three nulls and itself.
 */
package app.license;

import coroutines.ContinuationBase;

public final class ValidationContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public LicenseClient state;
    public final LicenseClient owner;

    public ValidationContinuation(LicenseClient licenseClient, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = licenseClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.verifyCode(null, null, null, this);
    }
}
