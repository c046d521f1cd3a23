/*
 * Holds shared ComposableLambda instances as public static final fields, each created once when
 * the class initializes and reused by every reader. Each field is built from an int, a role
 * constant and false. Text fields take a TextRole and Shape fields a ShapeRole, matching the
 * suffix of the field name. The class is abstract and declares no methods, so it cannot be
 * instantiated directly and only holds these constants.
 */
package app.ui;

import app.composition.ComposableLambda;

/**
 * Shared composable lambda instances.
 */
public abstract class ActionConstants {

/**
 * Bound to TextRole.CFG_ERROR_VIEW_ERRORS_BUTTON. ToggleConstants holds a separate instance with
 * the _2 role, so each of the two buttons can change without touching the other.
 */
public static final ComposableLambda cfgErrorViewErrorsButtonText = new ComposableLambda(
                    -420464872,
                    TextRole.CFG_ERROR_VIEW_ERRORS_BUTTON,
                    false
                );

public static final ComposableLambda efCaRegenerateActionButtonText = new ComposableLambda(
                    784508645,
                    TextRole.EF_CA_REGENERATE_ACTION_BUTTON,
                    false
                );

/**
 * One of several cancel texts that differ only by role suffix. elCancelButtonText,
 * elCancelButton3Text and elCancelButton5Text here, and elCancelButton6Text in ToggleConstants,
 * are distinct instances, each with its own TextRole. Editing one role leaves the others
 * unchanged.
 */
public static final ComposableLambda elCancelButton4Text = new ComposableLambda(
                    -1990190173,
                    TextRole.EL_CANCEL_BUTTON_4,
                    false
                );

/**
 * Paired with caRegenerateMessageDialogShape below. The two differ only in their int and
 * ShapeRole, so title and message can be shaped independently.
 */
public static final ComposableLambda caRegenerateTitleDialogShape = new ComposableLambda(
                    -751828226,
                    ShapeRole.CaRegenerateTitleDialog,
                    false
                );

public static final ComposableLambda caRegenerateMessageDialogShape = new ComposableLambda(
                    8306013,
                    ShapeRole.CaRegenerateMessageDialog,
                    false
                );

public static final ComposableLambda emptyContentShape = new ComposableLambda(
                    -615875783,
                    ShapeRole.EmptyContent,
                    false
                );

/**
 * Shapes for the CA generating dialog and for snackbar content follow. They are independent of the
 * regenerate pair above.
 */
public static final ComposableLambda caGeneratingDialogShape = new ComposableLambda(
                    762377653,
                    ShapeRole.CaGeneratingDialog,
                    false
                );

public static final ComposableLambda snackbarContentShape = new ComposableLambda(
                    1106941012,
                    ShapeRole.SnackbarContent,
                    false
                );

/**
 * From here to discardEditsBackDialogShape there are two parallel sets. The plain set is
 * elDiscardButton2Text, elStayButtonText, unsavedChangesDialogShape and discardEditsDialogShape.
 * The back set is elDiscardButtonText, elStayButton2Text, unsavedChangesBackDialogShape and
 * discardEditsBackDialogShape. The 2 suffix does not mark the back set: it sits on the discard
 * text of the plain set and on the stay text of the back set.
 */
public static final ComposableLambda elDiscardButton2Text = new ComposableLambda(
                    939026653,
                    TextRole.EL_DISCARD_BUTTON_2,
                    false
                );

public static final ComposableLambda elStayButtonText = new ComposableLambda(
                    1628153371,
                    TextRole.EL_STAY_BUTTON,
                    false
                );

public static final ComposableLambda unsavedChangesDialogShape = new ComposableLambda(
                    1988043446,
                    ShapeRole.UnsavedChangesDialog,
                    false
                );

public static final ComposableLambda discardEditsDialogShape = new ComposableLambda(
                    -1962360491,
                    ShapeRole.DiscardEditsDialog,
                    false
                );

public static final ComposableLambda elDiscardButtonText = new ComposableLambda(
                    -2130274850,
                    TextRole.EL_DISCARD_BUTTON,
                    false
                );

public static final ComposableLambda elStayButton2Text = new ComposableLambda(
                    -1441148132,
                    TextRole.EL_STAY_BUTTON_2,
                    false
                );

public static final ComposableLambda unsavedChangesBackDialogShape = new ComposableLambda(
                    -1081258057,
                    ShapeRole.UnsavedChangesBackDialog,
                    false
                );

public static final ComposableLambda discardEditsBackDialogShape = new ComposableLambda(
                    -736694698,
                    ShapeRole.DiscardEditsBackDialog,
                    false
                );

/**
 * The make-local confirmation uses confirm and cancel texts, followed by its dialog and message
 * shapes.
 */
public static final ComposableLambda elConfirmButtonText = new ComposableLambda(
                    -904609057,
                    TextRole.EL_CONFIRM_BUTTON,
                    false
                );

public static final ComposableLambda elCancelButtonText = new ComposableLambda(
                    -215482339,
                    TextRole.EL_CANCEL_BUTTON,
                    false
                );

public static final ComposableLambda makeLocalDialogShape = new ComposableLambda(
                    144407736,
                    ShapeRole.MakeLocalDialog,
                    false
                );

public static final ComposableLambda makeLocalMessageDialogShape = new ComposableLambda(
                    488971095,
                    ShapeRole.MakeLocalMessageDialog,
                    false
                );

/**
 * Rule-type choice: the texts for the simple and logical rule buttons and the third cancel text,
 * followed by the add-rule and select-rule-type dialog shapes.
 */
public static final ComposableLambda elSimpleRuleButtonText = new ComposableLambda(
                    1063161386,
                    TextRole.EL_SIMPLE_RULE_BUTTON,
                    false
                );

public static final ComposableLambda elLogicalRuleAndOrNotButtonText = new ComposableLambda(
                    1590916179,
                    TextRole.EL_LOGICAL_RULE_AND_OR_NOT_BUTTON,
                    false
                );

public static final ComposableLambda elCancelButton3Text = new ComposableLambda(
                    1010183454,
                    TextRole.EL_CANCEL_BUTTON_3,
                    false
                );

public static final ComposableLambda addRuleDialogShape = new ComposableLambda(
                    1370073529,
                    ShapeRole.AddRuleDialog,
                    false
                );

public static final ComposableLambda selectRuleTypeDialogShape = new ComposableLambda(
                    1714636888,
                    ShapeRole.SelectRuleTypeDialog,
                    false
                );

/**
 * Each Tailscale failure dialog gets its own OK text. elOkButtonText goes with the
 * verification-failed shape, and elOkButton2Text goes with the action-failed shape.
 */
public static final ComposableLambda elOkButtonText = new ComposableLambda(
                    2055445942,
                    TextRole.EL_OK_BUTTON,
                    false
                );

public static final ComposableLambda tailscaleVerificationFailedDialogShape = new ComposableLambda(
                    854264829,
                    ShapeRole.TailscaleVerificationFailedDialog,
                    false
                );

public static final ComposableLambda elOkButton2Text = new ComposableLambda(
                    1313391213,
                    TextRole.EL_OK_BUTTON_2,
                    false
                );

public static final ComposableLambda tailscaleActionFailedDialogShape = new ComposableLambda(
                    -1970423052,
                    ShapeRole.TailscaleActionFailedDialog,
                    false
                );

/**
 * elCancelButton5Text is separate from the other cancel texts. backButtonBarShape closes the
 * class.
 */
public static final ComposableLambda elCancelButton5Text = new ComposableLambda(
                    1565520120,
                    TextRole.EL_CANCEL_BUTTON_5,
                    false
                );

public static final ComposableLambda backButtonBarShape = new ComposableLambda(
                    -1614846434,
                    ShapeRole.BackButtonBar,
                    false
                );

}
