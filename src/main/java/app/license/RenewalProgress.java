/*
 * Value pair of an in-flight flag and a finished count, compared field by field.
 */
package app.license;

public final class RenewalProgress {
    public final boolean inFlight;
    public final int finished;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RenewalProgress)) {
            return false;
        }
        RenewalProgress renewalProgress = (RenewalProgress) obj;
        return this.inFlight == renewalProgress.inFlight && this.finished == renewalProgress.finished;
    }

    @Override
    public final int hashCode() {
        // The hash is finished's hash plus 31 times the flag's hash, and Boolean.hashCode gives
        // 1231 for true and 1237 for false, so (true, 2) hashes to 2 + 38161 = 38163.
        return Integer.hashCode(this.finished) + (Boolean.hashCode(this.inFlight) * 31);
    }

    @Override
    public final String toString() {
        return "ChuteRenewalProgress(inFlight=" + this.inFlight + ", finished=" + this.finished + ")";
    }

    public RenewalProgress(boolean inFlight, int finished) {
        this.inFlight = inFlight;
        this.finished = finished;
    }
}
