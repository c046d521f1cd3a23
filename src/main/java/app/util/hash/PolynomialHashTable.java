/*
 * A chained hash table whose mode sets the sentinel class: 0 for exact byte strings, 1 for
 * case-folded byte strings, 2 for int arrays, and any other value for single ints. Each bucket
 * holds a singly linked chain through next, and new entries are prepended to their chain. Every
 * put first calls rehash, which grows the bucket array to a larger entry of primeCapacities once
 * the entry count reaches the bucket count. Each new entry also receives the sentinel, and
 * TableIterator starts its walk from the sentinel's after link.
 */
package app.util.hash;

import app.crypto.mac.HashEntry;

import errors.HashTableException;

import values.Value;

import java.util.Iterator;

import encoding.CaseFolding;

public final class PolynomialHashTable implements Iterable {
   // Bucket counts, picked as the first entry whose matching power of two (starting at 8) exceeds the wanted size.
   public static final int[] primeCapacities = new int[]{11, 19, 37, 67, 131, 283, 521, 1033, 2053, 4099, 8219, 16427, 32771, 65581, 131101, 262147, 524309, 1048583, 2097169, 4194319, 8388617, 16777259, 33554467, 67108879, 134217757, 268435459, 536870923, 1073741909, 0};
   public static final int initialCapacity = primeCapacities[0];
   /**
    * Chooses exact or case-folded matching in lookupBytes and putBytes. Stored entries must be of
    * the class that matches the mode, or the casts in the lookups fail.
    */
   public final int mode;
   public HashEntry[] buckets;
   public int size;
   /**
    * A keyless entry of the mode's class, made by initSentinel and passed to each new entry as its
    * head.
    */
   public HashEntry sentinel;

   public PolynomialHashTable(int expectedSize, int mode) {
      super();
      this.mode = mode;
      // Doubles bound from 8 until it exceeds expectedSize, counting steps. For example, 20 passes
      // 8 and 16, stops at 32 on step 2, and gets 37 buckets; a negative or small size stops at
      // step 0 with 11 buckets.
      int bound = 8;
      int step = 0;

      while(true) {
         if (step < 29) {
            if (bound <= expectedSize) {
               ++step;
               bound <<= 1;
               continue;
            }

            this.buckets = new HashEntry[primeCapacities[step]];
            this.initSentinel();
            break;
         }

         // Reached for an expectedSize of 2^30 or more, where no step below 29 yields a larger
         // bound.
         throw new HashTableException("run out of polynomials");
      }

   }

   public PolynomialHashTable(int mode) {
      super();
      this.mode = mode;
      this.buckets = new HashEntry[initialCapacity];
      this.initSentinel();
   }

   public final void rehash() {
      int count = this.size;
      HashEntry[] oldBuckets = this.buckets;
      // Grows only when there is exactly one entry per bucket. Each insert calls this before
      // adding a single entry, so the count reaches the bucket count exactly rather than skipping
      // past it.
      if (count == oldBuckets.length) {
         // Targets the first capacity whose bound exceeds one more than the current bucket count.
         // For example, 11 full buckets need 12, bound 16 is reached at step 1 giving 19 buckets,
         // and 19 later grows to 37.
         int required = oldBuckets.length + 1;
         int bound = 8;
         int step = 0;

         while(true) {
            if (step < 29) {
               if (bound > required) {
                  int capacity = primeCapacities[step];
                  oldBuckets = this.buckets;
                  HashEntry[] newBuckets = new HashEntry[capacity];
                  int index = 0;

                  moveBuckets:
                  while(true) {
                     if (index >= oldBuckets.length) {
                        this.buckets = newBuckets;
                        break;
                     }

                     HashEntry entry = oldBuckets[index];
                     // Each old chain is detached and every entry is pushed onto the head of its
                     // new slot, so chain order can reverse. Stored hashes are already
                     // non-negative, so the modulo always gives a valid index.
                     oldBuckets[index] = null;

                     while(true) {
                        if (entry == null) {
                           ++index;
                           continue moveBuckets;
                        }

                        HashEntry following = (HashEntry)entry.next;
                        int slot = entry.hash % capacity;
                        entry.next = newBuckets[slot];
                        newBuckets[slot] = entry;
                        entry = following;
                     }
                  }
               } else {
                  ++step;
                  bound <<= 1;
                  continue;
               }
            }
            // If no step below 29 fits, the loop ends and the table keeps its current size.
            break;
         }

      }
   }

