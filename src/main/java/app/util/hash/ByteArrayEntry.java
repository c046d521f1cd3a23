/*
 * A hash-table entry keyed by the bytes of an array from keyStart up to, but not including,
 * keyEnd, matched byte for byte.
 */
package app.util.hash;

import app.crypto.mac.HashEntry;

public final class ByteArrayEntry extends HashEntry {
   public final byte[] key;
   public final int keyStart;
   public final int keyEnd;

   public ByteArrayEntry(int hash, HashEntry next, Object value, byte[] key, int keyStart, int keyEnd, HashEntry head) {
      super(hash, next, value, head);
      this.key = key;
      this.keyStart = keyStart;
      this.keyEnd = keyEnd;
   }

   /**
    * Builds a keyless entry with an empty range, which PolynomialHashTable uses as its sentinel in
    * mode 0.
    */
   public ByteArrayEntry() {
      this.key = null;
      this.keyEnd = 0;
      this.keyStart = 0;
   }

   /**
    * Ranges of different lengths never match; equal-length ranges are compared pair by pair from
    * keyStart and start. For example, key 1,2,3 over 0 to 3 against 9,1,2,3 with start 1 and end 4
    * gives lengths 3 and 3, all three pairs equal, so true.
    */
   public final boolean matches(int start, int end, byte[] bytes) {
      if (this.keyEnd - this.keyStart != end - start) {
         return false;
      } else {
         byte[] key = this.key;
         if (key == bytes) {
            return true;
         } else {
            int index = this.keyStart;
            int limit = this.keyEnd;
            if (index < limit) {
               while(key[index] == bytes[start]) {
                  ++index;
                  ++start;
                  if (index >= limit) {
                     return true;
                  }
               }

               return false;
            } else {
               return true;
            }
         }
      }
   }
}
