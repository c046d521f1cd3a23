/*
 * Routes a single-argument call to one of nine operations chosen by mode. Modes 1 to 7 hand a
 * stored callback, diagnostics object, profile or descriptor to a native library given as the
 * argument. Mode 0 delivers a session result to a stored two-argument callback.
 */
package com.CalreZa.KLNEKit.Utils;

import ci.Function1;

import com.CalreZa.KLNEKit.Network.KLURLSessionResult;

// Forwards invoke to the call selected by mode.
public final class Function1Dispatcher implements Function1 {
    public final int mode;
    public final Object target;

    public Function1Dispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // ci.Function1
    public final Object invoke(Object argument) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                return KLEgressIPDetector.deliverResult((ci.Function2) target, (KLURLSessionResult) argument);
            case 1:
                return KLLwIPNative.invokeSetTcpWriteCallback((LwipTCPWriteCompleteCallback) target, (KLLwIPLibrary) argument);
            case 2:
                return KLLwIPNative.invokeDiagnostics((NativeLwIPDiagnostics) target, (KLLwIPLibrary) argument);
            case 3:
                // Target here is the boxed descriptor number, stored as Object and cast back to
                // Integer.
                return KLLwIPNative.invokeSetTunFileDescriptor((Integer) target, (KLLwIPLibrary) argument);
            case 4:
                return KLLwIPNative.invokeContextTcpWriteCallback((LwipContextTCPWriteCompleteCallback) target, (KLLwIPLibrary) argument);
            case 5:
                return KLLwIPNative.invokeTcpProfile((NativeLwIPTunTcpProfile) target, (KLLwIPLibrary) argument);
            case 6:
                return KLLwIPNative.invokeSetUdpCallback((LwipUDPPacketCallback) target, (KLLwIPLibrary) argument);
            case 7:
                return KLLwIPNative.invokeSetOutputCallback((LwipOutputCallback) target, (KLLwIPLibrary) argument);
            // The default branch reverses the roles: the argument is an Integer and the target a
            // byte array, while the other modes receive a library or a result as the argument.
            default:
                return KLUtils.hexGroupKey((Integer) argument, (byte[]) target);
        }
    }
}
