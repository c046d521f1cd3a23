/*
 * Applies three stored objects to the argument in one of two ways. Mode 0 registers three TCP
 * callbacks on a native library. Any other mode searches one chunk of a mapped rule file with a
 * stored function and an AtomicBoolean.
 */
package com.CalreZa.KLNEKit.Utils;

import ci.Function1;

import java.util.concurrent.atomic.AtomicBoolean;

// Forwards invoke to the call selected by mode.
public final class MappedRuleFunction1Dispatcher implements Function1 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public MappedRuleFunction1Dispatcher(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // ci.Function1
    public final Object invoke(Object argument) {
        switch (this.mode) {
            case 0:
                return KLLwIPNative.invokeSetTcpCallbacks((LwipTCPOpenCallback) this.first, (LwipTCPDataCallback) this.second, (LwipTCPCloseCallback) this.third, (KLLwIPLibrary) argument);
            default:
                // The AtomicBoolean is passed by reference, so every dispatcher built with the
                // same instance shares one flag. The argument is cast to nh.i and passed on
                // unchanged with the reader and function.
                return KLMappedRuleFileReader.searchChunk((KLMappedRuleFileReader) this.first, (Function1) this.second, (AtomicBoolean) this.third, (nh.i) argument);
        }
    }
}
