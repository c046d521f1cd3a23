/*
 * Builds a lookup table sized to the number of PortState constants. Slots 0, 1 and 2 get 1, 2 and
 * 3, and any further slots stay 0.
 */
package app.settings;

import app.converter.PortState;

public abstract class PortStateSwitchMap {
    public static final int[] $SwitchMap$validation$PortState;

    static {
        // The enum needs at least three constants. A shorter table makes an indexed write below
        // throw ArrayIndexOutOfBoundsException, which the catches do not cover.
        int[] iArr = new int[PortState.values().length];
        // Reading the constant fails with NoSuchFieldError if it is missing.
        try {
            PortState portState = PortState.PortInvalid;
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            PortState portState = PortState.PortInvalid;
            iArr[1] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            PortState portState = PortState.PortInvalid;
            iArr[2] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        $SwitchMap$validation$PortState = iArr;
    }
}
