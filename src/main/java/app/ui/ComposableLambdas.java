/*
 * Holds twenty shared ComposableLambda instances, each wrapping a content object from
 * DialogLambda, TextButtonContent, ButtonContent or MenuItemContent together with a fixed integer
 * key and a false flag. All of them are built once when the class is initialized, and every read
 * returns that same instance, so callers share them instead of allocating new ones. The class is
 * abstract and has no instance members, so its fields are read statically.
 */
package app.ui;

import app.composition.ComposableLambda;

public abstract class ComposableLambdas {
    /**
     * Every key in this holder and in ComposableLambdas2 is distinct, so a new entry needs a key
     * not already used in either; the third argument is false for every entry.
     */
    public static final ComposableLambda lambda1 = new ComposableLambda(-33212678, DialogLambda.PurgeDnsConfirmDialog, false);
    public static final ComposableLambda lambda2 = new ComposableLambda(-1927556179, TextButtonContent.PURCHASE_LICENSE_BUTTON_3, false);
    public static final ComposableLambda lambda3 = new ComposableLambda(-1496565172, ButtonContent.copyWebConsole, false);
    public static final ComposableLambda lambda4 = new ComposableLambda(1897479541, ButtonContent.openWebConsole, false);
    public static final ComposableLambda lambda5 = new ComposableLambda(1704451630, ButtonContent.cancelSettings, false);
    public static final ComposableLambda lambda6 = new ComposableLambda(-1597771383, MenuItemContent.webUiItem, false);
    public static final ComposableLambda lambda7 = new ComposableLambda(-639848783, ButtonContent.purgeCache, false);
    public static final ComposableLambda lambda8 = new ComposableLambda(1762433903, ButtonContent.cancelSettingsEdit, false);
    public static final ComposableLambda lambda9 = new ComposableLambda(-1539789110, MenuItemContent.purgeDnsCacheItem, false);
    public static final ComposableLambda lambda10 = new ComposableLambda(-338647767, DialogLambda.PurchaseLicenseDialog2, false);
    public static final ComposableLambda lambda11 = new ComposableLambda(-1192941182, TextButtonContent.PURCHASE_LICENSE_BUTTON_2, false);
    public static final ComposableLambda lambda12 = new ComposableLambda(-1091571196, TextButtonContent.SET_CANCEL_BUTTON, false);
    public static final ComposableLambda lambda13 = new ComposableLambda(-1776323639, DialogLambda.EmptyContent2, false);
    public static final ComposableLambda lambda14 = new ComposableLambda(-652867147, DialogLambda.EmptyContent3, false);
    public static final ComposableLambda lambda15 = new ComposableLambda(-1946145726, DialogLambda.EmptyContent4, false);
    public static final ComposableLambda lambda16 = new ComposableLambda(903245603, TextButtonContent.SET_CANCEL_BUTTON_2, false);
    public static final ComposableLambda lambda17 = new ComposableLambda(1612094659, MenuItemContent.spacer, false);
    public static final ComposableLambda lambda18 = new ComposableLambda(936874918, TextButtonContent.CP_REFRESH_DELAY_BUTTON, false);
    public static final ComposableLambda lambda19 = new ComposableLambda(-1201149219, TextButtonContent.SET_CANCEL_BUTTON_3, false);
    /**
     * This is the last entry here; ComposableLambdas2 follows the same pattern with five more.
     */
    public static final ComposableLambda lambda20 = new ComposableLambda(-865498472, MenuItemContent.searchPoliciesItem, false);
}
