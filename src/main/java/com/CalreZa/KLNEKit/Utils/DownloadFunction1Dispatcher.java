/*
 * Stores four objects whose meaning depends on mode and applies them to the argument. Mode 0
 * treats them as the state, file, chain and request of a download chain step and passes in a hop
 * result. Other modes treat them as four context callbacks registered on a native library.
 */
package com.CalreZa.KLNEKit.Utils;

import ci.Function1;

import com.CalreZa.KLNEKit.Network.KLDownloadChain;
import com.CalreZa.KLNEKit.Network.KLDownloadRequest;
import com.CalreZa.KLNEKit.Network.KLURLSessionDownloadResult;

import java.io.File;

// Forwards invoke to the call selected by mode.
public final class DownloadFunction1Dispatcher implements Function1 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DownloadFunction1Dispatcher(Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // ci.Function1
    public final Object invoke(Object argument) {
        // The casts run only here, at call time, so wrongly typed constructor arguments surface as
        // ClassCastException when invoke runs, not at construction.
        switch (this.mode) {
            case 0:
                // The argument must be the download result for this hop, and first through fourth
                // must follow the parameter order of handleHopResult.
                return KLUtils.handleHopResult((KLUtils.DownloadChainState) this.first, (File) this.second, (KLDownloadChain) this.third, (KLDownloadRequest) this.fourth, (KLURLSessionDownloadResult) argument);
            default:
                return KLLwIPNative.invokeSetContextCallbacks((LwipContextOutputCallback) this.first, (LwipContextTCPOpenCallback) this.second, (LwipContextTCPDataCallback) this.third, (LwipContextTCPCloseCallback) this.fourth, (KLLwIPLibrary) argument);
        }
    }
}
