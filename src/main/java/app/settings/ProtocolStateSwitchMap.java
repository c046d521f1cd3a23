/*
 * Builds a lookup table sized to the number of ProtocolState constants. Slot 0 gets 1, slot 1 gets
 * 2, and any further slots stay 0.
 */
package app.settings;

import app.converter.ProtocolState;

public abstract class ProtocolStateSwitchMap {
    public static final int[] $SwitchMap$validation$ProtocolState;

    static {
        // Fewer than two constants make an indexed write below throw
        // ArrayIndexOutOfBoundsException, which escapes the catches.
        int[] iArr = new int[ProtocolState.values().length];
        // Reading the constant fails with NoSuchFieldError if it is missing.
        try {
            ProtocolState protocolState = ProtocolState.PortInvalid;
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            ProtocolState protocolState = ProtocolState.PortInvalid;
            iArr[1] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $SwitchMap$validation$ProtocolState = iArr;
    }
}
