/*
 * Static c1.f_2 instances, each pairing a fixed integer key with a ButtonContent or
 * LicenseTextComposable entry and false.
 */
package app.license;

public abstract class LicenseComposables {
    /**
     * Field names do not match their content: keySeatTitle wraps removeDeviceButton, while
     * keyCancel wraps seatTitle.
     */
    public static final c1.f_2 keySeatTitle = new c1.f_2(-282901676, ButtonContent.removeDeviceButton, false);
    public static final c1.f_2 keyDeviceLimit = new c1.f_2(1384080635, ButtonContent.lockButton, false);
    public static final c1.f_2 keyCodeInvalid = new c1.f_2(595711205, LicenseTextComposable.codeInvalidated, false);
    public static final c1.f_2 keyStatus = new c1.f_2(761077102, ButtonContent.dismissButton, false);
    public static final c1.f_2 keyCodeLabel = new c1.f_2(842212356, LicenseTextComposable.codeLabel, false);
    public static final c1.f_2 keyRevoke = new c1.f_2(-13113849, ButtonContent.closeButton, false);
    /**
     * keyMore and keyCancel wrap seatTitleRepeat and seatTitle, which render the same string
     * resource.
     */
    public static final c1.f_2 keyMore = new c1.f_2(-1896040498, LicenseTextComposable.seatTitleRepeat, false);
    public static final c1.f_2 keyContact = new c1.f_2(1514190991, LicenseTextComposable.contactAdmin, false);
    public static final c1.f_2 keyReset = new c1.f_2(1423213122, ButtonContent.confirmSeatButton, false);
    public static final c1.f_2 keyDetails = new c1.f_2(-974774716, ButtonContent.cancelButton, false);
    public static final c1.f_2 keyCancel = new c1.f_2(-1959227191, LicenseTextComposable.seatTitle, false);
}
