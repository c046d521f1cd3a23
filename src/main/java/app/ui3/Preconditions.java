/*
 * Argument, index and state checks that throw on failure and return quietly on success, plus a
 * launcher for system settings pages. The index checks build their messages with Guava's
 * Strings.lenientFormat or with badPositionMessage. openSettingsPage walks a two-item list of
 * intent actions and stops at the first one that starts.
 */
package app.ui3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Strings;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.List;

public abstract class Preconditions {

    public static void checkArgument(boolean expression) {
        if(!expression)
            throw new IllegalArgumentException();
    }

    public static void checkArgumentWithMessage(boolean expression, String messageFormat, Object messageArg) {
        if(!expression)
            throw new IllegalArgumentException(Strings.lenientFormat(messageFormat, messageArg));
    }

    /**
     * Valid indexes run from 0 to size - 1. Index 5 with size 5 gives "index (5) must be less than
     * size (5)". A negative index is reported first, and a negative size with a non-negative index
     * throws IllegalArgumentException instead.
     */
    public static void checkElementIndex(int index, int size) {
        if(index < 0 || index >= size) {
            String msg;
            if(0 <= index)
                if(size >= 0) {
                    msg = Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size);
                } else {
                    throw new IllegalArgumentException((new StringBuilder(26)).append("negative size: ").append(size).toString());
                }
            else
                msg = Strings.lenientFormat("%s (%s) must not be negative", "index", index);
            throw new IndexOutOfBoundsException(msg);
        } else {
            return;
        }
    }

    public static void checkFutureNotNull(ListenableFuture future, String format, Object arg1) {

        if(future == null)
            throw new NullPointerException(Strings.lenientFormat(format, arg1));
    }

    public static void checkNotNull(Object object, String message) {
        if(object == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Unlike checkElementIndex, index may equal size, so index 5 with size 5 passes.
     */
    public static void checkPositionIndex(int index, int size) {
        if(index < 0 || index > size) {
            java.lang.String desc = "index";
            String msg = badPositionMessage(index, size, desc);
            throw new IndexOutOfBoundsException(msg);
        }
    }

    public static void checkPositionIndexes(int start, int end, int size) {
        // start is checked first, then end, and the order of the two is reported only when both
        // lie within 0 to size. For example, start 3, end 2 and size 5 give "end index (2) must
        // not be less than start index (3)".
        if(start < 0 || end < start || end > size) {
            String msg;
            if(0 <= start && start <= size)
                if(0 <= end && end <= size) {
                    msg = Strings.lenientFormat("end index (%s) must not be less than start index (%s)", Integer.valueOf(end), Integer.valueOf(start));
                } else {
                    java.lang.String desc = "end index";
                    msg = badPositionMessage(end, size, desc);
                }
            else {
                java.lang.String desc = "start index";
                msg = badPositionMessage(start, size, desc);
            }
            throw new IndexOutOfBoundsException(msg);
        }
    }

    /**
     * A negative index is reported before size is examined, so index -1 with size -4 yields a
     * message rather than an IllegalArgumentException.
     */
    public static String badPositionMessage(int index, int size, String desc) {
        String msg;
        if(index < 0)
            msg = Strings.lenientFormat("%s (%s) must not be negative", desc, index);
        else if(size < 0) {
            throw new IllegalArgumentException((new StringBuilder(26)).append("negative size: ").append(size).toString());
        } else {
            msg = Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size);
        }
        return msg;
    }

    /**
     * The message comes first and the expression second, the reverse of checkArgumentWithMessage.
     */
    public static void checkState(String message, boolean expression) {
        if(!expression)
            throw new IllegalStateException(message);
    }

    public static boolean openSettingsPage(Context context, String primaryAction) {
        // try the requested page first, then the general settings screen
        Iterator actions = java.util.Arrays.asList(primaryAction, "android.settings.SETTINGS").iterator();

        // If primaryAction is already "android.settings.SETTINGS", that page is tried twice.
        do {
            if(!actions.hasNext()) {
                // Reached only after both actions have failed.
                return false;
            }

            String action = (String) actions.next();

            // Only missing activities and security refusals are logged and skipped; any other
            // exception from startActivity leaves the method.
            try {
                context.startActivity(new Intent(action));
                return true;
            } catch(ActivityNotFoundException e) {
                Log.w("SystemSettingsLauncher", "Settings page unavailable: " + action, e);
            } catch(SecurityException e) {
                Log.w("SystemSettingsLauncher", "Settings page denied: " + action, e);
            }
        } while(true);
    }
}
