/*
 * An abstract holder for a view lookup and an availability check, whose companion gives static
 * helpers for formatting file sizes and for moving the WorkManager database.
 */
package app.util2

import app.chute.tasks.a0_2
import android.content.Context
import android.view.View
import app.format.formatSizeParts
import app.work.s_2
import java.io.File

abstract class StorageHelper {
    abstract fun findView(id: Int): View

    abstract fun isAvailable(): Boolean
    
    companion object {
        @JvmStatic
        fun formatFileSize(size: Long): String {
            // Zero and negative sizes share one fixed result instead of going to formatSizeParts.
            if (size <= 0) return "0 B"
            
            val units = formatSizeParts(size, false).joinToString(" ").trimEnd()
                
            return units
        }

        // Moves the WorkManager database and its extra files into the no-backup directory.
        @JvmStatic
        fun migrateWorkDatabase(context: Context) {
            val oldDatabaseFile = context.getDatabasePath("androidx.work.workdb")
            if (!oldDatabaseFile.exists()) return

            val databaseFile = context.getDatabasePath("androidx.work.workdb")
            val noBackupDatabaseFile = File(context.noBackupFilesDir, "androidx.work.workdb")
            val extraFiles = s_2.b.associate { suffix ->
                File(databaseFile.path + suffix) to File(noBackupDatabaseFile.path + suffix)
            }
            // The extra files come first and the main database file is moved last; any source that
            // does not exist is skipped.
            for ((source, destination) in extraFiles + (databaseFile to noBackupDatabaseFile)) {
                if (source.exists()) {
                    if (destination.exists()) {
                        // An existing destination is only logged before the rename.
                        a0_2.c().e(s_2.a, "Over-writing contents of $destination")
                    }
                    source.renameTo(destination)
                }
            }
        }
    }
}
