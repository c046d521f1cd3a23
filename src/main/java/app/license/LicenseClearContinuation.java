/*
 * Resume hook for LicenseClient.fetchCertificate. invokeSuspend stores the result, sets the sign
 * bit of label and re-enters fetchCertificate with two nulls and itself. key is not written here.
 */
package app.license;

public final class LicenseClearContinuation extends uh.c_2 {
    public Object result;
    public final LicenseClient owner;
    public int label;
    public String key;

    public LicenseClearContinuation(LicenseClient owner, uh.c_2 uh) {
        super(uh);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) throws ChuteLicenseException {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.fetchCertificate(null, null, this);
    }
}
