/*
 * Adapts a connection detail pane to a two-argument function. The constructor captures the
 * connection, flag, title, timestamp, three no-argument actions, a selection callback and two
 * integer flags. invoke later replays them, together with the composer it receives, into
 * DashComposables.ConnectionDetailPane.
 */
package app.tunnel;

import app.util2.DashComposables;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ActionContentLambda implements Function2 {
   public final ConnectionRecord connection;
   public final boolean flag;
   public final String title;
   public final Function0 firstAction;
   public final Long timestamp;
   public final Function0 secondAction;
   public final Function1 onSelect;
   public final Function0 thirdAction;
   public final int changed;
   public final int defaults;

   public ActionContentLambda(ConnectionRecord connection, boolean flag, String title, Function0 firstAction, Long timestamp, Function0 secondAction, Function1 onSelect, Function0 thirdAction, int changed, int defaults) {
      this.connection = connection;
      this.flag = flag;
      this.title = title;
      this.firstAction = firstAction;
      this.timestamp = timestamp;
      this.secondAction = secondAction;
      this.onSelect = onSelect;
      this.thirdAction = thirdAction;
      this.changed = changed;
      this.defaults = defaults;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      u0.p_2 composer = (u0.p_2)composerArg;
      ((Number)changedArg).intValue();
      // The stored changed value is passed with its lowest bit forced on, so 4 becomes 5 and 5
      // stays 5; defaults goes through as captured.
      DashComposables.ConnectionDetailPane(this.connection, this.flag, this.title, this.firstAction, this.timestamp, this.secondAction, this.onSelect, this.thirdAction, composer, u0.b_2.C(this.changed | 1), this.defaults);
      return Unit.INSTANCE;
   }
}
