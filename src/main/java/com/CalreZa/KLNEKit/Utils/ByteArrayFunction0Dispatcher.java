/*
 * Defers a write of a byte array to a named registry file, choosing by mode between truncating and
 * appending. Both calls receive the same name and data captured at construction.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the registry file write selected by mode.
public final class ByteArrayFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final byte[] data;
    public final String name;

    /**
     * The constructor takes name before mode and data, which is not the field order, so callers
     * must match this signature rather than the fields.
     */
    public ByteArrayFunction0Dispatcher(String name, int mode, byte[] data) {
        this.mode = mode;
        this.name = name;
        this.data = data;
    }

    @Override // ci.Function0
    public final Object invoke() {
        // Mode 0 truncates; every other value, not only 1, appends.
        switch (this.mode) {
            case 0:
                return KLServerInfoRedactor.writeRegistryFileTruncate(this.name, this.data);
            default:
                return KLServerInfoRedactor.writeRegistryFileAppend(this.name, this.data);
        }
    }
}
