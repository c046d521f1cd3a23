/*
 * Holds further shared ComposableLambda instances as public static final fields, created once when
 * the class initializes. Each is built from an int, a TextRole or ShapeRole matching its name
 * suffix, and false. The abstract class declares no methods and only holds these constants.
 */
package app.ui;

import app.composition.ComposableLambda;

/**
 * Shared composable lambda instances.
 */
public abstract class ToggleConstants {

/**
 * Shape for the editor back bar, kept apart from backButtonBarShape in ActionConstants.
 */
public static final ComposableLambda editorBackBarShape = new ComposableLambda(
                    729474478,
                    ShapeRole.EditorBackBar,
                    false
                );

public static final ComposableLambda elDoneButtonText = new ComposableLambda(
                    1803777577,
                    TextRole.EL_DONE_BUTTON,
                    false
                );

/**
 * A separate instance from ActionConstants.cfgErrorViewErrorsButtonText, bound to its own _2 role.
 */
public static final ComposableLambda cfgErrorViewErrorsButton2Text = new ComposableLambda(
                    1021796457,
                    TextRole.CFG_ERROR_VIEW_ERRORS_BUTTON_2,
                    false
                );

/**
 * Third variant of the discard and stay set in ActionConstants. It uses the _3 text roles together
 * with the _2 dialog shape roles.
 */
public static final ComposableLambda elDiscardButton3Text = new ComposableLambda(
                    1505014829,
                    TextRole.EL_DISCARD_BUTTON_3,
                    false
                );

public static final ComposableLambda elStayButton3Text = new ComposableLambda(
                    -683878933,
                    TextRole.EL_STAY_BUTTON_3,
                    false
                );

public static final ComposableLambda unsavedChangesDialog2Shape = new ComposableLambda(
                    -1728008762,
                    ShapeRole.UnsavedChangesDialog2,
                    false
                );

public static final ComposableLambda discardEditsDialog2Shape = new ComposableLambda(
                    -674971995,
                    ShapeRole.DiscardEditsDialog2,
                    false
                );

/**
 * Running-config group: save-and-reload and sixth cancel texts, followed by the running config
 * dialog and running changes apply dialog shapes.
 */
public static final ComposableLambda elSaveAndReloadButtonText = new ComposableLambda(
                    -359480412,
                    TextRole.EL_SAVE_AND_RELOAD_BUTTON,
                    false
                );

public static final ComposableLambda elCancelButton6Text = new ComposableLambda(
                    647589346,
                    TextRole.EL_CANCEL_BUTTON_6,
                    false
                );

public static final ComposableLambda runningConfigDialogShape = new ComposableLambda(
                    -2033796355,
                    ShapeRole.RunningConfigDialog,
                    false
                );

public static final ComposableLambda runningChangesApplyDialogShape = new ComposableLambda(
                    617222172,
                    ShapeRole.RunningChangesApplyDialog,
                    false
                );

}
