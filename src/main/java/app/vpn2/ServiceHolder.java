/*
 * Keeps one static AtomicReference, current, which starts null and is shared across threads.
 */
package app.vpn2;

import java.util.concurrent.atomic.AtomicReference;

public final class ServiceHolder {

    public static final ServiceHolder INSTANCE = new ServiceHolder();

    public static final AtomicReference current = new AtomicReference();
}
