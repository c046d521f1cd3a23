/*
 * Renders part of the control panel as a composable two-argument function, and its kind picks one
 * of five bodies. Kinds 0 to 3 each draw a single button. The button's click action is a
 * ControlPanelAction tagged 16 to 19 and remembered per activity, and its content is a style from
 * TextStyles. Any other kind draws the whole panel: it looks up the lifecycle owner's license
 * actions, collects the license notification state, and hands both, with the activity, to a
 * ControlPanelLambda inside a themed surface.
 */
package app.ui5;

import activity.ActivityResult;
import activity.LicenseActions;
import app.license.LicenseNotificationReceiver;
import app.settings.ControlPanelLambda;
import app.ui2.ThemeDefaults;
import app.ui3.LifecycleOwnerLocal;
import com.calreza.chute.ControlPanelActivity;
import composables.ComposableLambdas;
import functions.Function2;
import functions.Thunk;
import lang.Unit;
import material.ButtonKt;
import runtime.ComposeUtils;
import runtime.Composer;
import runtime.CompositionSentinel;
import runtime.MutableState;

public final class ControlPanelContent2 implements Function2 {
  /**
   * Fixed at construction: values 0 to 3 select a button, and any other value selects the full
   * panel.
   */
  public final int kind;
  public final ControlPanelActivity activity;

  @Override
  public final Object invoke(Object $composer, Object $changed) {
    switch (this.kind) {
      case 0: {
        Composer composer = (Composer)$composer;
        // When the low two bits of the changed flags equal 2 and the composer allows skipping,
        // nothing is redrawn and the composer jumps past this group, keeping the earlier output.
        if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
          composer.skipToGroupEnd();
        } else {
          // Opens a replace group around the cached action; endGroup closes it before Button is
          // called, so the button itself sits outside this group.
          composer.startReplaceGroup(-1644767138);
          ControlPanelActivity controlPanelActivity = this.activity;
          // The action is cached: a new ControlPanelAction is built only when the activity
          // instance differs from the last composition or nothing is stored yet (the EMPTY
          // sentinel); otherwise the stored one is reused.
          boolean bl = composer.changedInstance(controlPanelActivity);
          Object it = composer.rememberedValue();
          if (bl || it == CompositionSentinel.EMPTY) {
            it = new ControlPanelAction(controlPanelActivity, 16);
            composer.updateRememberedValue(it);
          }
          Thunk thunk = (Thunk)it;
          composer.endGroup(false);
          // Button gets the cached action as its click handler and headerStyle as its content; the
          // other button cases differ only in tag and style.
          ButtonKt.Button(thunk, null, false, null, null, null, TextStyles.headerStyle, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
      }
      case 1: {
        Composer composer = (Composer)$composer;
        if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
          composer.skipToGroupEnd();
        } else {
          composer.startReplaceGroup(-1644746862);
          ControlPanelActivity controlPanelActivity = this.activity;
          boolean bl = composer.changedInstance(controlPanelActivity);
          Object it = composer.rememberedValue();
          if (bl || it == CompositionSentinel.EMPTY) {
            it = new ControlPanelAction(controlPanelActivity, 17);
            composer.updateRememberedValue(it);
          }
          Thunk thunk = (Thunk)it;
          composer.endGroup(false);
          ButtonKt.Button(thunk, null, false, null, null, null, TextStyles.labelStyle, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
      }
      case 2: {
        Composer composer = (Composer)$composer;
        if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
          composer.skipToGroupEnd();
        } else {
          composer.startReplaceGroup(-1644726500);
          ControlPanelActivity controlPanelActivity = this.activity;
          boolean bl = composer.changedInstance(controlPanelActivity);
          Object it = composer.rememberedValue();
          if (bl || it == CompositionSentinel.EMPTY) {
            it = new ControlPanelAction(controlPanelActivity, 18);
            composer.updateRememberedValue(it);
          }
          Thunk thunk = (Thunk)it;
          composer.endGroup(false);
          ButtonKt.Button(thunk, null, false, null, null, null, TextStyles.hintStyle, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
      }
      case 3: {
        Composer composer = (Composer)$composer;
        if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
          composer.skipToGroupEnd();
        } else {
          composer.startReplaceGroup(-1556555622);
          ControlPanelActivity controlPanelActivity = this.activity;
          boolean bl = composer.changedInstance(controlPanelActivity);
          Object it = composer.rememberedValue();
          if (bl || it == CompositionSentinel.EMPTY) {
            it = new ControlPanelAction(controlPanelActivity, 19);
            composer.updateRememberedValue(it);
          }
          Thunk thunk = (Thunk)it;
          composer.endGroup(false);
          ButtonKt.Button(thunk, null, false, null, null, null, TextStyles.chipStyle, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
      }
    }
    Composer composer = (Composer)$composer;
    if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
      composer.skipToGroupEnd();
    } else {
      // When no lifecycle owner result is found, the license actions passed on are null rather
      // than an error.
      ActivityResult activityResult = LifecycleOwnerLocal.findLifecycleOwner(composer);
      LicenseActions licenseActions = (activityResult != null) ? activityResult.getActions() : null;
      // The collected state goes to ControlPanelLambda together with the activity and the license
      // actions.
      MutableState mutableState = ComposeUtils.collectAsState(LicenseNotificationReceiver.stateView, composer);
      ThemeDefaults.ThemedSurface(ComposableLambdas.composableLambda(774736637, new ControlPanelLambda((Object)this.activity, (Object)licenseActions, (Object)mutableState, 11), composer), composer, 6);
    }
    return Unit.INSTANCE;
  }

  public ControlPanelContent2(ControlPanelActivity $activity, int n) {
    this.kind = n;
    this.activity = $activity;
  }
}
