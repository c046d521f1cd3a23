/*
 * ManagedConfigMarker subclass with no members of its own, shared as instance.
 */
package app.license;

import app.util2.ManagedConfigMarker;

public final class LicenseDeviceKey extends ManagedConfigMarker {

    public static final LicenseDeviceKey instance = new LicenseDeviceKey();
}
