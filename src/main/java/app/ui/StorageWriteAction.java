/*
 * Sends a text to an f2.j target as a p2.g_2 event and then runs a follow-up callback. The
 * constructor's argument order sets kind: target first gives kind 0, message first gives kind 1.
 */
package app.ui;

import di.a_2;
import f2.i1_2;
import oh.x_2;

/** Passes a text to {@code target} and then runs {@code action}; kind 1 skips a null text. */
public final class StorageWriteAction implements a_2 {

    public final int kind; // 0 = always, 1 = only when the message is non-null
    public final i1_2 target;
    public final String message;
    public final a_2 action;

    public StorageWriteAction(i1_2 target, String message, a_2 action) {
        this.kind = 0;
        this.target = target;
        this.message = message;
        this.action = action;
    }

    public StorageWriteAction(String message, i1_2 target, a_2 action) {
        this.kind = 1;
        this.message = message;
        this.target = target;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                // The event is delivered before action runs. target must really be an f2.j, or the
                // cast throws ClassCastException and action is skipped. A null message is wrapped
                // as it is.
                p2.g_2 event = new p2.g_2(message);
                ((f2.j) target).b(event);
                action.invoke();
                return x_2.a;
            }
            default: {
                String storedValue = message;
                // With a null message, neither target nor action is touched.
                if (storedValue != null) {
                    p2.g_2 event = new p2.g_2(storedValue);
                    ((f2.j) target).b(event);
                    action.invoke();
                }
                return x_2.a;
            }
        }
    }
}
