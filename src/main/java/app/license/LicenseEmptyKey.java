/*
 * Empty StatusMarker subclass that adds no state or behavior.
 */
package app.license;

import app.util2.StatusMarker;

public final class LicenseEmptyKey extends StatusMarker {
}
