/*
 * Turns a license certificate string into a VerifiedCertificate, or throws InvalidLicenseException
 * with an INVALID, EXPIRED or WRONG_PLATFORM reason. verify normalises the input and hands it to
 * the signatureVerifier function. It then parses the returned infoJson and reads its fields. Last,
 * it checks status, platform, id and pass, and expiry, in that order.
 */
package app.license;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps;

import app.dashboard.ValueMapper;

import app.proxy.editor.LazyProvider;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class LicenseVerifier {
    public final Function1 signatureVerifier;
    public final Function0 clock;
    public final pc.l_2 json;

    /**
     * The verifier function must return a NativeVerifyResult or null, and the clock must return a
     * Number, because verify casts both results.
     */
    public LicenseVerifier() {
        ValueMapper valueMapper = new ValueMapper(24);
        LazyProvider timeSource = new LazyProvider(16);
        this.signatureVerifier = valueMapper;
        this.clock = timeSource;
        this.json = new pc.l_2();
    }

    /**
     * Returns null both for a missing key and for a pc.q_2 element, and callers treat either case
     * as absent.
     */
    public static String getStringField(pc.r_2 jsonObject, String key) {
        pc.o_2 element = jsonObject.s(key);
        if (element == null || element instanceof pc.q_2) {
            return null;
        }
        return element.n();
    }

    public final VerifiedCertificate verify(String input) {
        String codePoints = StringOps.normalize(input, "certificate", input);
        if (StringsKt.isBlank(codePoints)) {
            throw new InvalidLicenseException(ProfileValueHandler.INVALID, "License certificate is blank");
        }
        NativeVerifyResult nativeVerifyResult = (NativeVerifyResult) this.signatureVerifier.invoke(codePoints);
        if (nativeVerifyResult == null) {
            throw new InvalidLicenseException(ProfileValueHandler.INVALID, "License certificate signature is invalid");
        }
        String infoJson = nativeVerifyResult.infoJson;
        Object failure;
        // Parse exceptions become a Result failure and then null, so a thrown error and a null
        // parse both reach the malformed check.
        try {
            failure = (pc.r_2) this.json.b(pc.r_2.class, infoJson);
        }
        catch (Throwable th) {
            failure = ResultKt.createFailure(th);
        }
        pc.r_2 json = (pc.r_2) (failure instanceof Result.Failure ? null : failure);
        // This check runs before the status checks, so a status 0 result with unparseable info
        // reports malformed info rather than a bad signature.
        if (json == null) {
            throw new InvalidLicenseException(ProfileValueHandler.INVALID, "License certificate info is malformed");
        }
        String pass = getStringField(json, "id");
        String pass2 = getStringField(json, "pass");
        String account = getStringField(json, "account");
        // ltime, atype and trail each become null when absent or a pc.q_2 element, which lets the
        // defaults below apply.
        pc.o_2 ltimeElement = json.s("ltime");
        Long ltime;
        if (ltimeElement == null || ltimeElement instanceof pc.q_2) {
            ltime = null;
        } else {
            ltime = ltimeElement.k();
        }
        pc.o_2 atypeElement = json.s("atype");
        Integer platform;
        if (atypeElement == null || atypeElement instanceof pc.q_2) {
            platform = null;
        } else {
            platform = atypeElement.e();
        }
        String date = getStringField(json, "date");
        String info = getStringField(json, "info");
        pc.o_2 trailElement = json.s("trail");
        Boolean trail = null;
        if (trailElement != null && !(trailElement instanceof pc.q_2)) {
            trail = trailElement.c();
        }
        // Status 0, 2 and 3 each map to a reason; any other status, such as 1, continues to the
        // field checks.
        if (nativeVerifyResult.status == 0) {
            throw new InvalidLicenseException(ProfileValueHandler.INVALID, "License certificate signature is invalid");
        }
        if (nativeVerifyResult.status == 2) {
            throw new InvalidLicenseException(ProfileValueHandler.EXPIRED, "License certificate has expired");
        }
        if (nativeVerifyResult.status == 3) {
            throw new InvalidLicenseException(ProfileValueHandler.WRONG_PLATFORM, "License certificate is not valid for Android");
        }
        // Only atype 7 passes: a missing value counts as INVALID, and any other number counts as
        // WRONG_PLATFORM.
        if (platform == null) {
            throw new InvalidLicenseException(ProfileValueHandler.INVALID, "License certificate does not contain a valid platform");
        }
        if (platform.intValue() != 7) {
            throw new InvalidLicenseException(ProfileValueHandler.WRONG_PLATFORM, "License certificate is not valid for Android");
        }
        // A missing id or pass becomes empty, so one blank check rejects both absent and
        // whitespace-only values.
        String idValue = pass == null ? "" : pass;
        String passValue = pass2 == null ? "" : pass2;
        if (StringsKt.isBlank(idValue) || StringsKt.isBlank(passValue)) {
            throw new InvalidLicenseException(ProfileValueHandler.INVALID, "License certificate does not contain a valid pass");
        }
        // A zero, negative or missing ltime means no expiry. Otherwise an ltime at or below the
        // clock value is expired; for example, ltime 100 fails at clock 100 but passes at 99.
        long expiry = ltime != null ? ltime : 0L;
        if (expiry > 0 && expiry <= ((Number) this.clock.invoke()).longValue()) {
            throw new InvalidLicenseException(ProfileValueHandler.EXPIRED, "License certificate has expired");
        }
        // The stored expiry is ltime times 1000, so ltime 100 becomes 100000, or 0 when there is
        // no expiry. A missing account, date or info becomes empty, and a missing trail becomes
        // false.
        VerifiedCertificate result = new VerifiedCertificate(codePoints, idValue, passValue, account == null ? "" : account, expiry > 0 ? expiry * 1000 : 0, platform, date == null ? "" : date, info == null ? "" : info, trail != null ? trail : false);
        return result;
    }

}
