/*
 * Declares twenty-seven f_2 constants, each created once in the static initializer from a numeric
 * key, a ButtonContent or MenuItemContent constant, and false. Field names do not match what each
 * entry wraps: backIcon holds ButtonContent.purchaseLicense and filterIcon holds
 * ButtonContent.cancelMainPanelAlt, so pick entries by their wrapped constant. Sixteen entries
 * wrap ButtonContent and eleven wrap MenuItemContent.
 */
package app.ui;

import app.composition.f_2;

public abstract class MenuIcons {
    public static final f_2 backIcon;
    public static final f_2 forwardIcon;
    public static final f_2 refreshIcon;
    public static final f_2 historyIcon;
    public static final f_2 bookmarkIcon;
    public static final f_2 downloadIcon;
    public static final f_2 uploadIcon;
    public static final f_2 folderIcon;
    public static final f_2 fileIcon;
    public static final f_2 copyIcon;
    public static final f_2 pasteIcon;
    public static final f_2 cutIcon;
    public static final f_2 undoIcon;
    public static final f_2 redoIcon;
    public static final f_2 renameIcon;
    public static final f_2 moveIcon;
    public static final f_2 trashIcon;
    public static final f_2 starIcon;
    public static final f_2 lockIcon;
    public static final f_2 unlockIcon;
    public static final f_2 eyeIcon;
    public static final f_2 checkIcon;
    public static final f_2 crossIcon;
    public static final f_2 plusIcon;
    public static final f_2 minusIcon;
    public static final f_2 sortIcon;
    public static final f_2 filterIcon;

    static {
        // Apart from the content constant, the numeric key is the only value that differs between
        // entries; the third argument is false throughout.
        ButtonContent purchaseLicense = ButtonContent.purchaseLicense;
        backIcon = new f_2(-789934967, purchaseLicense, false);

        ButtonContent closeMainPanel = ButtonContent.closeMainPanel;
        forwardIcon = new f_2(596381767, closeMainPanel, false);

        // refreshIcon is the first MenuItemContent entry. The two content classes are interleaved
        // in no fixed pattern.
        MenuItemContent noticeTitleItem = MenuItemContent.noticeTitleItem;
        refreshIcon = new f_2(-1038885598, noticeTitleItem, false);

        ButtonContent purchaseLicenseAlt = ButtonContent.purchaseLicenseAlt;
        historyIcon = new f_2(2040131041, purchaseLicenseAlt, false);

        ButtonContent closeMainFooter = ButtonContent.closeMainFooter;
        bookmarkIcon = new f_2(1812910051, closeMainFooter, false);

        MenuItemContent inactiveTitleItem = MenuItemContent.inactiveTitleItem;
        downloadIcon = new f_2(-1553010328, inactiveTitleItem, false);

        // uploadIcon wraps ButtonContent.importMain, and fileIcon below wraps
        // MenuItemContent.deepLinkImportItem.
        ButtonContent importMain = ButtonContent.importMain;
        uploadIcon = new f_2(1835977464, importMain, false);

        ButtonContent cancelMainFooter = ButtonContent.cancelMainFooter;
        folderIcon = new f_2(-445627338, cancelMainFooter, false);

        MenuItemContent deepLinkImportItem = MenuItemContent.deepLinkImportItem;
        fileIcon = new f_2(-294758703, deepLinkImportItem, false);

        // copyIcon and pasteIcon wrap retryBiometric and showSessions, which are unrelated to
        // their names.
        ButtonContent retryBiometric = ButtonContent.retryBiometric;
        copyIcon = new f_2(193958965, retryBiometric, false);

        ButtonContent showSessions = ButtonContent.showSessions;
        pasteIcon = new f_2(-1257536063, showSessions, false);

        MenuItemContent aboutItem = MenuItemContent.aboutItem;
        cutIcon = new f_2(1075314785, aboutItem, false);

        // undoIcon and redoIcon wrap downloadMain and cancelMainDialog.
        ButtonContent downloadMain = ButtonContent.downloadMain;
        undoIcon = new f_2(580291674, downloadMain, false);

        ButtonContent cancelMainDialog = ButtonContent.cancelMainDialog;
        redoIcon = new f_2(-458292900, cancelMainDialog, false);

        MenuItemContent downloadConfigItem = MenuItemContent.downloadConfigItem;
        renameIcon = new f_2(126800481, downloadConfigItem, false);

        // moveIcon and starIcon wrap the two URL items, urlItem and repositoryUrlItem.
        MenuItemContent urlItem = MenuItemContent.urlItem;
        moveIcon = new f_2(406432124, urlItem, false);

        ButtonContent closeMainDialog = ButtonContent.closeMainDialog;
        trashIcon = new f_2(-899634622, closeMainDialog, false);

        MenuItemContent repositoryUrlItem = MenuItemContent.repositoryUrlItem;
        starIcon = new f_2(1541910380, repositoryUrlItem, false);

        // lockIcon and checkIcon wrap spacer3 and spacer4, the only spacer items referenced in
        // this class.
        MenuItemContent spacer3 = MenuItemContent.spacer3;
        lockIcon = new f_2(1346675795, spacer3, false);

        ButtonContent stopMain = ButtonContent.stopMain;
        unlockIcon = new f_2(-204978700, stopMain, false);

        // eyeIcon wraps MenuItemContent.wifiUploadItem.
        MenuItemContent wifiUploadItem = MenuItemContent.wifiUploadItem;
        eyeIcon = new f_2(-838594609, wifiUploadItem, false);

        MenuItemContent spacer4 = MenuItemContent.spacer4;
        checkIcon = new f_2(2068502845, spacer4, false);

        ButtonContent cancelMainSheet = ButtonContent.cancelMainSheet;
        crossIcon = new f_2(1621103676, cancelMainSheet, false);

        MenuItemContent mainSearchPoliciesItem = MenuItemContent.mainSearchPoliciesItem;
        plusIcon = new f_2(-113507758, mainSearchPoliciesItem, false);

        // minusIcon wraps viewErrors, and sortIcon below wraps saveMain.
        ButtonContent viewErrors = ButtonContent.viewErrors;
        minusIcon = new f_2(1127100809, viewErrors, false);

        ButtonContent saveMain = ButtonContent.saveMain;
        sortIcon = new f_2(1831810884, saveMain, false);

        ButtonContent cancelMainPanelAlt = ButtonContent.cancelMainPanelAlt;
        // filterIcon is assigned last. Java requires every blank static final field to be assigned
        // exactly once in this block.
        filterIcon = new f_2(350104888, cancelMainPanelAlt, false);
    }
}
