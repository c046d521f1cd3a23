package app.background;

import android.content.Context;

import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class WorkerBase {
    public boolean stopped;

    public  final  Context context;
    public  final WorkerParameters params;

    public abstract futures.ResultFuture startWork();
    public abstract futures.ResultFuture stopWork();

    /**
     * The counter starts at -256 rather than zero.
     */
    public final AtomicInteger runAttempt = new AtomicInteger(-256);

    /**
     * The context and parameters are held as given for the subclasses' startWork and stopWork.
     */
    public WorkerBase(Context context, WorkerParameters workerParameters) {
        this.context = context;
        this.params = workerParameters;
    }
}
