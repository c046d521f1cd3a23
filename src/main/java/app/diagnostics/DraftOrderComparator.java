/*
 * Orders two AppInfo objects by their isSystemApp values, handing both to
 * CoroutineUtils.compareNullable for the result.
 */
package app.diagnostics;

import app.ui3.CoroutineUtils;

import java.util.Comparator;

public final class DraftOrderComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return CoroutineUtils.compareNullable(((AppInfo)first).isSystemApp, ((AppInfo)second).isSystemApp);
   }
}
