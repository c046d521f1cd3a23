/*
 * Carries the fields of a verified license certificate with value equality: equals compares all
 * nine constructor values, and hashCode combines those same values plus the fixed device type and
 * authorization flag, so equal instances always hash alike.
 */
package app.license

class ChuteVerifiedCertificate(
    val certificate: String, val id: String, val pass: String, val accountId: String,
    val expiresAtMillis: Long, val typeCode: Int, val createdAt: String, val licenseInfo: String, val trial: Boolean) {

    override fun equals(other: Any?): Boolean {
        // The same instance returns early, before the nine field comparisons.
        if (this === other) return true
        if (other !is ChuteVerifiedCertificate) return false
        return certificate == other.certificate && id == other.id && pass == other.pass &&
            accountId == other.accountId && expiresAtMillis == other.expiresAtMillis &&
            typeCode == other.typeCode && createdAt == other.createdAt &&
            licenseInfo == other.licenseInfo && trial == other.trial
    }

    // deviceType and runtimeAuthorized are always "Android" and true.
    override fun hashCode(): Int {
        var result = certificate.hashCode()
        result = result * 31 + id.hashCode()
        result = result * 31 + pass.hashCode()
        result = result * 31 + accountId.hashCode()
        result = result * 31 + expiresAtMillis.hashCode()
        // These two constants add the same amount to every instance's hash, which is why equals
        // does not need to compare them.
        result = result * 31 + "Android".hashCode()
        result = result * 31 + true.hashCode()
        // typeCode is already an Int, so it is added directly; the multiply-and-add wraps on Int
        // overflow instead of failing.
        result = result * 31 + typeCode
        result = result * 31 + createdAt.hashCode()
        result = result * 31 + licenseInfo.hashCode()
        result = result * 31 + trial.hashCode()
        return result
    }

    override fun toString(): String {
        return "ChuteVerifiedCertificate(certificate=" + certificate + ", id=" + id + ", pass=" + pass +
            ", accountId=" + accountId + ", expiresAtMillis=" + expiresAtMillis +
            ", deviceType=Android, runtimeAuthorized=true, typeCode=" + typeCode +
            ", createdAt=" + createdAt + ", licenseInfo=" + licenseInfo + ", trial=" + trial + ")"
    }
}
