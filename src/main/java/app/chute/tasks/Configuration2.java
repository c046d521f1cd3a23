/*
 * Holds a fixed set of defaults that are all set in the constructor: job count bounds, a job
 * limit, a batch size, tracing switched on, two thread pools from ExecutorFactory, the default
 * dispatcher, and shared scheduler and worker-factory components. Every field is public and final,
 * so these values cannot change once an instance exists.
 */
package app.chute.tasks;

import coroutines.DispatcherProvider;
import dispatchers.CoroutineDispatcher;
import executors.ExecutorFactory;
import tracing.Tracer;

import java.util.concurrent.ExecutorService;

/**
 * Default executors, components and limits used to run background work.
 */
public final class Configuration2 {
    public final ConfigComponent inputMerger;
    public final int minJobCount;
    public final int maxJobCount;
    public final int jobLimit;
    public final int batchSize;
    public final boolean tracingEnabled;
    public final CoroutineDispatcher clock;
    public final ConfigComponent clockLimit;
    public final ExecutorService executor;

    // The parameter is not read.
    public Configuration2(ConfigComponent telemetry) {
        this.minJobCount = 4;
        // Integer.MAX_VALUE leaves the upper job bound open, so only minJobCount and jobLimit give
        // real numbers.
        this.maxJobCount = Integer.MAX_VALUE;
        this.jobLimit = 20;
        this.batchSize = 8;
        this.tracingEnabled = true;
        this.clockLimit = new ConfigComponent(0);
        // The two pools come from the same factory call and differ only in the boolean passed to
        // it.
        this.executor = ExecutorFactory.createThreadPool(
                false);
        this.clock = DispatcherProvider.DEFAULT;
        this.backgroundExecutor = ExecutorFactory
                .createThreadPool(true);
        this.inputMerger = new ConfigComponent(0);
        this.runnableScheduler = ConfigComponent.RUNNABLE_SCHEDULER;
        this.workerFactory = ConfigComponent.WORKER_FACTORY;
        this.tracer = new Tracer(5);
    }

    public final ConfigComponent runnableScheduler;
    public final ConfigComponent workerFactory;
    public final Tracer tracer;
    public final ExecutorService backgroundExecutor;
}
