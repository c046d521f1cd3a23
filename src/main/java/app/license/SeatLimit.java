/*
 * Value object for a seat limit, built by LicenseResponseParser.parseSeatLimit from a -254 error
 * response. hashCode folds the fields in declaration order, and toString lists them under the
 * ChuteSeatLimit name. Nothing here copies or wraps the devices list, so it is the same list the
 * caller passed in.
 */
package app.license;

import java.util.List;


/**
 * The seat limit the licence server reports, with the devices that hold the seats. Two limits are
 * equal only when all six fields match.
 */
public final class SeatLimit {
    /**
     * Coming from parseSeatLimit, this is trimmed and never null, with the empty string when the
     * field is missing.
     */
    public final String platform;
    public final int typeCode;
    public final int limit;
    /**
     * parseSeatLimit keeps this at 1 or more.
     */
    public final int needRemove;
    /**
     * parseSeatLimit sets this to true when can_replace is absent or JSON null.
     */
    public final boolean canReplace;
    public final List<ChuteActivatedLicense> devices;

    public SeatLimit(String platform, int typeCode, int limit, int needRemove, boolean canReplace, List<ChuteActivatedLicense> devices) {
        this.platform = platform;
        this.typeCode = typeCode;
        this.limit = limit;
        this.needRemove = needRemove;
        this.canReplace = canReplace;
        this.devices = devices;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SeatLimit)) {
            return false;
        }
        SeatLimit seatLimit = (SeatLimit) obj;
        // platform and devices are dereferenced here, so a null in either makes equals throw
        // NullPointerException.
        return this.platform.equals(seatLimit.platform) && this.typeCode == seatLimit.typeCode && this.limit == seatLimit.limit && this.needRemove == seatLimit.needRemove && this.canReplace == seatLimit.canReplace && this.devices.equals(seatLimit.devices);
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 after adding a field, and the devices hash is added last with
        // no final multiply. As in equals, a null platform or devices throws NullPointerException.
        // Example: platform "", typeCode 1, limit 2, needRemove 1, canReplace true and an empty
        // list give 0, 31, 1023, 31744, then (31744 + 1231) * 31 = 1022225, plus 1 for the empty
        // list, giving 1022226.
        int result = this.platform.hashCode() * 31;
        result = (result + this.typeCode) * 31;
        result = (result + this.limit) * 31;
        result = (result + this.needRemove) * 31;
        result = (result + Boolean.hashCode(this.canReplace)) * 31;
        return this.devices.hashCode() + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ChuteSeatLimit(platform=");
        sb.append(this.platform);
        sb.append(", typeCode=");
        sb.append(this.typeCode);
        sb.append(", limit=");
        sb.append(this.limit);
        sb.append(", needRemove=");
        sb.append(this.needRemove);
        sb.append(", canReplace=");
        sb.append(this.canReplace);
        sb.append(", devices=");
        sb.append(this.devices);
        sb.append(')');
        return sb.toString();
    }
}
