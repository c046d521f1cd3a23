/*
 * Holds one shared c1.f_2 instance, created once with PurchaseTextButtonContent.INSTANCE.
 */
package app.license;

public abstract class LicenseDefaults {
    public static final c1.f_2 DEFAULT_OPTIONS = new c1.f_2(-2032010541, PurchaseTextButtonContent.INSTANCE, false);

}
