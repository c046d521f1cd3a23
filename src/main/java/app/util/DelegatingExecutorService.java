/*
 * Each ExecutorService method here casts this object to WrappedExecutorService and calls the same
 * method on its delegate field, so any instance that is not a WrappedExecutorService throws
 * ClassCastException on the first call. The class declares no state of its own. close() is built
 * only from shutdown, awaitTermination, isTerminated and shutdownNow, so it reaches the delegate
 * through those same forwarding methods.
 */
package app.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.layout.WrappedExecutorService;

// Forwards every ExecutorService call to the delegate held by the concrete subclass.
public abstract class DelegatingExecutorService implements ExecutorService, AutoCloseable {
    @Override // java.util.concurrent.ExecutorService
    public final List invokeAll(Collection collection) throws InterruptedException {
        // The cast needs the runtime class to be WrappedExecutorService; the returned list of
        // futures comes straight from the delegate.
        return ((WrappedExecutorService) this).delegate.invokeAll(collection);
    }

    @Override // java.util.concurrent.ExecutorService
    public final Object invokeAny(Collection collection) throws InterruptedException, ExecutionException {
        // Blocks until the delegate reports the result of one task that completed normally, or
        // throws ExecutionException if none did.
        return ((WrappedExecutorService) this).delegate.invokeAny(collection);
    }

    @Override // java.util.concurrent.ExecutorService
    public final Future submit(Runnable runnable) {
        return ((WrappedExecutorService) this).delegate.submit(runnable);
    }

    @Override // java.util.concurrent.ExecutorService
    public final List invokeAll(Collection collection, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return ((WrappedExecutorService) this).delegate.invokeAll(collection, timeout, timeUnit);
    }

    @Override // java.util.concurrent.ExecutorService
    public final Object invokeAny(Collection collection, long timeout, TimeUnit timeUnit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return ((WrappedExecutorService) this).delegate.invokeAny(collection, timeout, timeUnit);
    }

    @Override // java.util.concurrent.ExecutorService
    public final Future submit(Runnable runnable, Object obj) {
        return ((WrappedExecutorService) this).delegate.submit(runnable, obj);
    }

    @Override // java.util.concurrent.ExecutorService
    public final Future submit(Callable callable) {
        return ((WrappedExecutorService) this).delegate.submit(callable);
    }

    @Override // java.util.concurrent.ExecutorService
    public final boolean awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return ((WrappedExecutorService) this).delegate.awaitTermination(timeout, timeUnit);
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // The identity check compares this wrapper object with the shared common pool, and close()
        // does nothing when they are the same object.
        if ((ExecutorService) this != ForkJoinPool.commonPool()) {
            // An executor that has already terminated is left untouched, so close() may be called
            // more than once.
            boolean isTerminated = isTerminated();
            if (!isTerminated) {
                shutdown();
                // The first interrupt forces shutdownNow; the interrupt flag is restored once terminated.
                boolean interrupted = false;
                while (!isTerminated) {
                    try {
                        // The wait is in one-day slices inside the loop, so close() keeps blocking
                        // until the delegate terminates, however long that takes.
                        isTerminated = awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        // Only the first interrupt triggers shutdownNow; later interrupts are
                        // caught and the loop goes on waiting.
                        if (!interrupted) {
                            shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    // Re-sets the interrupt flag that the caught InterruptedException cleared, and
                    // only after the executor has terminated.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override // java.util.concurrent.ExecutorService
    public final boolean isShutdown() {
        return ((WrappedExecutorService) this).delegate.isShutdown();
    }

    @Override // java.util.concurrent.ExecutorService
    public final boolean isTerminated() {
        return ((WrappedExecutorService) this).delegate.isTerminated();
    }

    @Override // java.util.concurrent.ExecutorService
    public final void shutdown() {
        ((WrappedExecutorService) this).delegate.shutdown();
    }

    @Override // java.util.concurrent.ExecutorService
    public final List shutdownNow() {
        return ((WrappedExecutorService) this).delegate.shutdownNow();
    }

    @Override
    public final String toString() {
        // The text is the delegate's own toString result, so this wrapper never appears in it.
        return ((WrappedExecutorService) this).delegate.toString();
    }
}
