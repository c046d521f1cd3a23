/*
 * Holds shared ComposableLambda instances as public static final fields, created once when the
 * class initializes and reused by every reader. Each field is built from an int, a role constant
 * and false. The enum follows the name suffix: Color fields take a ColorRole, Icon fields an
 * IconRole, Text fields a TextRole and Shape fields a ShapeRole. The class is abstract with no
 * methods, so it only serves as a holder, and fields that look alike stay separate instances tied
 * to separate roles.
 */
package app.ui;

import app.composition.ComposableLambda;

/**
 * Shared composable lambda instances.
 */
public abstract class ConstantTable {

/**
 * cfgBackTopBarColor and cfgActionsTopBarColor further down are distinct instances with their own
 * ColorRole, so the two top bars can differ.
 */
public static final ComposableLambda cfgBackTopBarColor = new ComposableLambda(
                    1721078194,
                    ColorRole.CfgBackTopBar,
                    false
                );

public static final ComposableLambda doneIcon = new ComposableLambda(
                    -1873186734,
                    IconRole.DONE,
                    false
                );

/**
 * The large rule table dialog uses a continue icon, cancel7Icon and its dialog shape.
 */
public static final ComposableLambda largeRuleTableContinueIcon = new ComposableLambda(
                    362113706,
                    IconRole.LARGE_RULE_TABLE_CONTINUE,
                    false
                );

/**
 * cancel3Icon through cancel7Icon are distinct instances, each bound to its own IconRole. The
 * number only tells them apart; cancel7Icon appears first in the class.
 */
public static final ComposableLambda cancel7Icon = new ComposableLambda(
                    280202984,
                    IconRole.CANCEL_7,
                    false
                );

public static final ComposableLambda largeRuleTableDialogShape = new ComposableLambda(
                    1127615747,
                    ShapeRole.LargeRuleTableDialog,
                    false
                );

/**
 * Purchase-license dialog: button text, cfgCancelButton2Text and dialog shape, followed by the
 * error view dialog shape.
 */
public static final ComposableLambda purchaseLicenseButtonText = new ComposableLambda(
                    196708165,
                    TextRole.PURCHASE_LICENSE_BUTTON,
                    false
                );

public static final ComposableLambda cfgCancelButton2Text = new ComposableLambda(
                    1689892483,
                    TextRole.CFG_CANCEL_BUTTON_2,
                    false
                );

public static final ComposableLambda purchaseLicenseDialogShape = new ComposableLambda(
                    -2025451490,
                    ShapeRole.PurchaseLicenseDialog,
                    false
                );

public static final ComposableLambda errorViewDialogShape = new ComposableLambda(
                    1225795162,
                    ShapeRole.ErrorViewDialog,
                    false
                );

public static final ComposableLambda cfgActionsTopBarColor = new ComposableLambda(
                    1163649644,
                    ColorRole.CfgActionsTopBar,
                    false
                );

/**
 * Download-config group: icon, cancel3Icon, title color and URL label color.
 */
public static final ComposableLambda downloadConfigIcon = new ComposableLambda(
                    -74003459,
                    IconRole.DOWNLOAD_CONFIG,
                    false
                );

public static final ComposableLambda cancel3Icon = new ComposableLambda(
                    -508509057,
                    IconRole.CANCEL_3,
                    false
                );

public static final ComposableLambda cfgDownloadTitleColor = new ComposableLambda(
                    -923648444,
                    ColorRole.CfgDownloadTitle,
                    false
                );

public static final ComposableLambda cfgUrlLabelColor = new ComposableLambda(
                    -1943165793,
                    ColorRole.CfgUrlLabel,
                    false
                );

/**
 * Edit-choice group: structured and text config icons, cancel4Icon and the edit title color.
 */
public static final ComposableLambda structuredConfigIcon = new ComposableLambda(
                    1692970178,
                    IconRole.STRUCTURED_CONFIG,
                    false
                );

public static final ComposableLambda textConfigIcon = new ComposableLambda(
                    -9551512,
                    IconRole.TEXT_CONFIG,
                    false
                );

public static final ComposableLambda cancel4Icon = new ComposableLambda(
                    -1831741217,
                    IconRole.CANCEL_4,
                    false
                );

public static final ComposableLambda cfgEditTitleColor = new ComposableLambda(
                    654626121,
                    ColorRole.CfgEditTitle,
                    false
                );

/**
 * Per-item actions: edit structured, edit text, make local, copy, delete and close2 icons,
 * followed by the actions title color.
 */
public static final ComposableLambda editStructuredIcon = new ComposableLambda(
                    2127465633,
                    IconRole.EDIT_STRUCTURED,
                    false
                );

public static final ComposableLambda editTextIcon = new ComposableLambda(
                    -2018028470,
                    IconRole.EDIT_TEXT,
                    false
                );

public static final ComposableLambda makeLocalIcon = new ComposableLambda(
                    1178678950,
                    IconRole.MAKE_LOCAL,
                    false
                );

/**
 * copyIcon and copy2Icon, deleteIcon and delete2Icon, and editTextIcon and editText2Icon each form
 * two separate instances with different IconRole values. Changing one member of a pair leaves the
 * other as it is.
 */
public static final ComposableLambda copyIcon = new ComposableLambda(
                    740434557,
                    IconRole.COPY,
                    false
                );

public static final ComposableLambda deleteIcon = new ComposableLambda(
                    1617872745,
                    IconRole.DELETE,
                    false
                );

public static final ComposableLambda close2Icon = new ComposableLambda(
                    2067294613,
                    IconRole.CLOSE_2,
                    false
                );

public static final ComposableLambda cfgActionsTitleColor = new ComposableLambda(
                    -1986053456,
                    ColorRole.CfgActionsTitle,
                    false
                );

/**
 * Copy dialog group: copy2Icon, cancel5Icon, title color and file name label color.
 */
public static final ComposableLambda copy2Icon = new ComposableLambda(
                    815335387,
                    IconRole.COPY_2,
                    false
                );

public static final ComposableLambda cancel5Icon = new ComposableLambda(
                    29337497,
                    IconRole.CANCEL_5,
                    false
                );

public static final ComposableLambda cfgCopyTitleColor = new ComposableLambda(
                    -742180236,
                    ColorRole.CfgCopyTitle,
                    false
                );

public static final ComposableLambda cfgFileNameLabelColor = new ComposableLambda(
                    106384249,
                    ColorRole.CfgFileNameLabel,
                    false
                );

/**
 * Delete dialog group: delete2Icon, cancel6Icon and title color.
 */
public static final ComposableLambda delete2Icon = new ComposableLambda(
                    1896890630,
                    IconRole.DELETE_2,
                    false
                );

public static final ComposableLambda cancel6Icon = new ComposableLambda(
                    -1417121852,
                    IconRole.CANCEL_6,
                    false
                );

public static final ComposableLambda cfgDeleteTitleColor = new ComposableLambda(
                    -639260641,
                    ColorRole.CfgDeleteTitle,
                    false
                );

/**
 * Illegal-config group: view errors icon, editText2Icon, close3Icon and the illegal title color.
 */
public static final ComposableLambda viewErrorsIcon = new ComposableLambda(
                    -702242902,
                    IconRole.VIEW_ERRORS,
                    false
                );

public static final ComposableLambda editText2Icon = new ComposableLambda(
                    -1868306591,
                    IconRole.EDIT_TEXT_2,
                    false
                );

public static final ComposableLambda close3Icon = new ComposableLambda(
                    436821558,
                    IconRole.CLOSE_3,
                    false
                );

public static final ComposableLambda cfgIllegalTitleColor = new ComposableLambda(
                    -1700886725,
                    ColorRole.CfgIllegalTitle,
                    false
                );

/**
 * close4Icon and the repository URL label color.
 */
public static final ComposableLambda close4Icon = new ComposableLambda(
                    -1269022747,
                    IconRole.CLOSE_4,
                    false
                );

public static final ComposableLambda cfgRepositoryUrlLabelColor = new ComposableLambda(
                    -1543500145,
                    ColorRole.CfgRepositoryUrlLabel,
                    false
                );

/**
 * Subscription group: subscribe icon, cfgCancelButtonText, add-subscription option color and
 * subscription URL label color.
 */
public static final ComposableLambda subscribeIcon = new ComposableLambda(
                    1569560000,
                    IconRole.SUBSCRIBE,
                    false
                );

/**
 * This text and cfgCancelButton2Text near the purchase-license fields carry different TextRole
 * values.
 */
public static final ComposableLambda cfgCancelButtonText = new ComposableLambda(
                    984788350,
                    TextRole.CFG_CANCEL_BUTTON,
                    false
                );

public static final ComposableLambda cfgAddSubscriptionOptionColor = new ComposableLambda(
                    1000369241,
                    ColorRole.CfgAddSubscriptionOption,
                    false
                );

public static final ComposableLambda cfgSubscriptionUrlLabelColor = new ComposableLambda(
                    -2072903768,
                    ColorRole.CfgSubscriptionUrlLabel,
                    false
                );

/**
 * The config update interval dialog shape is the last constant and has no sibling fields.
 */
public static final ComposableLambda configUpdateIntervalDialogShape = new ComposableLambda(
                    -1606862383,
                    ShapeRole.ConfigUpdateIntervalDialog,
                    false
                );

}
