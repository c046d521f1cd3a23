/*
 * Binds spacing tokens and a callback to a two-argument function. Using the composer given to
 * invoke, it renders the TCP connection list in mode 0 or the UDP list in any other mode.
 */
package app.tunnel;

import app.util2.DashboardUi;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SwitchLambda implements Function2 {
   public final int mode;
   public final SpacingTokens tokens;
   public final Function1 callback;

   public SwitchLambda(SpacingTokens tokens, Function1 callback, int changed, int mode) {
      this.mode = mode;
      this.tokens = tokens;
      this.callback = callback;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      u0.p_2 composer = (u0.p_2)composerArg;
      ((Number)changedArg).intValue();
      switch(this.mode) {
      case 0:
         // Both lists get the fixed value 49 through u0.b_2.C rather than a stored changed value.
         DashboardUi.tcpConnectionList(this.tokens, this.callback, composer, u0.b_2.C(49));
         return Unit.INSTANCE;
      default:
         DashboardUi.udpConnectionList(this.tokens, this.callback, composer, u0.b_2.C(49));
         return Unit.INSTANCE;
      }
   }
}
