/*
 * Saves the suspended progress of LicenseService.fetchAccountLicense; on resume it stores the
 * result, flags the label and calls fetchAccountLicense again with itself.
 */
package app.license;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchAccountLicenseContinuation extends ContinuationImpl {
    public final LicenseService owner;
    public LicenseService state;
    public Object result;
    public int label;

    public FetchAccountLicenseContinuation(LicenseService licenseService, ContinuationImpl continuation) {
        super(continuation);
        this.owner = licenseService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit is set; the remaining label bits keep the value the resumed call left.
        this.label |= Integer.MIN_VALUE;
        return this.owner.fetchAccountLicense(this);
    }
}
