/*
 * A hash-table entry keyed by the first length bytes of an array, matched after both sides are
 * folded through the CaseFolding.LOWER table.
 */
package app.util.hash;

import app.crypto.mac.HashEntry;

import encoding.CaseFolding;

public final class CaseInsensitiveEntry extends HashEntry {
   public final byte[] key;
   public final int length;

   public CaseInsensitiveEntry(int hash, HashEntry next, Object value, byte[] key, int length, HashEntry head) {
      super(hash, next, value, head);
      this.key = key;
      this.length = length;
   }

   /**
    * A keyless, zero-length form that PolynomialHashTable uses as its sentinel in mode 1.
    */
   public CaseInsensitiveEntry() {
      this.key = null;
      this.length = 0;
   }

   public final boolean matchesIgnoreCase(int start, int end, byte[] bytes) {
      if (end - start != this.length) {
         return false;
      } else {
         byte[] key = this.key;
         if (bytes == key) {
            return true;
         } else {
            int keyIndex = 0;

            while(start < end) {
               // The & 255 turns the signed byte into a table index from 0 to 255, so a byte of -1
               // reads slot 255 instead of a negative index.
               byte folded = CaseFolding.LOWER[bytes[start] & 255];
               byte[] lower = CaseFolding.LOWER;
               if (folded != lower[key[keyIndex] & 255]) {
                  return false;
               }

               ++start;
               ++keyIndex;
            }

            return true;
         }
      }
   }
}
