/*
 * Shared static state for licence work: a concurrent set of active keys, and a single-thread
 * executor on which submitted tasks run one at a time in submission order.
 */
package app.license;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.CalreZa.KLNEKit.Network.ThreadFactoryRouter;

public abstract class LicenseRuntime {
    public static final ConcurrentHashMap.KeySetView activeKeys = ConcurrentHashMap.newKeySet();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryRouter(25));
}
