/*
 * Holds the thirteen fields of a licence certificate: the raw certificate string, its identifiers,
 * expiry and issue times in milliseconds, type and version codes, trial and runtime flags, and a
 * nonce. equals compares all thirteen fields. hashCode mixes in a constant between expiresAtMillis
 * and runtimeAuthorized, and toString prints a fixed deviceType=Android entry at the same place;
 * neither has a backing field. equals and hashCode dereference every String field, so all of them
 * must be non-null.
 */
package app.license;


public final class VerifiedCertificate {
    public final String certificate;
    public final String id;
    public final String pass;
    public final String accountId;
    /**
     * Compared with == and hashed with Long.hashCode, which XORs the high and low 32 bits.
     */
    public final long expiresAtMillis;
    public final boolean runtimeAuthorized;
    public final int typeCode;
    public final String createdAt;
    public final String licenseInfo;
    public final boolean trial;
    public final int version;
    public final long issuedAtMillis;
    public final String nonce;

    /**
     * Stores every argument as it is given, with no null or range checks.
     */
    public VerifiedCertificate(String certificate, String id, String pass, String accountId, long expiresAtMillis, boolean runtimeAuthorized, int typeCode, String createdAt, String licenseInfo, boolean trial, int version, long issuedAtMillis, String nonce) {
        this.certificate = certificate;
        this.id = id;
        this.pass = pass;
        this.accountId = accountId;
        this.expiresAtMillis = expiresAtMillis;
        this.runtimeAuthorized = runtimeAuthorized;
        this.typeCode = typeCode;
        this.createdAt = createdAt;
        this.licenseInfo = licenseInfo;
        this.trial = trial;
        this.version = version;
        this.issuedAtMillis = issuedAtMillis;
        this.nonce = nonce;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VerifiedCertificate)) {
            return false;
        }
        VerifiedCertificate verifiedCertificate = (VerifiedCertificate) obj;
        // Fields are compared in declaration order, and && stops at the first mismatch, so a later
        // null String field is reached only when all earlier fields match.
        return this.certificate.equals(verifiedCertificate.certificate) && this.id.equals(verifiedCertificate.id) && this.pass.equals(verifiedCertificate.pass) && this.accountId.equals(verifiedCertificate.accountId) && this.expiresAtMillis == verifiedCertificate.expiresAtMillis && this.runtimeAuthorized == verifiedCertificate.runtimeAuthorized && this.typeCode == verifiedCertificate.typeCode && this.createdAt.equals(verifiedCertificate.createdAt) && this.licenseInfo.equals(verifiedCertificate.licenseInfo) && this.trial == verifiedCertificate.trial && this.version == verifiedCertificate.version && this.issuedAtMillis == verifiedCertificate.issuedAtMillis && this.nonce.equals(verifiedCertificate.nonce);
    }

    @Override
    public final int hashCode() {
        // 803262031 stands for the fixed device type in the hash
        int result = this.certificate.hashCode();
        // Each step multiplies the running value by 31 and adds the next field's hash, in
        // declaration order; int overflow wraps around without error, which is harmless for a hash
        // code.
        result = result * 31 + this.id.hashCode();
        result = result * 31 + this.pass.hashCode();
        result = result * 31 + this.accountId.hashCode();
        // Long.hashCode(x) is (int)(x ^ (x >>> 32)); for 5000 it is 5000, because the high half is
        // zero.
        result = result * 31 + Long.hashCode(this.expiresAtMillis);
        result = result * 31 + 803262031;
        // Boolean.hashCode adds 1231 for true and 1237 for false.
        result = result * 31 + Boolean.hashCode(this.runtimeAuthorized);
        result = result * 31 + this.typeCode;
        result = result * 31 + this.createdAt.hashCode();
        result = result * 31 + this.licenseInfo.hashCode();
        result = result * 31 + Boolean.hashCode(this.trial);
        result = result * 31 + this.version;
        result = result * 31 + Long.hashCode(this.issuedAtMillis);
        return result * 31 + this.nonce.hashCode();
    }

    @Override
    public final String toString() {
        // The chained appends cover the first four strings; the remaining fields are appended one
        // per statement, which gives the same output.
        StringBuilder builder = new StringBuilder("ChuteVerifiedCertificate(certificate=").append(this.certificate)
                .append(", id=").append(this.id).append(", pass=").append(this.pass)
                .append(", accountId=").append(this.accountId).append(", expiresAtMillis=");
        builder.append(this.expiresAtMillis);
        builder.append(", deviceType=Android, runtimeAuthorized=");
        builder.append(this.runtimeAuthorized);
        builder.append(", typeCode=");
        builder.append(this.typeCode);
        builder.append(", createdAt=");
        builder.append(this.createdAt);
        builder.append(", licenseInfo=");
        builder.append(this.licenseInfo);
        builder.append(", trial=");
        builder.append(this.trial);
        builder.append(", version=");
        builder.append(this.version);
        builder.append(", issuedAtMillis=");
        builder.append(this.issuedAtMillis);
        builder.append(", nonce=");
        builder.append(this.nonce);
        builder.append(")");
        return builder.toString();
    }
}
