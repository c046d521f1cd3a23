/*
 * Value holder that pairs a key list with a bind flag; its equality, hashing and string form are
 * all derived from both fields.
 */
package app.license;

import java.util.List;

public final class ChutePassListResult {
    public final Object keys;
    public final boolean bind;

    public ChutePassListResult(List keys, boolean bind) {
        this.keys = keys;
        this.bind = bind;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChutePassListResult)) {
            return false;
        }
        ChutePassListResult chutePassListResult = (ChutePassListResult) obj;
        // Lists compare by content, so two different but equal lists match; a null keys field
        // throws a NullPointerException here.
        return this.keys.equals(chutePassListResult.keys) && this.bind == chutePassListResult.bind;
    }

    @Override
    public final int hashCode() {
        // For example, a keys hash of 2 with bind true gives 2*31 + 1231 = 1293.
        return (this.keys.hashCode() * 31) + Boolean.hashCode(this.bind);
    }

    @Override
    public final String toString() {
        return "ChutePassListResult(keys=" + this.keys + ", bind=" + this.bind + ")";
    }
}
