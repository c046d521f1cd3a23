package com.calreza.chute.config.managed

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.settings.ConfigurationUpdate

/**
 * Worker that applies a managed configuration update on the IO dispatcher.
 */
class ManagedConfigurationUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Construction of ConfigurationUpdate runs on the IO dispatcher, off the main thread; the
     * worker reports success whenever construction does not throw.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        ConfigurationUpdate(applicationContext)
        Result.success()
    }
}
