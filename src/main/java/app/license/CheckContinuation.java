/*
 * Holds the saved progress of a suspended LicenseClient.listPasses call; invokeSuspend stores the
 * resumed value and re-enters listPasses with this object.
 */
package app.license;

import coroutines.ContinuationBase;

public final class CheckContinuation extends ContinuationBase {
    public LicenseParser parser;
    public Object result;
    public int label;
    public final LicenseClient owner;

    public CheckContinuation(LicenseClient licenseClient, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = licenseClient;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // Both other arguments are null, so this object is the only state handed back.
        return this.owner.listPasses(null, null, this);
    }
}
