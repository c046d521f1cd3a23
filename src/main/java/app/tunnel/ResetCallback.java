/*
 * Runs a callback on captured shape tokens and then resets a state holder, to null in mode 0 or to
 * false in any other mode.
 */
package app.tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ResetCallback implements Function0 {
   public final int mode;
   public final Function1 callback;
   public final ShapeTokens tokens;
   public final u0.v0_2 state;

   public ResetCallback(Function1 callback, ShapeTokens tokens, u0.v0_2 state, int mode) {
      this.mode = mode;
      this.callback = callback;
      this.tokens = tokens;
      this.state = state;
   }

   @Override
   public Object invoke() {
      switch(this.mode) {
      case 0:
         // The callback runs first, so if it throws, the state keeps its old value.
         this.callback.invoke(this.tokens);
         this.state.setValue((Object)null);
         return Unit.INSTANCE;
      default:
         this.callback.invoke(this.tokens);
         this.state.setValue(Boolean.FALSE);
         return Unit.INSTANCE;
      }
   }
}
