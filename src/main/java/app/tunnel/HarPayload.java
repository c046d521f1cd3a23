/*
 * Holds a byte payload with a content row and a compressed flag, plus text that is derived from
 * them lazily.
 */
package app.tunnel;

import app.lambdas.LazyInitializer;
import app.util2.MailItemRow;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class HarPayload {
   public final byte[] bytes;
   public final MailItemRow content;
   public final boolean compressed;
   public final Lazy lazyText;

   public HarPayload(byte[] bytes, MailItemRow content, boolean compressed) {
      this.bytes = bytes;
      this.content = content;
      this.compressed = compressed;
      // Assigned last, after the fields the initializer may read. LazyKt.lazy defers the
      // initializer until lazyText is first read and then keeps that value.
      this.lazyText = LazyKt.lazy(new LazyInitializer(5, this));
   }
}
