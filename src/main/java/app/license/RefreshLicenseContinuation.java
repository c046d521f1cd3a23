/*
 * Suspended progress of LicenseService.refreshLicense, including a LicenseState input slot; on
 * resume it stores the result, flags the label and calls refreshLicense with itself.
 */
package app.license;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshLicenseContinuation extends ContinuationImpl {
    public final LicenseService owner;
    public LicenseService state;
    public LicenseState input;
    public Object result;
    public int label;

    public RefreshLicenseContinuation(LicenseService licenseService, ContinuationImpl continuation) {
        super(continuation);
        this.owner = licenseService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit and keeps the lower label bits.
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshLicense(this);
    }
}
