/*
 * A shared one-argument function that answers true only for an Inet4Address argument and false for
 * anything else, null included.
 */
package app.diagnostics;

import kotlin.jvm.functions.Function1;

import java.net.Inet4Address;

public final class Inet4Predicate implements Function1 {
   public static final Inet4Predicate INSTANCE = new Inet4Predicate();

   @Override
   public final Object invoke(Object value) {
      return value instanceof Inet4Address;
   }
}
