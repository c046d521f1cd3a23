/*
 * Pairs two int resource ids, title then body, as a value: the constructor takes the title first,
 * equals compares both ints, and hashCode is body + 31 × title, so (1, 2) hashes to 33.
 */
package app.ui5;

public final class ManualSection {
    public final int bodyRes;
    public final int titleRes;

    public ManualSection(int i, int i2) {
        this.titleRes = i;
        this.bodyRes = i2;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof ManualSection) && this.titleRes == ((ManualSection) obj).titleRes && this.bodyRes == ((ManualSection) obj).bodyRes;
        }
        return true;
    }

    public final int hashCode() {
        return Integer.hashCode(this.bodyRes) + (Integer.hashCode(this.titleRes) * 31);
    }

    public final String toString() {
        return vj.d.g(this.titleRes, "ManualSection(titleRes=", this.bodyRes, ", bodyRes=", ")");
    }
}
