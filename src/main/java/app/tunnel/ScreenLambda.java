/*
 * Renders a text string within a modifier as a two-argument function. Mode 0 shows it as plain
 * text; mode 1 and every other mode show it as JSON.
 */
package app.tunnel;

import app.util2.PayloadViewKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScreenLambda implements Function2 {
   public final int mode;
   public final String text;
   public final g1.r_2 modifier;
   public final int changed;

   public ScreenLambda(String text, g1.r_2 modifier, int changed, int mode) {
      this.mode = mode;
      this.text = text;
      this.modifier = modifier;
      this.changed = changed;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      int mode = this.mode;
      u0.p_2 composer = (u0.p_2)composerArg;
      ((Number)changedArg).intValue();
      switch(mode) {
      case 0:
         // Every branch passes the captured changed value with bit 0 set, so 8 becomes 9.
         PayloadViewKt.showPlainText(this.text, this.modifier, composer, u0.b_2.C(this.changed | 1));
         return Unit.INSTANCE;
      case 1:
         // Mode 1 and the default branch make the same call.
         PayloadViewKt.showJsonText(this.text, this.modifier, composer, u0.b_2.C(this.changed | 1));
         return Unit.INSTANCE;
      default:
         PayloadViewKt.showJsonText(this.text, this.modifier, composer, u0.b_2.C(this.changed | 1));
         return Unit.INSTANCE;
      }
   }
}
