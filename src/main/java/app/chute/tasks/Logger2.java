package app.chute.tasks;

import android.util.Log;

/**
 * Writes error and warning messages to logcat when the configured level allows them.
 */
public final class Logger2 {
    private static final int DEFAULT_LOG_LEVEL = Log.DEBUG;
    public static final Object LOCK = new Object();
    public static volatile Logger2 instance;

    public final void error(String tag, Throwable t, String message) 
    {
        // Errors pass whenever level is ERROR or lower, so the DEBUG default writes them; only a
        // level above ERROR, such as ASSERT, silences this.
        if (this.level <= Log.ERROR) 
        {
            Log.e(tag, message, t);
        }
    }
    
    public final int level;

    public Logger2(int logLevel) {
        level = logLevel;
    }

    /**
     * Creation runs under LOCK, so concurrent first calls share one instance; instance is public
     * and non-final, so code outside this method can still replace it.
     */
    public static Logger2 getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new Logger2(DEFAULT_LOG_LEVEL);
            }
            return instance;
        }
    }

    /**
     * Builds a log tag of at most 23 characters.
     *
     * @param prefix The desired prefix.
     * @return A tag of the format WM-prefix, with the prefix cut to 20 characters.
     */
    public static String createTag(String prefix) {
        int length = prefix.length();
        final String tag = "WM-";
        int MAX_LOG_TAG_LENGTH = 23;
        int TAG_PREFIX_LENGTH = tag.length();
        int MAX_PREFIX_LENGTH = MAX_LOG_TAG_LENGTH - TAG_PREFIX_LENGTH;

        StringBuilder tagBuilder = new StringBuilder(MAX_LOG_TAG_LENGTH);

        tagBuilder.append(tag);

        // Example: "WM-" is 3 characters, leaving 20 for the prefix, so a 25-character prefix
        // keeps its first 20 and the tag is 23 long. An empty prefix yields "WM-"; a null prefix
        // throws at length().
        if (length >= MAX_PREFIX_LENGTH) {
            tagBuilder.append(prefix, 0, MAX_PREFIX_LENGTH);
        } else {
            tagBuilder.append(prefix);
        }
        return tagBuilder.toString();
    }

    public final void error(String tag, String message) {
        if (level <= Log.ERROR) {
            Log.e(tag, message);
        }
    }

    public final void warn(String tag, String message) {
        if (level <= Log.WARN) {
            Log.w(tag, message);
        }
    }
}
