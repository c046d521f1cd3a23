/*
 * Applies one of six int update rules, selected by a kind fixed at construction, through the
 * IntUnaryOperator interface.
 */
package com.CalreZa.KLNEKit.JavaScript;

import com.CalreZa.KLNEKit.Network.KLREALITYTLSSocket;
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;

import java.util.function.IntUnaryOperator;

// Maps an int through one of several update rules, chosen by kind.
public final class IntMappingOperator implements IntUnaryOperator {
    public final int kind;

    public IntMappingOperator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(int i) {
        switch (this.kind) {
            case 0:
                return KLSJSHTTPClient.adjustCounter(i);
            case 1:
                return KLREALITYTLSSocket.decrementIfPositive(i);
            case 2:
                return KLTUNManager.nextIPv4FragmentIdentifier(i);
            case 3:
                return KLTUNManager.nextIPv6FragmentIdentifier(i);
            // Kind 4 decrements but never goes below zero: 3 gives 2, while 0 and any negative
            // input give 0.
            case 4:
                return i > 0 ? i - 1 : 0;
            // Every kind below 0 or above 4 adds four, e.g. 10 gives 14.
            default:
                return i + 4;
        }
    }
}
