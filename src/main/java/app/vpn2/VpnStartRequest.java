/*
 * Value type for the three flags of a VPN start request. All three flags are compared by equals,
 * fed into hashCode and printed by toString.
 */
package app.vpn2;

import com.google.android.gms.internal.measurement.f2_2;
import q3.j;

public final class VpnStartRequest {

    public final boolean announceMissingSsidAccess;
    public final boolean bySystem;
    public final boolean resumesKilledRun;

    public VpnStartRequest(boolean announceMissingSsidAccess, boolean bySystem, boolean resumesKilledRun) {
        this.announceMissingSsidAccess = announceMissingSsidAccess;
        this.bySystem = bySystem;
        this.resumesKilledRun = resumesKilledRun;
    }

    @Override
    public final boolean equals(Object other) {
        // The identity check returns true at once. Otherwise the other object must be a
        // VpnStartRequest with each of the three flags equal.
        if (this != other) {
            return (other instanceof VpnStartRequest) && announceMissingSsidAccess == ((VpnStartRequest) other).announceMissingSsidAccess && bySystem == ((VpnStartRequest) other).bySystem && resumesKilledRun == ((VpnStartRequest) other).resumesKilledRun;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(resumesKilledRun) + j.g(Boolean.hashCode(announceMissingSsidAccess) * 31, 31, bySystem);
    }

    @Override
    public final String toString() {
        // The flags are printed in declaration order, each labelled by its field name.
        StringBuilder sb = new StringBuilder("VpnStartRequest(announceMissingSsidAccess=");
        sb.append(announceMissingSsidAccess);
        sb.append(", bySystem=");
        sb.append(bySystem);
        sb.append(", resumesKilledRun=");
        return f2_2.n(")", sb, resumesKilledRun);
    }

}
