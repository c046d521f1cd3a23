package com.calreza.chute

import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Runs [worker] as WorkManager would (work-testing is not on the class path): made by the worker factory
 * of the application's WorkManager configuration, then started, on attempt [attempt].
 */
fun runWorker(app: Context, worker: Class<out ListenableWorker>, input: Data = Data.EMPTY, attempt: Int = 0): ListenableWorker.Result {
    val factory = (app as Configuration.Provider).workManagerConfiguration.workerFactory
    val executor = Executor(Runnable::run)
    val params = WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0, executor,
        WorkManagerTaskExecutor(executor), factory, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
    )
    return factory.createWorkerWithDefaultFallback(app, worker.name, params)!!.startWork().get(30, TimeUnit.SECONDS)
}
