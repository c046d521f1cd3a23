/*
 * Process-wide statics: a concurrent key set and one single-thread executor, whose tasks run one
 * at a time, in submission order, on NamedThreadFactory threads.
 */
package app.license;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.CalreZa.KLNEKit.RawSocket.QUIC.NamedThreadFactory;

public abstract class SharedExecutors {
    public static final ConcurrentHashMap.KeySetView activeKeys = ConcurrentHashMap.newKeySet();
    public static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(14));

}
