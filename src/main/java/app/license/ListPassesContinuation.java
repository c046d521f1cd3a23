/*
 * Suspended progress of LicenseApi.listPasses, whose state slot is typed LicenseGate rather than
 * the owner's type; on resume it re-enters listPasses with null arguments and itself.
 */
package app.license;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ListPassesContinuation extends ContinuationImpl {
    public LicenseGate state;
    public final LicenseApi owner;
    public Object result;
    public int label;

    public ListPassesContinuation(LicenseApi licenseApi, ContinuationImpl continuation) {
        super(continuation);
        this.owner = licenseApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit of label changes here.
        this.label |= Integer.MIN_VALUE;
        return this.owner.listPasses(null, null, this);
    }
}
