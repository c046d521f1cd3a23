package app.license;

import app.util2.StatusMarker;

public final class LicenseStrings extends StatusMarker {
    /**
     * Single shared instance. The class adds nothing to StatusMarker.
     */
    public static final LicenseStrings instance = new LicenseStrings();
}
