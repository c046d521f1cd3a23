/*
 * Wraps a Preferences DataStore stored under one file name. The delegate creates the store on an
 * IO-dispatched scope at construction, [store] exposes it, and runBlocking lets callers that
 * cannot suspend apply an edit synchronously.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Preferences DataStore named [storeName]. */
class SettingsStore(context: Context, name: String) {

    val storeName: String = name

    val itUsageCache = ThreadLocal<Any?>()

    /**
     * A corrupt file is replaced with empty preferences instead of failing reads, and no
     * migrations run.
     */
    private val Context.dataStore by preferencesDataStore(
        name = name,
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        produceMigrations = { emptyList() },
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
    )

    val store: DataStore<Preferences> = context.dataStore

    /** Applies [transform] to the store and blocks the calling thread until it is done. */
    fun runBlocking(transform: suspend (MutablePreferences) -> Unit) {
        // Blocks the caller until edit has committed the change; an exception from transform or
        // from the write is rethrown here.
        kotlinx.coroutines.runBlocking { store.edit(transform) }
    }
}
