/*
 * Captures the tags, label, redacted values, index and selection callback for a log panel. On
 * invoke it forwards them, with the received composer, to LogPanelKt.logPanel.
 */
package app.tunnel;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TableLambda implements Function2 {
   public final List tags;
   public final String label;
   public final String redactedValues;
   public final int index;
   public final Function1 onSelect;
   public final int changed;
   public final int defaults;

   public TableLambda(List tags, String label, String redactedValues, int index, Function1 onSelect, int changed, int defaults) {
      this.tags = tags;
      this.label = label;
      this.redactedValues = redactedValues;
      this.index = index;
      this.onSelect = onSelect;
      this.changed = changed;
      this.defaults = defaults;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      u0.p_2 composer = (u0.p_2)composerArg;
      ((Number)changedArg).intValue();
      // changed is passed with bit 0 set, so 0 becomes 1; defaults is passed unchanged.
      LogPanelKt.logPanel(this.tags, this.label, this.redactedValues, this.index, this.onSelect, composer, u0.b_2.C(this.changed | 1), this.defaults);
      return Unit.INSTANCE;
   }
}
