/*
 * Holds thirteen f_2 constants. Each is built once in the static initializer from a numeric key, a
 * ButtonContent or MenuItemContent constant, and false. Field names do not describe the wrapped
 * content: headerIcon wraps ButtonContent.revokeLicense and homeIcon wraps
 * MenuItemContent.keyLabelItem, so look up an entry by its content constant rather than its field
 * name. The class is abstract with only static members, so only its fields are ever used.
 */
package app.ui;

import app.composition.f_2;

public abstract class IconDefinitions {
    public static final f_2 headerIcon;
    public static final f_2 listIcon;
    public static final f_2 menuIcon;
    public static final f_2 emptyIcon;
    public static final f_2 searchIcon;
    public static final f_2 deleteIcon;
    public static final f_2 editIcon;
    public static final f_2 shareIcon;
    public static final f_2 saveIcon;
    public static final f_2 addIcon;
    public static final f_2 closeIcon;
    public static final f_2 homeIcon;
    public static final f_2 settingsIcon;

    static {
        // Reading ButtonContent and MenuItemContent fields here initializes those classes first,
        // if they are not initialized yet.
        ButtonContent revokeLicense = ButtonContent.revokeLicense;
        // Only headerIcon, listIcon and searchIcon wrap ButtonContent; the other ten wrap
        // MenuItemContent. Each entry has a different numeric first argument.
        headerIcon = new f_2(-1797098229, revokeLicense, false);

        ButtonContent cancelSettingsDialog = ButtonContent.cancelSettingsDialog;
        listIcon = new f_2(1961955017, cancelSettingsDialog, false);

        MenuItemContent revokeLicenseItem = MenuItemContent.revokeLicenseItem;
        menuIcon = new f_2(-1879895388, revokeLicenseItem, false);

        MenuItemContent revokeConfirmationItem = MenuItemContent.revokeConfirmationItem;
        emptyIcon = new f_2(-368765, revokeConfirmationItem, false);

        ButtonContent closeSettings = ButtonContent.closeSettings;
        searchIcon = new f_2(-807133054, closeSettings, false);

        MenuItemContent bindTitleItem = MenuItemContent.bindTitleItem;
        deleteIcon = new f_2(1229175771, bindTitleItem, false);

        MenuItemContent bindingStartedItem = MenuItemContent.bindingStartedItem;
        editIcon = new f_2(-726971142, bindingStartedItem, false);

        MenuItemContent spacer2 = MenuItemContent.spacer2;
        shareIcon = new f_2(908188423, spacer2, false);

        MenuItemContent backItem2 = MenuItemContent.backItem2;
        saveIcon = new f_2(-579125438, backItem2, false);

        MenuItemContent mailItem = MenuItemContent.mailItem;
        addIcon = new f_2(1283187511, mailItem, false);

        MenuItemContent invalidKeyItem = MenuItemContent.invalidKeyItem;
        closeIcon = new f_2(-1279919039, invalidKeyItem, false);

        MenuItemContent keyLabelItem = MenuItemContent.keyLabelItem;
        homeIcon = new f_2(-1792642066, keyLabelItem, false);

        MenuItemContent licenseMailItem = MenuItemContent.licenseMailItem;
        settingsIcon = new f_2(1302581010, licenseMailItem, false);
    }
}
