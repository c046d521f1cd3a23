/*
 * Renders a row of tabs as a two-argument function of a composer and changed bits. Modes 0 and 2
 * make one tab per entry in items, reading each entry as a string resource id. Mode 1 always makes
 * two tabs from fixed send and receive ids and reads items as payloads. In every mode a tab is
 * selected when its index equals the value held in selection. Its click handler is an UpdateRunner
 * bound to selection and that index.
 */
package app.tunnel;

import app.util2.PayloadViewKt;
import com.calreza.chute.R;
import java.util.Iterator;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class TabRowLambda implements Function2 {
   public final int mode;
   /**
    * Holds Numbers used as title ids in modes 0 and 2, and HarPayload objects in mode 1.
    */
   public final List items;
   public final u0.a1_2 selection;

   public TabRowLambda(List items, u0.a1_2 selection, int mode) {
      this.mode = mode;
      this.items = items;
      this.selection = selection;
   }

   @Override
   public Object invoke(Object composerArg, Object changedArg) {
      switch(this.mode) {
      case 0: {
         u0.p_2 composer = (u0.p_2)composerArg;
         // Tabs are built unless the low two bits of the changed argument equal 2 and composer.C()
         // returns true, in which case composer.T() runs instead.
         if ((((Number)changedArg).intValue() & 3) != 2 || !composer.C()) {
            int index = 0;
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
               Object item = iterator.next();
               int nextIndex = index + 1;
               // Throws an index overflow exception if the counter has wrapped past
               // Integer.MAX_VALUE into negative values.
               if (index < 0) {
                  CollectionsKt.throwIndexOverflow();
                  throw null;
               }

               int titleId = ((Number)item).intValue();
               boolean selected;
               // At most one tab matches: with selection holding 1 and three items, only the
               // second tab (index 1) is selected.
               if (this.selection.getValue().intValue() == index) {
                  selected = true;
               } else {
                  selected = false;
               }

               composer.Z(1692872753);
               boolean changed = composer.d(index);
               Object onClick = composer.N();
               // The handler returned by composer.N() is reused unless composer.d(index) returns
               // true or the handler is u0.l_2.a. In those cases a new UpdateRunner is made for
               // this index and passed to composer.k0.
               if (changed || onClick == u0.l_2.a) {
                  onClick = new UpdateRunner(this.selection, index, 0);
                  composer.k0(onClick);
               }

               composer.p(false);
               // The tab content is a ContentLambda in mode 0 for the title id, and the fourth
               // argument is false here, unlike in mode 1.
               r0.h5_2.b(selected, (Function0)onClick, null, false, c1.k_2.d(1384534918, new ContentLambda(titleId, 0), composer), 0L, 0L, composer, 24576, 492);
               index = nextIndex;
            }
         } else {
            composer.T();
         }

         return Unit.INSTANCE;
      }
      case 1: {
         u0.p_2 composer = (u0.p_2)composerArg;
         if ((((Number)changedArg).intValue() & 3) != 2 || !composer.C()) {
            // The two titles are fixed, so mode 1 shows two tabs whatever the size of items.
            Iterator iterator = CollectionsKt.listOf(new Integer[]{(Integer)R.string.dash_dump_send, (Integer)R.string.dash_dump_receive}).iterator();

            for(int index = 0; iterator.hasNext(); ++index) {
               Object item = iterator.next();
               if (index < 0) {
                  CollectionsKt.throwIndexOverflow();
                  throw null;
               }

               int titleId = ((Number)item).intValue();
               // Entries 0 and 1 of items must be HarPayload objects, or a shorter list throws
               // IndexOutOfBoundsException. Whether the payload's bytes are non-empty becomes the
               // fourth argument to r0.h5_2.b.
               boolean hasBytes = PayloadViewKt.isNotEmpty(((HarPayload)this.items.get(index)).bytes);
               boolean selected;
               // Mode 1 reads the selection through g(), while the other modes use getValue().
               if (this.selection.g() == index) {
                  selected = true;
               } else {
                  selected = false;
               }

               composer.Z(1766647535);
               boolean changed = composer.d(index);
               Object onClick = composer.N();
               if (changed || onClick == u0.l_2.a) {
                  // This UpdateRunner constructor takes the index first, unlike the ones used in
                  // modes 0 and 2.
                  onClick = new UpdateRunner(index, this.selection);
                  composer.k0(onClick);
               }

               composer.p(false);
               r0.h5_2.b(selected, (Function0)onClick, null, hasBytes, c1.k_2.d(-555278554, new ContentLambda(titleId, 2), composer), 0L, 0L, composer, 24576, 484);
            }
         } else {
            composer.T();
         }

         return Unit.INSTANCE;
      }
      default: {
         u0.p_2 composer = (u0.p_2)composerArg;
         if ((((Number)changedArg).intValue() & 3) != 2 || !composer.C()) {
            int index = 0;
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
               Object item = iterator.next();
               int nextIndex = index + 1;
               if (index < 0) {
                  CollectionsKt.throwIndexOverflow();
                  throw null;
               }

               int titleId = ((Number)item).intValue();
               boolean selected;
               if (this.selection.getValue().intValue() == index) {
                  selected = true;
               } else {
                  selected = false;
               }

               composer.Z(-466824900);
               boolean changed = composer.d(index);
               Object onClick = composer.N();
               if (changed || onClick == u0.l_2.a) {
                  // Mode 2 differs from mode 0 only in its group key, UpdateRunner mode 2 and
                  // ContentLambda mode 3.
                  onClick = new UpdateRunner(this.selection, index, 2);
                  composer.k0(onClick);
               }

               composer.p(false);
               r0.h5_2.b(selected, (Function0)onClick, null, false, c1.k_2.d(-1922698037, new ContentLambda(titleId, 3), composer), 0L, 0L, composer, 24576, 492);
               index = nextIndex;
            }
         } else {
            composer.T();
         }

         return Unit.INSTANCE;
      }
      }
   }
}
