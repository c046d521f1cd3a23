/*
 * Renders the text of one string resource id as a two-argument function of a composer and changed
 * bits. Every mode (0, 1, 2 and any other) runs the same body, so mode only tells instances apart.
 */
package app.tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ContentLambda implements Function2 {
   public final int stringId;
   public final int mode;

   public ContentLambda(int stringId, int mode) {
      this.mode = mode;
      this.stringId = stringId;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      switch(this.mode) {
      case 0: {
         u0.p_2 composer = (u0.p_2)composerArg;
         // Only the low two bits of the changed argument count. When they equal 2 and composer.C()
         // returns true, rendering is skipped: 6 has low bits 2 and may skip, while 3 or 7 always
         // render.
         if ((((Number)changedArg).intValue() & 3) != 2 || !composer.C()) {
            // The string that b9.r_2.b returns for the id is the first argument; every other slot
            // gets a fixed value.
            r0.x5_2.b(b9.r_2.b(this.stringId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
         } else {
            // Taken only in the skip case above, in place of the render.
            composer.T();
         }

         return Unit.INSTANCE;
      }
      case 1: {
         u0.p_2 composer = (u0.p_2)composerArg;
         if ((((Number)changedArg).intValue() & 3) != 2 || !composer.C()) {
            r0.x5_2.b(b9.r_2.b(this.stringId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
         } else {
            composer.T();
         }

         return Unit.INSTANCE;
      }
      case 2: {
         u0.p_2 composer = (u0.p_2)composerArg;
         if ((((Number)changedArg).intValue() & 3) != 2 || !composer.C()) {
            r0.x5_2.b(b9.r_2.b(this.stringId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
         } else {
            composer.T();
         }

         return Unit.INSTANCE;
      }
      default: {
         u0.p_2 composer = (u0.p_2)composerArg;
         if ((((Number)changedArg).intValue() & 3) != 2 || !composer.C()) {
            r0.x5_2.b(b9.r_2.b(this.stringId, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 0, 3072, 122878);
         } else {
            composer.T();
         }

         return Unit.INSTANCE;
      }
      }
   }
}
