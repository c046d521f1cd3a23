/*
 * Returns Boolean true only when the argument is an Inet4Address; null and every other type give
 * false.
 */
package app.ui;

import java.net.Inet4Address;
import kotlin.jvm.functions.Function1;

public final class Ipv4Predicate implements Function1 {
    public static final Ipv4Predicate INSTANCE = new Ipv4Predicate();

    @Override
    public final Object invoke(Object address) {
        return Boolean.valueOf(address instanceof Inet4Address);
    }
}
