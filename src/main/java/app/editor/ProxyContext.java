/*
 * Wraps a raw ArrayList of proxy lines and hands equality, hashing and the string form to that
 * list, so two contexts are equal exactly when their lists hold equal elements in the same order.
 */
package app.editor;

import java.util.ArrayList;

public final class ProxyContext {
   public final ArrayList proxyLines;

   public ProxyContext(ArrayList proxyLines) {
      super();
      // Keeps the caller's list object itself, so later edits to that list show up in equals and
      // hashCode.
      this.proxyLines = proxyLines;
   }

   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof ProxyContext) {
            ProxyContext context = (ProxyContext)other;
            if (this.proxyLines.equals(context.proxyLines)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      return this.proxyLines.hashCode();
   }

   public String toString() {
      StringBuilder builder = new StringBuilder("Context(proxyLines=");
      builder.append(this.proxyLines);
      builder.append(")");
      return builder.toString();
   }
}
