/*
 * A hash-table entry with no key field; PolynomialHashTable stores the int key, with its sign bit
 * cleared, as the entry's hash.
 */
package app.util.hash;

import app.crypto.mac.HashEntry;

public final class IntEntry extends HashEntry {
   public IntEntry(int hash, HashEntry next, Object value, HashEntry head) {
      super(hash, next, value, head);
   }

   public IntEntry() {
   }
}
