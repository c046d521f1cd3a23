/*
 * Carries the suspended progress of LicenseApi.fetchLicenseByMail; on resume it stores the
 * outcome, flags the label and re-enters fetchLicenseByMail with null arguments and itself.
 */
package app.license;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchLicenseByMailContinuation extends ContinuationImpl {
    public final LicenseApi owner;
    public LicenseApi state;
    public Object result;
    public int label;

    public FetchLicenseByMailContinuation(LicenseApi licenseApi, ContinuationImpl continuation) {
        super(continuation);
        this.owner = licenseApi;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks the resume, and the other label bits keep their value.
        this.label |= Integer.MIN_VALUE;
        return this.owner.fetchLicenseByMail(null, null, this);
    }
}
