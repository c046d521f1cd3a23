package app.background;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagSetter implements Runnable {
    public final int kind;
    public final AtomicBoolean flag;

    public FlagSetter(AtomicBoolean flag, int kind) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Every kind, known or not, sets the flag to true.
        switch (this.kind) {
            case 0:
            default:
                this.flag.set(true);
                return;
        }
    }
}
