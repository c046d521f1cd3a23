/*
 * Draws one of four buttons for a database card, picked by kind, each with a remembered
 * TextFieldAction as its click handler. The action is built from onSelected and selectionState and
 * is tagged 3, 4, 5 or 7 depending on the kind. The button content comes from SheetDefaults,
 * ButtonStyles2 or ButtonDefaults. The cached action is reused across compositions and rebuilt
 * only when a compared input changes or nothing is stored yet.
 */
package app.ui5;

import app.settings.TextFieldAction;
import functions.Function1;
import functions.Function2;
import functions.Thunk;
import lang.Unit;
import material.ButtonKt;
import runtime.Composer;
import runtime.CompositionSentinel;
import runtime.MutableState;

public final class DatabaseCard implements Function2 {
  /**
   * Fixed at construction: 0 uses SheetDefaults.confirmButtonContent, 1 cancelButtonContent, 2
   * ButtonStyles2.outlinedButton, and any other value ButtonDefaults.closeButtonContent.
   */
  public final int kind;
  public final Function1 onSelected;
  public final MutableState selectionState;

  @Override
  public final Object invoke(Object $composer, Object $changed) {
    switch (this.kind) {
      case 0: {
        Composer composer = (Composer)$composer;
        // Skips this body, keeping the earlier output, when the low two bits of the changed flags
        // equal 2 and the composer allows skipping.
        if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
          composer.skipToGroupEnd();
        } else {
          composer.startReplaceGroup(2030472391);
          Function1 function1 = this.onSelected;
          boolean bl = composer.changed(function1);
          MutableState mutableState = this.selectionState;
          // The non-short-circuit | makes composer.changed run for selectionState even when
          // onSelected already changed, so both values are checked on every pass.
          boolean bl2 = bl | composer.changed(mutableState);
          Object it = composer.rememberedValue();
          // A new TextFieldAction replaces the stored one only when either input changed or the
          // slot still holds the EMPTY sentinel.
          if (bl2 || it == CompositionSentinel.EMPTY) {
            it = new TextFieldAction(function1, mutableState, 3);
            composer.updateRememberedValue(it);
          }
          Thunk thunk = (Thunk)it;
          composer.endGroup(false);
          ButtonKt.Button(thunk, null, false, null, null, null, SheetDefaults.confirmButtonContent, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
      }
      case 1: {
        Composer composer = (Composer)$composer;
        if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
          composer.skipToGroupEnd();
        } else {
          composer.startReplaceGroup(-927650698);
          Function1 function1 = this.onSelected;
          // Here only onSelected is compared, so a new selectionState on its own does not rebuild
          // the cached action; selectionState is read only when an action is built.
          boolean bl = composer.changed(function1);
          Object it = composer.rememberedValue();
          if (bl || it == CompositionSentinel.EMPTY) {
            it = new TextFieldAction(function1, this.selectionState, 4);
            composer.updateRememberedValue(it);
          }
          Thunk thunk = (Thunk)it;
          composer.endGroup(false);
          ButtonKt.Button(thunk, null, false, null, null, null, SheetDefaults.cancelButtonContent, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
      }
      case 2: {
        Composer composer = (Composer)$composer;
        if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
          composer.skipToGroupEnd();
        } else {
          composer.startReplaceGroup(-1476330854);
          Function1 function1 = this.onSelected;
          boolean bl = composer.changed(function1);
          MutableState mutableState = this.selectionState;
          boolean bl2 = bl | composer.changed(mutableState);
          Object it = composer.rememberedValue();
          if (bl2 || it == CompositionSentinel.EMPTY) {
            it = new TextFieldAction(function1, mutableState, 5);
            composer.updateRememberedValue(it);
          }
          Thunk thunk = (Thunk)it;
          composer.endGroup(false);
          ButtonKt.Button(thunk, null, false, null, null, null, ButtonStyles2.outlinedButton, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
      }
    }
    Composer composer = (Composer)$composer;
    if ((((Number)$changed).intValue() & 3) == 2 && composer.getSkipping()) {
      composer.skipToGroupEnd();
    } else {
      composer.startReplaceGroup(-925956394);
      Function1 function1 = this.onSelected;
      boolean bl = composer.changed(function1);
      Object it = composer.rememberedValue();
      if (bl || it == CompositionSentinel.EMPTY) {
        // As in kind 1, the cached action depends on onSelected alone; this branch tags it 7.
        it = new TextFieldAction(function1, this.selectionState, 7);
        composer.updateRememberedValue(it);
      }
      Thunk thunk = (Thunk)it;
      composer.endGroup(false);
      ButtonKt.Button(thunk, null, false, null, null, null, ButtonDefaults.closeButtonContent, composer, 805306368, 510);
    }
    return Unit.INSTANCE;
  }

  public DatabaseCard(Function1 $onSelected, MutableState $selectionState, int n) {
    this.kind = n;
    this.onSelected = $onSelected;
    this.selectionState = $selectionState;
  }
}