   /**
    * Multiplies by 65599 for each byte, since (h<<16)+(h<<6)-h equals h*65599, adds the signed
    * byte, then mixes in h>>5. For bytes 1, 2, h becomes 1 and then 65601, and the method returns
    * 65601 + 2050 = 67651.
    */
   public static int hashBytes(byte[] bytes, int start, int end) {
      int hash = 0;

      while(start < end) {
         hash = (hash << 16) + (hash << 6) - hash + bytes[start];
         ++start;
      }

      return hash + (hash >> 5);
   }

   /**
    * Uses the same formula over CaseFolding.LOWER values, so strings whose bytes fold to equal
    * table values hash alike. Here start and end come before the array, unlike in hashBytes.
    */
   public static int hashBytesIgnoreCase(int start, int end, byte[] bytes) {
      int hash = 0;

      while(start < end) {
         hash = (hash << 16) + (hash << 6) - hash + CaseFolding.LOWER[bytes[start] & 255];
         ++start;
      }

      return hash + (hash >> 5);
   }

   /**
    * Returns the sum of all elements with int wrap-around, unrolled for lengths 1 to 4; an empty
    * array gives 0. Order does not matter, so {3,5} and {5,3} both hash to 8 and are told apart
    * only by the element check in lookupInts.
    */
   public static int hashInts(int[] values) {
      int length = values.length;
      int index = 0;
      if (length != 1) {
         int head;
         int last;
         if (length != 2) {
            if (length != 3) {
               if (length != 4) {
                  int sum = 0;

                  while(index < values.length) {
                     sum += values[index];
                     ++index;
                  }

                  return sum;
               } else {
                  head = values[0] + values[1] + values[2];
                  last = values[3];
                  return head + last;
               }
            } else {
               head = values[0] + values[1];
               last = values[2];
               return head + last;
            }
         } else {
            head = values[0];
            last = values[1];
            return head + last;
         }
      } else {
         return values[0];
      }
   }

   public Object lookupBytes(int start, int end, byte[] bytes) {
      switch (this.mode) {
         case 0: {
            // Clearing the sign bit gives a non-negative hash, so the modulo is a valid index and
            // the value matches what putBytes stores in entries.
            int hash = hashBytes(bytes, start, end) & Integer.MAX_VALUE;
            HashEntry[] buckets = this.buckets;
            HashEntry entry = buckets[hash % buckets.length];

            while(true) {
               ByteArrayEntry candidate = (ByteArrayEntry)entry;
               if (candidate == null) {
                  return null;
               }

               if (candidate.hash == hash && candidate.matches(start, end, bytes)) {
                  return candidate.value;
               }

               entry = (HashEntry)candidate.next;
            }
         }
         // Any mode other than 0 comes here and matches through the case-folded hash and
         // comparison.
         default: {
            int hash = hashBytesIgnoreCase(start, end, bytes) & Integer.MAX_VALUE;
            HashEntry[] buckets = this.buckets;
            HashEntry entry = buckets[hash % buckets.length];

            while(true) {
               CaseInsensitiveEntry candidate = (CaseInsensitiveEntry)entry;
               if (candidate == null) {
                  return null;
               }

               if (candidate.hash == hash && candidate.matchesIgnoreCase(start, end, bytes)) {
                  return candidate.value;
               }

               entry = (HashEntry)candidate.next;
            }
         }
      }
   }

   public Object lookupInts(int... key) {
      // Returns the value of the first chained entry with the same hash and the same elements, or
      // null when none matches; a key that is the stored array itself matches immediately.
      int hash = hashInts(key) & Integer.MAX_VALUE;
      HashEntry[] buckets = this.buckets;
      HashEntry entry = buckets[hash % buckets.length];

      while(true) {
         IntArrayEntry candidate = (IntArrayEntry)entry;
         if (candidate == null) {
            return null;
         }

         mismatch: {
            if (candidate.hash == hash) {
               int[] stored = candidate.intKey;
               if (stored == key) {
                  return candidate.value;
               }

               if (stored.length == key.length) {
                  int length = key.length;
                  if (length == 1) {
                     if (stored[0] == key[0]) {
                        return candidate.value;
                     }
                  } else if (length == 2) {
                     if (stored[0] == key[0] && stored[1] == key[1]) {
                        return candidate.value;
                     }
                  } else if (length == 3) {
                     if (stored[0] == key[0] && stored[1] == key[1] && stored[2] == key[2]) {
                        return candidate.value;
                     }
                  } else if (length != 4) {
                     for (int index = 0; index < key.length; ++index) {
                        if (stored[index] != key[index]) {
                           break mismatch;
                        }
                     }

                     return candidate.value;
                  } else if (stored[0] == key[0] && stored[1] == key[1] && stored[2] == key[2] && stored[3] == key[3]) {
                     return candidate.value;
                  }
               }
            }
         }

         entry = (HashEntry)candidate.next;
      }
   }

