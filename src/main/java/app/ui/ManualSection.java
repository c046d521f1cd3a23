package app.ui;

/**
 * Manual section made of a title and a body resource.
 */
public final class ManualSection {

    /** Resource of the section title; compared in {@code equals}. */
    public final int titleRes;
    /** Resource of the section body; compared in {@code equals}. */
    public final int bodyRes;

    public ManualSection(int titleRes, int bodyRes) {
        this.titleRes = titleRes;
        this.bodyRes = bodyRes;
    }

    /**
     * Equal only to another ManualSection with both resources the same. null or any other type
     * gives false.
     */
    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ManualSection) {
                ManualSection manualSection = (ManualSection) other;
                if (this.titleRes == manualSection.titleRes && this.bodyRes == manualSection.bodyRes) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes 31 * titleRes + bodyRes, so titleRes 2 and bodyRes 5 give 67. Equal sections
        // always hash alike.
        return Integer.hashCode(this.bodyRes) + (Integer.hashCode(this.titleRes) * 31);
    }

    @Override
    public final String toString() {
        return "ManualSection(titleRes=" + this.titleRes + ", bodyRes=" + this.bodyRes + ")";
    }
}
