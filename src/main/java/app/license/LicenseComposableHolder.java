/*
 * Holds one static c1.f_2 built from a fixed key, ButtonContent.purchaseLicenseButton and false.
 */
package app.license;

public abstract class LicenseComposableHolder {
    public static final c1.f_2 keyLicenseLabel = new c1.f_2(-2032010541, ButtonContent.purchaseLicenseButton, false);
}
