/*
 * Carries the suspended progress of LicenseApi.fetchLicenseById; on resume it stores the outcome,
 * flags the label and re-enters fetchLicenseById with null arguments and itself.
 */
package app.license;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchLicenseByIdContinuation extends ContinuationImpl {
    public final LicenseApi owner;
    public LicenseApi state;
    public Object result;
    public int label;

    public FetchLicenseByIdContinuation(LicenseApi licenseApi, ContinuationImpl continuation) {
        super(continuation);
        this.owner = licenseApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks the resume, and the lower label bits are kept unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.owner.fetchLicenseById(null, null, this);
    }
}