   public Object get(int key) {
      // Compares only the stored hash, which for IntEntry is the key with its sign bit cleared, as
      // putIntKey stores it.
      int hash = key & Integer.MAX_VALUE;
      HashEntry[] buckets = this.buckets;
      HashEntry entry = buckets[hash % buckets.length];

      while(true) {
         IntEntry candidate = (IntEntry)entry;
         if (candidate == null) {
            return null;
         }

         if (candidate.hash == hash) {
            return candidate.value;
         }

         entry = (HashEntry)candidate.next;
      }
   }

   @Override
   public final Iterator iterator() {
      return new TableIterator(this);
   }

   public final void initSentinel() {
      switch (this.mode) {
         // The sentinel class follows the mode: byte-exact, case-folded, int-array, or plain int
         // for any other value.
         case 0:
            this.sentinel = new ByteArrayEntry();
            break;
         case 1:
            this.sentinel = new CaseInsensitiveEntry();
            break;
         case 2:
            this.sentinel = new IntArrayEntry();
            break;
         default:
            this.sentinel = new IntEntry();
      }

   }

   public void putBytes(byte[] key, Integer value) {
      switch (this.mode) {
         case 0: {
            int length = key.length;
            // Growth is checked before the slot is computed, so the slot uses the final bucket
            // count; the check runs even when the key turns out to exist already.
            this.rehash();
            int hash = hashBytes(key, 0, length) & Integer.MAX_VALUE;
            int slot = hash % this.buckets.length;
            HashEntry entry = this.buckets[slot];

            while(true) {
               ByteArrayEntry candidate = (ByteArrayEntry)entry;
               if (candidate == null) {
                  HashEntry[] buckets = this.buckets;
                  buckets[slot] = new ByteArrayEntry(hash, buckets[slot], value, key, 0, length, this.sentinel);
                  ++this.size;
                  return;
               }

               // If an equal key is already present, its entry stays and only its value is
               // replaced, leaving size unchanged; otherwise a new entry is prepended and size
               // rises by one.
               if (candidate.hash == hash && candidate.matches(0, length, key)) {
                  candidate.value = value;
                  return;
               }

               entry = (HashEntry)candidate.next;
            }
         }
         default: {
            int length = key.length;
            this.rehash();
            int hash = 0x7FFFFFFF & hashBytesIgnoreCase(0, length, key);
            int slot = hash % this.buckets.length;
            HashEntry entry = this.buckets[slot];

            while(true) {
               CaseInsensitiveEntry candidate = (CaseInsensitiveEntry)entry;
               if (candidate == null) {
                  HashEntry[] buckets = this.buckets;
                  buckets[slot] = new CaseInsensitiveEntry(hash, buckets[slot], value, key, length, this.sentinel);
                  ++this.size;
                  return;
               }

               if (candidate.hash == hash && candidate.matchesIgnoreCase(0, length, key)) {
                  candidate.value = value;
                  return;
               }

               entry = (HashEntry)candidate.next;
            }
         }
      }
   }

   /**
    * There is no duplicate search: each call prepends a new entry and raises size, even for a key
    * already present.
    */
   public void putIntKey(int key, Value value) {
      this.rehash();
      int hash = Integer.MAX_VALUE & key;
      int slot = hash % this.buckets.length;
      HashEntry[] buckets = this.buckets;
      buckets[slot] = new IntEntry(hash, buckets[slot], value, this.sentinel);
      ++this.size;
   }

   /**
    * Always stores a case-folded entry whatever the mode, again without checking for an existing
    * key.
    */
   public void addBytes(byte[] key, Object value) {
      int length = key.length;
      this.rehash();
      int hash = 0x7FFFFFFF & hashBytesIgnoreCase(0, length, key);
      int slot = hash % this.buckets.length;
      HashEntry[] buckets = this.buckets;
      buckets[slot] = new CaseInsensitiveEntry(hash, buckets[slot], value, key, length, this.sentinel);
      ++this.size;
   }

   /**
    * Keeps the caller's array as the key and, like putIntKey, adds without searching for
    * duplicates.
    */
   public void putInts(int[] key, Value value) {
      this.rehash();
      int hash = Integer.MAX_VALUE & hashInts(key);
      int slot = hash % this.buckets.length;
      HashEntry[] buckets = this.buckets;
      buckets[slot] = new IntArrayEntry(hash, buckets[slot], value, key, this.sentinel);
      ++this.size;
   }
}
