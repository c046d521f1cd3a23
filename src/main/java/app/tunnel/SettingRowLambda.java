/*
 * Captures a label, a value, a flag and two integer flags. On invoke it renders them as a weighted
 * dashboard label row in mode 0, or as an item row in any other mode.
 */
package app.tunnel;

import app.util2.DashboardUi;
import app.util2.MailItemRow;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SettingRowLambda implements Function2 {
   public final int mode;
   public final String label;
   public final String value;
   public final boolean flag;
   public final int changed;
   public final int defaults;

   /**
    * Parameter order differs from field order: changed and defaults come first, then mode, then
    * the row contents.
    */
   public SettingRowLambda(int changed, int defaults, int mode, String label, String value, boolean flag) {
      this.mode = mode;
      this.label = label;
      this.value = value;
      this.flag = flag;
      this.changed = changed;
      this.defaults = defaults;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      switch(this.mode) {
      case 0:
         u0.p_2 rowComposer = (u0.p_2)composerArg;
         ((Number)changedArg).intValue();
         // changed is passed with bit 0 forced on, so 2 becomes 3; defaults is passed as stored.
         DashboardUi.weightedLabelRow(this.label, this.value, this.flag, rowComposer, u0.b_2.C(this.changed | 1), this.defaults);
         return Unit.INSTANCE;
      default:
         u0.p_2 itemComposer = (u0.p_2)composerArg;
         ((Number)changedArg).intValue();
         MailItemRow.render(this.label, this.value, this.flag, itemComposer, u0.b_2.C(this.changed | 1), this.defaults);
         return Unit.INSTANCE;
      }
   }
}
