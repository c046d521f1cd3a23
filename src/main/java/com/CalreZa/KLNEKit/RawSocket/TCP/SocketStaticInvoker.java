/*
 * Stores only a selector; invoke() calls one no-argument static method on KLTCPFastOpen, its
 * AndroidEnabler or LinuxEnabler, KLTCPSelector or KLTCPSocket, and returns that method's result.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

import ci.a_2;

/**
 * Calls one of the static initializers of the TCP classes, chosen by {@code selector}.
 */
public final class SocketStaticInvoker implements a_2 {
    public final int selector;

    public SocketStaticInvoker(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            // Cases 0 to 2 use AndroidEnabler, 3 and 4 use LinuxEnabler.
            case 0:
                return KLTCPFastOpen.AndroidEnabler.loadOsClass();
            case 1:
                return KLTCPFastOpen.AndroidEnabler.loadSetsockoptMethod();
            case 2:
                return KLTCPFastOpen.AndroidEnabler.loadFastOpenOption();
            case 3:
                return KLTCPFastOpen.LinuxEnabler.loadSetsockoptMethod();
            case 4:
                return KLTCPFastOpen.LinuxEnabler.loadFastOpenOption();
            case 5:
                return KLTCPFastOpen.createEnabler();
            case 6:
                return KLTCPSelector.openSelector();
            // Selector 7 and every unlisted value, negative ones too, call createExecutor.
            default:
                return KLTCPSocket.createExecutor();
        }
    }
}
