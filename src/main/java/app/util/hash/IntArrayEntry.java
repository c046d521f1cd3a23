/*
 * A hash-table entry keyed by an int array; the no-argument form is the sentinel for mode 2.
 */
package app.util.hash;

import app.crypto.mac.HashEntry;

public final class IntArrayEntry extends HashEntry {
   public final int[] intKey;

   public IntArrayEntry(int hash, HashEntry next, Object value, int[] intKey, HashEntry head) {
      super(hash, next, value, head);
      this.intKey = intKey;
   }

   public IntArrayEntry() {
      this.intKey = null;
   }
}
