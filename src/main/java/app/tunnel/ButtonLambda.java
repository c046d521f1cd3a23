/*
 * Wraps one connection and its callback as a two-argument function. Using the composer passed to
 * invoke, it renders a dashboard tunnel card in mode 0 or an item row in any other mode.
 */
package app.tunnel;

import app.util2.DashboardUi;
import app.util2.MailItemRow;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ButtonLambda implements Function2 {
   public final int mode;
   public final ConnectionRecord connection;
   public final Function1 callback;

   public ButtonLambda(ConnectionRecord connection, Function1 callback, int changed, int mode) {
      this.mode = mode;
      this.connection = connection;
      this.callback = callback;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      int mode = this.mode;
      u0.p_2 composer = (u0.p_2)composerArg;
      ((Number)changedArg).intValue();
      switch(mode) {
      case 0:
         // Each branch passes a fixed integer to u0.b_2.C, 1 here and 49 below, rather than a
         // value captured at construction.
         DashboardUi.tunnelCard(this.connection, this.callback, composer, u0.b_2.C(1));
         return Unit.INSTANCE;
      default:
         MailItemRow.renderItem(this.connection, this.callback, composer, u0.b_2.C(49));
         return Unit.INSTANCE;
      }
   }
}
