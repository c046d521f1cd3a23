/*
 * Holds two helpers: one creates a ViewModel by reflection through its no-argument constructor,
 * and one suspend routine hands a list and an empty block list to an updater. After the updater
 * returns, that routine runs every block left in the list.
 */
package app.ui3

import androidx.lifecycle.ViewModel
import f2.RunMigrationsBlock
import n4.DataUpdater

object AsyncUtils {

  /**
   * Only a declared no-argument constructor is used. A missing constructor, an abstract class or
   * an inaccessible constructor is each wrapped in a RuntimeException naming the class. A failed
   * cast to ViewModel and an exception thrown by the constructor itself are not caught here.
   */
  fun createViewModel(c: Class<*>): ViewModel {
    return try {
      val ctor = c.getDeclaredConstructor()
      ctor.newInstance() as ViewModel
    } catch (e: NoSuchMethodException) {
      throw RuntimeException(
        "Cannot create an instance of ${c}",
        e,
      )
    } catch (e: InstantiationException) {
      throw RuntimeException(
        "Cannot create an instance of ${c}",
        e,
      )
    } catch (e: IllegalAccessException) {
      throw RuntimeException(
        "Cannot create an instance of ${c}",
        e,
      )
    }
  }

  suspend fun forEachSafely(list: List<*>, updater: DataUpdater) {
    // Starts empty and is passed into the block given to the updater; whatever it holds once
    // updateData returns is what the loop below runs.
    val cleanUpBlocks = arrayListOf<suspend () -> Unit>()
    // Suspends until updateData finishes; if it throws, no collected block runs at all.
    updater.updateData(RunMigrationsBlock(list, cleanUpBlocks, null))
    // Every collected block runs; the first failure is rethrown with later ones suppressed.
    var capturedException: Throwable? = null
    for (block in cleanUpBlocks) {
      try {
        block()
      } catch (e: Throwable) {
        if (capturedException == null) {
          capturedException = e
        } else {
          capturedException.addSuppressed(e)
        }
      }
    }
    if (capturedException != null) {
      throw capturedException
    }
  }
}
