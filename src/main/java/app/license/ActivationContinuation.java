/*
 * Holds the saved progress of a suspended LicenseClient.sendCode call, and resumes it by calling
 * sendCode again with itself as the continuation.
 */
package app.license;

import coroutines.ContinuationBase;

public final class ActivationContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public LicenseResetMode state;
    public final LicenseClient owner;

    public ActivationContinuation(LicenseClient licenseClient, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = licenseClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit leaves the lower bits of label, and so the recorded step,
        // unchanged.
        this.label |= Integer.MIN_VALUE;
        // The three other arguments are null, so this object is the only state handed back to
        // sendCode.
        return this.owner.sendCode(null, null, null, this);
    }
}
