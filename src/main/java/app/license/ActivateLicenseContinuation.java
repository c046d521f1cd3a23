/*
 * Saves the suspended progress of LicenseService.activateLicense; on resume it records the result,
 * flags the label and re-enters activateLicense with itself.
 */
package app.license;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ActivateLicenseContinuation extends ContinuationImpl {
    public final LicenseService owner;
    public LicenseService state;
    public Object result;
    public int label;

    public ActivateLicenseContinuation(LicenseService licenseService, ContinuationImpl continuation) {
        super(continuation);
        this.owner = licenseService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The OR sets only the sign bit, so the lower label bits stay intact for the resumed call.
        this.label |= Integer.MIN_VALUE;
        return this.owner.activateLicense(null, null, this);
    }
}
