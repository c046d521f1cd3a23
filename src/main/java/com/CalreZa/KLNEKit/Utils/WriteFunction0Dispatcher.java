/*
 * Defers a close or a write-complete callback on a runtime. It passes on the four int values
 * captured at construction, in the order they were given.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the close or write-complete callback selected by mode.
public final class WriteFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final KLLwIPContextRuntime runtime;
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;

    /**
     * All four values are ints and mode comes after them, so a misordered argument compiles and
     * silently shifts values between fields.
     */
    public WriteFunction0Dispatcher(KLLwIPContextRuntime runtime, int first, int second, int third, int fourth, int mode) {
        this.mode = mode;
        this.runtime = runtime;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // ci.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // Mode 0 runs the close path; any other mode runs write completion, and both
                // receive the runtime followed by the same four values.
                return KLLwIPContextRuntime$closeCallback$1.closeForRuntime(this.runtime, this.first, this.second, this.third, this.fourth);
            default:
                return KLLwIPContextRuntime$writeCompleteCallback$1.writeCompleteForRuntime(this.runtime, this.first, this.second, this.third, this.fourth);
        }
    }
}
