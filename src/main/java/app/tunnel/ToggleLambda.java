/*
 * Binds one tunnel to a two-argument function. Using the composer passed to invoke, it renders the
 * tunnel's request sections in mode 0 or its response sections in any other mode.
 */
package app.tunnel;

import app.util2.DashComposables;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ToggleLambda implements Function2 {
   public final int mode;
   public final TunnelInfo tunnel;

   public ToggleLambda(TunnelInfo tunnel, int changed, int mode) {
      this.mode = mode;
      this.tunnel = tunnel;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      u0.p_2 composer = (u0.p_2)composerArg;
      ((Number)changedArg).intValue();
      switch(this.mode) {
      case 0:
         // Both branches pass the fixed value 1 to u0.b_2.C, not a captured changed value.
         DashComposables.RequestSections(this.tunnel, composer, u0.b_2.C(1));
         return Unit.INSTANCE;
      default:
         DashComposables.ResponseSections(this.tunnel, composer, u0.b_2.C(1));
         return Unit.INSTANCE;
      }
   }
}
