/*
 * Keeps one license entry with its label, three flags and a click callback, and passes them to
 * LicenseComponents.DeviceItem when invoked.
 */
package app.license;

import app.util2.LicenseComponents;

public final class LicenseCardLambda implements ci.e_2 {
    public final ActivatedLicense license;
    public final String deviceName;
    public final boolean isCurrent;
    public final boolean removable;
    public final boolean selected;
    public final ci.a_2 onClick;

    /**
     * Parameters map in order: controller to license, currentValue to deviceName, isSelected to
     * isCurrent, visible to removable, and text to selected.
     */
    public LicenseCardLambda(ActivatedLicense controller, String currentValue, boolean isSelected, boolean visible, boolean text, ci.a_2 onClick, int i) {
        license = controller;
        deviceName = currentValue;
        isCurrent = isSelected;
        removable = visible;
        selected = text;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        ((Integer) i).getClass();
        // The flags come from u0.b_2.C(1). The second argument only has to be a non-null Integer.
        int changed = u0.b_2.C(1);
        LicenseComponents.DeviceItem(license, deviceName, isCurrent, removable, selected, onClick, (u0.p_2) composer, changed);
        return nh.x_2.a;
    }
}
