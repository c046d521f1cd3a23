/*
 * Acts as a Compose content lambda that hands one shared set of arguments to one of eleven screen
 * functions, picked by the action code fixed at construction. Those arguments are the action list,
 * the context function and four callbacks, and they go out together with the Composer. Codes 0
 * through 9 each have their own target. Any other code, negative ones included, falls through to
 * the rewrite list. The second invoke argument is ignored, and the flags passed on are computed
 * inside invoke.
 */
package app.settings;

import androidx.compose.runtime.Composer;
import app.util2.ActionBatch;
import app.util2.ActionListCard;
import app.util2.ActionListColumn;
import app.util2.ActionListGroup;
import app.util2.ActionListPanel;
import app.util2.ActionListSection;
import app.util2.ActionListView;
import app.util2.MockRulesScreenKt;
import app.util2.ModuleListScreen;
import app.util2.RewriteListKt;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ActionInvoker implements Function2 {
	/**
	 * Selects the target in invoke; any value outside 0 to 9 reaches the default branch.
	 */
	public final int action;
	public final ArrayList actionList;
  public final Function0 context;
  public final Function1 callback;
  public final Function1 stepCallback;
  public final Function1 errorCallback;
  public final Function2 finalCallback;

	/**
	 * Stores the list and the five function references as given, with no copying and no null
	 * checks, so each target receives exactly these objects.
	 */
	public ActionInvoker(ArrayList actionList,
			                 Function0 context,
			                 Function1 callback,
			                 Function1 stepCallback,
			                 Function1 errorCallback,
                       Function2 finalCallback,
                       int changedFlags, int action) {
		this.action = action;
		this.actionList = actionList;
		this.context = context;
    this.callback = callback;
    this.stepCallback = stepCallback;
    this.errorCallback = errorCallback;
    this.finalCallback = finalCallback;
	}

	@Override
	public Object invoke(Object composerObject, Object changedObject) {
		// The first argument must be a Composer, or this cast throws ClassCastException.
		Composer composer = (Composer) composerObject;
    // Every branch except case 8 passes on the value obtained from u0.b_2.C(1).
    int flags = u0.b_2.C(1);

		switch (action) {
		  case 0:
		    ActionBatch.run(actionList, context,
                        callback, stepCallback, errorCallback, finalCallback,
                        composer, flags);
		    break;
		  case 1:
		    VpnState.run(actionList, context,
                     callback, stepCallback, errorCallback, finalCallback,
                     composer, flags);
		    break;
		  case 2:
		    ActionListPanel.run(actionList, context,
                          callback, stepCallback, errorCallback, finalCallback,
                          composer, flags);
		    break;
		  case 3:
		    ActionListSection.run(actionList, context,
                          callback, stepCallback, errorCallback, finalCallback,
                          composer, flags);
		    break;
		  case 4:
		    MockRulesScreenKt.MockRulesScreen(actionList, context,
                                      callback, stepCallback, errorCallback, finalCallback,
                                      composer, flags);
		    break;
		  case 5:
        ModuleListScreen.showModuleList(actionList, context,
                                        callback, stepCallback, errorCallback, finalCallback,
                                        composer, flags);
		    break;
		  case 6:
		    ActionListCard.run(actionList, context,
                          callback, stepCallback, errorCallback, finalCallback,
                          composer, flags);
		    break;
		  case 7:
		    ActionListGroup.run(actionList, context,
                          callback, stepCallback, errorCallback, finalCallback,
                          composer, flags);
		    break;
		  case 8:
		    // Only case 8 replaces the flags with the result for 49 before its call, so its target
		    // gets a different value from the other ten.
		    flags = u0.b_2.C(49);
		    ActionListColumn.run(actionList, context,
                          callback, stepCallback, errorCallback, finalCallback,
                          composer, flags);
		    break;
		  case 9:
		    ActionListView.run(actionList, context,
                          callback, stepCallback, errorCallback, finalCallback,
                          composer, flags);
		    break;
		  // Catches every code not matched above, so an unexpected action still shows the rewrite
		  // list instead of nothing.
		  default:
        RewriteListKt.RewriteList(actionList,
                                 context,
                                 callback, stepCallback, errorCallback, finalCallback,
                                 composer, flags);
		}

		// Returns Unit because the Function2 contract needs an object result; no value from the
		// chosen target is passed back.
		return Unit.INSTANCE;
	}
}
