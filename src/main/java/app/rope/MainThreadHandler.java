/*
 * Handler bound to the application's main looper, shared through one static instance, so posted
 * work runs on the main thread.
 */
package app.rope;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandler extends Handler {

    public static final MainThreadHandler mainHandler = new MainThreadHandler(Looper.getMainLooper());

    public MainThreadHandler(final Looper looper) {
        super(looper);
    }

}
