/*
 * Immutable value holding three BlockReason settings and one boolean flag. equals, hashCode and
 * toString each cover exactly these four fields, so two instances with matching fields are
 * interchangeable.
 */
package app.license;

public final class ChuteManageActions {

    /**
     * Shared instance with every reason set to NONE and the flag off.
     */
    public static final ChuteManageActions DEFAULT = new ChuteManageActions(BlockReason.NONE, BlockReason.NONE, BlockReason.NONE, false);

    public final BlockReason revokeKey;

    public final BlockReason revokeAll;

    public final BlockReason resetLicense;

    public final boolean replaceOnActivate;

    public ChuteManageActions(BlockReason revokeKey, BlockReason revokeAll, BlockReason resetLicense, boolean replaceOnActivate) {
        this.revokeKey = revokeKey;
        this.revokeAll = revokeAll;
        this.resetLicense = resetLicense;
        this.replaceOnActivate = replaceOnActivate;
    }

    @Override
    public final boolean equals(Object other) {
        // The identity check comes first; anything that is not this type, null included, is
        // unequal.
        if (this == other) return true;
        if (!(other instanceof ChuteManageActions)) return false;

        ChuteManageActions actions = (ChuteManageActions) other;
        // Reasons are compared with ==, by reference, field by field.
        return revokeKey == actions.revokeKey
                && revokeAll == actions.revokeAll
                && resetLicense == actions.resetLicense
                && replaceOnActivate == actions.replaceOnActivate;
    }

    @Override
    public final int hashCode() {
        // Folds the four fields in declaration order with multiplier 31, so equal instances hash
        // equally. All three reasons must be non-null, because hashCode is called on each.
        int result = revokeKey.hashCode();
        result = 31 * result + revokeAll.hashCode();
        result = 31 * result + resetLicense.hashCode();
        result = 31 * result + Boolean.hashCode(replaceOnActivate);
        return result;
    }

    @Override
    public final String toString() {
        return "ChuteManageActions(revokeKey=" + revokeKey
                + ", revokeAll=" + revokeAll
                + ", resetLicense=" + resetLicense
                + ", replaceOnActivate=" + replaceOnActivate + ")";
    }
}
