/*
 * Walks a PolynomialHashTable by following after links from its sentinel, yielding each entry's
 * value, until the walk comes back to the sentinel.
 */
package app.util.hash;

import app.crypto.mac.HashEntry;

import errors.HashTableException;

import java.util.Iterator;

public final class TableIterator implements Iterator {
   public final PolynomialHashTable owner;
   public HashEntry next;

   public TableIterator(PolynomialHashTable owner) {
      super();
      this.owner = owner;
      HashEntry sentinel = owner.sentinel;
      this.next = (HashEntry)sentinel.after;
   }

   public final boolean hasNext() {
      boolean available;
      if (this.next != this.owner.sentinel) {
         available = true;
      } else {
         available = false;
      }

      return available;
   }

   /**
    * Does no end check of its own, so callers must test hasNext first.
    */
   public final Object next() {
      HashEntry current = this.next;
      this.next = (HashEntry)current.after;
      return current.value;
   }

   /**
    * Removal is not offered; every call throws HashTableException.
    */
   public final void remove() {
      throw new HashTableException("not supported operation exception");
   }
}
