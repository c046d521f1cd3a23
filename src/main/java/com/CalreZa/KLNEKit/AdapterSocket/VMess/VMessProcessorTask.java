/*
 * Delays a key step on the stored KLVMessProcessor until invoke() runs: mode 0 returns the result
 * of requestChachaKey, and any other mode returns the result of responseChachaKey.
 */
package com.CalreZa.KLNEKit.AdapterSocket.VMess;

public final class VMessProcessorTask implements ci.a_2 {
    public final KLVMessProcessor processor;
    public final int mode;

    public VMessProcessorTask(KLVMessProcessor processor, int mode) {
        this.mode = mode;
        this.processor = processor;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return KLVMessProcessor.requestChachaKey(this.processor);
            default:
                return KLVMessProcessor.responseChachaKey(this.processor);
        }
    }
}
