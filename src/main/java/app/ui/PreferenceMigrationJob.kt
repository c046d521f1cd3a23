/*
 * Runs one of three steps chosen by kind: 0 always throws IllegalStateException, 1 deletes
 * preference keys, and any other value invokes target as a suspend function and returns its
 * result. Deletion removes the listed keys, or every key when the list is null, then commits
 * synchronously and throws IOException if the commit fails.
 */
package app.ui

import app.store.IToolboxStore
import java.io.IOException

class PreferenceMigrationJob(private val target: Any, private val kind: Int) {
    suspend fun run(): Any? {
        return when (kind) {
            0 -> booleanFlow(target as IToolboxStore)
            1 -> protectedPreferences(target as p4.c_2)
            else -> (target as suspend () -> Any?)()
        }
    }

    private fun booleanFlow(store: IToolboxStore): Nothing {
        throw IllegalStateException("Store purchase restore is unavailable in the direct distribution")
    }

    private fun protectedPreferences(migration: p4.c_2): Unit {
        val editor = migration.e.value.edit()
        val keys = migration.f
        if (keys == null) {
            editor.clear()
        } else {
            keys.forEach { editor.remove(it) }
        }
        if (!editor.commit()) {
            throw IOException("Unable to delete migrated keys from SharedPreferences.")
        }
        val dir = migration.c
        val backup = migration.d
        // The follow-up call happens only once the preferences are fully empty and both c and d
        // are non-null.
        if (migration.e.value.all.isEmpty() && dir != null && backup != null) {
            p4.a_2.a(dir, backup)
        }
        keys?.clear()
    }
}
