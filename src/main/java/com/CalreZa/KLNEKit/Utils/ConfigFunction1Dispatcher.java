/*
 * Captures the settings for starting a TUN interface or creating a context. It applies them to a
 * native library supplied as the argument and returns the native integer result boxed.
 */
package com.CalreZa.KLNEKit.Utils;

import ci.Function1;

// Forwards invoke to the native start call selected by mode.
public final class ConfigFunction1Dispatcher implements Function1 {
    public final int mode;
    public final String host;
    public final String tag;
    public final boolean flag;
    public final String address;

    /**
     * The parameter order here (host, address, tag, mode, flag) differs from the order the native
     * calls take them (host, address, flag, tag), so keep the two in step when editing.
     */
    public ConfigFunction1Dispatcher(String host, String address, String tag, int mode, boolean flag) {
        this.mode = mode;
        this.host = host;
        this.address = address;
        this.flag = flag;
        this.tag = tag;
    }

    @Override // ci.Function1
    public final Object invoke(Object argument) {
        int result;
        switch (this.mode) {
            case 0:
                result = KLLwIPNative.invokeStartTun(this.host, this.address, this.flag, this.tag, (KLLwIPLibrary) argument);
                break;
            // Every mode other than 0 creates a context instead of starting the TUN interface;
            // both calls take the same four values.
            default:
                KLLwIPLibrary library = (KLLwIPLibrary) argument;
                result = KLLwIPNative.invokeCreateContext(this.host, this.address, this.flag, this.tag, library);
                break;
        }
        // The int is boxed so the result fits the Object return type of Function1.
        return Integer.valueOf(result);
    }
}
