/*
 * Packs the arguments for one of two composables into a two-argument function. The constructor
 * that runs fixes which composable invoke later calls with the composer it receives.
 */
package app.tunnel;

import app.proxy.AppProxyMode;
import app.util2.AppListComposables;
import app.util2.DashComposables;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposeActionLambda implements Function2 {
   // 0 renders highlighted text, anything else the app list header
   public final int mode;
   public final Object value;
   public final boolean flag;
   public final int number;
   public final int flags;

   /**
    * Sets mode 0. Here number serves as the changed bits and flags as the defaults when
    * HighlightedText is called.
    */
   public ComposeActionLambda(int number, int flags, String value, boolean flag) {
      this.mode = 0;
      this.value = value;
      this.flag = flag;
      this.number = number;
      this.flags = flags;
   }

   /**
    * Sets mode 1. Here number is the header's first argument and flags carries the changed bits.
    */
   public ComposeActionLambda(int number, AppProxyMode value, boolean flag, int flags) {
      this.mode = 1;
      this.number = number;
      this.value = value;
      this.flag = flag;
      this.flags = flags;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      switch(this.mode) {
      case 0:
         u0.p_2 textComposer = (u0.p_2)composerArg;
         ((Number)changedArg).intValue();
         // The cast relies on the constructor, since value is a String only in mode 0. The changed
         // value is passed with bit 0 set, so 6 becomes 7.
         DashComposables.HighlightedText((String)this.value, this.flag, textComposer, u0.b_2.C(this.number | 1), this.flags);
         return Unit.INSTANCE;
      default:
         u0.p_2 headerComposer = (u0.p_2)composerArg;
         ((Number)changedArg).intValue();
         // value is an AppProxyMode only when the second constructor ran; in this branch flags,
         // not number, gets bit 0 set.
         AppListComposables.AppListHeader(this.number, (AppProxyMode)this.value, this.flag, headerComposer, u0.b_2.C(this.flags | 1));
         return Unit.INSTANCE;
      }
   }
}
