/*
 * Wraps message in a p2.g_2, passes it to target through f2.i.b, and then runs onDone. The
 * constructor used sets mode. The two constructors differ only in the order of their first two
 * parameters, and mode 1 adds a null check on message.
 */
package app.ui5;

public final class NotifyAction implements ci.a_2 {
    public final int mode;
    public final f2.h1_2 target;
    public final String message;
    public final ci.a_2 onDone;

    /**
     * Mode 0 does not check message for null before building the event.
     */
    public NotifyAction(f2.h1_2 target, String message, ci.a_2 onDone) {
        mode = 0;
        this.target = target;
        this.message = message;
        this.onDone = onDone;
    }

    public NotifyAction(String message, f2.h1_2 target, ci.a_2 onDone) {
        mode = 1;
        this.message = message;
        this.target = target;
        this.onDone = onDone;
    }

    @Override // ci.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                p2.g_2 notifyEvent = new p2.g_2(this.message);
                ((f2.i) this.target).b(notifyEvent);
                this.onDone.invoke();
                return nh.x_2.a;
            default:
                String str = this.message;
                // When message is null, mode 1 skips both the send and onDone, so onDone only ever
                // runs after a send.
                if (str != null) {
                    p2.g_2 notifyEvent2 = new p2.g_2(str);
                    ((f2.i) this.target).b(notifyEvent2);
                    this.onDone.invoke();
                }
                return nh.x_2.a;
        }
    }
}
