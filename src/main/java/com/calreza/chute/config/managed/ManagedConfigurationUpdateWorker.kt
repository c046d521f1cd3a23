package com.calreza.chute.config.managed

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.config.update.ManagedConfigUpdater
import app.transport.ConfigurationRepository
import update.SelectedConfigStore

/**
 * Worker that applies a managed configuration update on the IO dispatcher.
 */
class ManagedConfigurationUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * The update runs on the IO dispatcher, off the main thread; the worker reports success
     * whenever the update does not throw (per-file failures are kept in its outcome).
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        ManagedConfigUpdater(ConfigurationRepository(applicationContext), SelectedConfigStore(applicationContext, 1)).update()
        Result.success()
    }
}
