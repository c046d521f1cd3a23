/*
 * Resume hook for LicenceService.logout. invokeSuspend stores the result, sets the sign bit of
 * label and calls logout again, passing null and itself.
 */
package app.license;

public final class ChuteRenewContinuation extends uh.c_2 {
    public Object result;
    public final LicenceService owner;
    public int label;

    public ChuteRenewContinuation(LicenceService owner, uh.c_2 uh) {
        super(uh);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.logout(null, this);
    }
}
