/*
 * Turns a labelled boolean setting, its enabled state and its change callback into a two-argument
 * function. Using the received composer, it renders a dashboard switch row in mode 0 or a toggle
 * row in any other mode.
 */
package app.tunnel;

import app.util2.DashboardUi;
import app.util2.McpScreenComponents;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ListRowLambda implements Function2 {
   public final int mode;
   public final String label;
   public final boolean checked;
   public final boolean enabled;
   public final Function1 onCheckedChange;

   public ListRowLambda(String label, boolean checked, boolean enabled, Function1 onCheckedChange, int changed, int mode) {
      this.mode = mode;
      this.label = label;
      this.checked = checked;
      this.enabled = enabled;
      this.onCheckedChange = onCheckedChange;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      switch(this.mode) {
      case 0:
         u0.p_2 switchComposer = (u0.p_2)composerArg;
         ((Number)changedArg).intValue();
         // Both branches forward the same four captured values and the composer, and both pass the
         // fixed value 1 to u0.b_2.C.
         DashboardUi.switchRow(this.label, this.checked, this.enabled, this.onCheckedChange, switchComposer, u0.b_2.C(1));
         return Unit.INSTANCE;
      default:
         u0.p_2 toggleComposer = (u0.p_2)composerArg;
         ((Number)changedArg).intValue();
         McpScreenComponents.ToggleRow(this.label, this.checked, this.enabled, this.onCheckedChange, toggleComposer, u0.b_2.C(1));
         return Unit.INSTANCE;
      }
   }
}
