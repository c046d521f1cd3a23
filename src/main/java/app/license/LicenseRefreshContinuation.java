/*
 * Resume hook for LicenseClient.requestSigned. invokeSuspend stores the result, sets the sign bit
 * of label and re-enters requestSigned with four nulls and itself, so it declares the same
 * NoSuchAlgorithmException. marker, path, params, headers, timestamp and client are not set here.
 */
package app.license;

import app.util2.ManagedConfigMarker;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LicenseRefreshContinuation extends uh.c_2 {
    public Object result;
    public final LicenseClient owner;
    public int label;
    public ManagedConfigMarker marker;
    public String path;
    public Map params;
    public LinkedHashMap headers;
    public long timestamp;
    public LicenseClient client;

    public LicenseRefreshContinuation(LicenseClient owner, uh.c_2 uh) {
        super(uh);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) throws NoSuchAlgorithmException {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.requestSigned(null, null, null, null, this);
    }
}
