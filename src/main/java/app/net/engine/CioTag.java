/*
 * A singleton Engine whose string form is the label CIO, created once in the static initializer.
 */
package app.net.engine;

import engine.Engine;

public final class CioTag implements Engine {
   public static final CioTag INSTANCE;

   public final String toString() {
      return "CIO";
   }

   static {
      CioTag instance = new CioTag();
      INSTANCE = instance;
   }
}
